/*
 * Reports a replication site as a monitored resource: it builds a key from the site name and UUID,
 * gathers site-level metrics and expands the site into child resources. Site data comes from the
 * VrContextData passed in at construction, so instances built on the same context report from the
 * same source. getMetricData reads pairing, connection state, counters, issues, an optional health
 * status and the expiry days. getChildResources turns each incoming, outgoing and same-vCenter
 * replication entry into a VM resource plus a replication resource, then adds one resource per HBR
 * server.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vr.vrops.health.ServiceStatus;
import com.vmware.vr.vrops.health.VrHealthStatus;
import com.vmware.vr.vrops.health.VrHealthStatusService;
import com.vmware.vr.vrops.util.MetricsUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class SiteResource implements ResourceInterface {

    /**
     * Resource kind of the site key; the tests compare getResourceKind against this text.
     */
    private static final String RK_HMS_SITE = "VRMS Site";

    private static final String RG_METRICS = "Metrics";

    private static final String RA_NAME = "Local vCenter Server Name";
    private static final String RA_BYTES = "Transferred bytes";
    private static final String RA_VC_ADDRESS = "Local vCenter Server Address";
    /**
     * RA_INCOMING, RA_OUTGOING and RA_ROBO double as direction labels, handed to each child built
     * in getChildResources.
     */
    private static final String RA_INCOMING = "Incoming";
    private static final String RA_OUTGOING = "Outgoing";
    private static final String RA_ROBO = "Replication within the same vCenter Server";
    private static final String RA_VIOLATIONS = "Violations";
    private static final String RA_HEALTH = "Health Status";
    private static final String RA_PAIRED = "Paired";
    private static final String RA_CONNECTED = "PairSiteConnected";
    private static final String RA_AREISSUESPRESENT = "Are Issues Present";
    private static final String RA_ISSUESTEXT = "Issues Text";
    private static final String RA_EXPIRY_DAYS = "expiryDays";

    /**
     * Display texts for the health metric; as written, NOT_ACCESSIBLE and UNKNOWN end in a period
     * and a space.
     */
    private static final String OK_STATUS = "OK";
    private static final String NOT_ACCESSIBLE = "Not accessible. ";
    private static final String NOT_CONFIGURED = "Not configured";
    private static final String UNKNOWN = "Unknown. ";

    private final VrContextData _vrContextData;
    private final String _adapterKind;
    private final String _vcURL;

    /**
     * Static, yet reassigned by every constructor call, so all instances share this one field.
     */
    private static Logger _logger;

    public SiteResource(String adapterKind, VrContextData vrContextData, String vcURL) {
        this._vrContextData = vrContextData;
        this._adapterKind = adapterKind;
        this._vcURL = vcURL;
        this._logger = Logger.getDefaultLogger(SiteResource.class);
    }

    @Override
    public ResourceKey getResourceKey() {
        ResourceKey resourceKey = new ResourceKey(_vrContextData.getSiteName(), RK_HMS_SITE, _adapterKind);
        // The identifier value joins site name and UUID with no separator: name "Site-A" with UUID
        // "1234" gives "Site-A1234".
        ResourceIdentifierConfig resourceIdentifierConfig = new ResourceIdentifierConfig("InstanceUuid", _vrContextData.getSiteName() + _vrContextData.getSiteUuid(), true);
        resourceKey.addIdentifier(resourceIdentifierConfig);
        return resourceKey;
    }

    @Override
    public List<MetricData> getMetricData(){
        String isPaired = "No";
        // A null site array keeps "No"; the local site matches its own UUID and leaves "No", so
        // one site with another UUID is enough for "Yes". Example: sites with UUIDs u1 (local) and
        // u2 give "Yes".
        ManagedObjectReference[] sites = _vrContextData.getSiteManager().getSites();
        if(sites != null){
            for(ManagedObjectReference siteMoRef: sites){
                // Each site reference becomes a stub so that its server info, and with it the
                // UUID, can be read.
                RemoteSite siteStub = _vrContextData.getHmsFactory().createStub(siteMoRef);
                if(!siteStub.getServerInfo().getUuid().equals(_vrContextData.getSiteUuid())){
                    isPaired = "Yes";
                }
            }
        }

        boolean connected = _vrContextData.isConnected(_vrContextData.getHmsFactory());
        String isConnected;

        if (connected) {
            isConnected = "Yes";
        } else {
            isConnected = "No";
        }
        // This value is unboxed with longValue below, so the getter must not return null here, or
        // a NullPointerException is thrown.
        Long transferredBytes = _vrContextData.getTransferredMegaBytes();
        long rpoViolationsCount = _vrContextData.getRPOViolationsCount();
        int incomingReplicationsCount = _vrContextData.getIncomingCount();
        int outgoingReplicationsCount = _vrContextData.getOutgoingCount();

        // Nine base metrics go in first, then two issue metrics, an optional health metric and the
        // expiry metric: 12 entries without a health URL, 13 with one.
        List<MetricData> resultList = new ArrayList<MetricData>();

        resultList.add(MetricsUtil.createData(isPaired, RG_METRICS, RA_PAIRED));
        resultList.add(MetricsUtil.createData(isConnected, RG_METRICS, RA_CONNECTED));
        resultList.add(MetricsUtil.createData(_vrContextData.getLocalVcName(), RG_METRICS, RA_NAME));
        resultList.add(MetricsUtil.createData(_vcURL, RG_METRICS, RA_VC_ADDRESS));
        resultList.add(MetricsUtil.createData(transferredBytes.longValue(), RG_METRICS, RA_BYTES));
        resultList.add(MetricsUtil.createData(incomingReplicationsCount, RG_METRICS, RA_INCOMING));
        resultList.add(MetricsUtil.createData(outgoingReplicationsCount, RG_METRICS, RA_OUTGOING));
        resultList.add(MetricsUtil.createData(_vrContextData.getRoboCount(), RG_METRICS, RA_ROBO));
        resultList.add(MetricsUtil.createData(rpoViolationsCount, RG_METRICS, RA_VIOLATIONS));

        // These defaults stand when ArrayUtils.isEmpty finds the issue array null or empty.
        String areIssuesPresent = "No";
        String issuesText = "None";

        Issue[] issues = _vrContextData.getIssues(_vrContextData.getHmsFactory());
        if(!ArrayUtils.isEmpty(issues)){
            areIssuesPresent = "Yes";
            List<Exception> faults = new ArrayList<>();
            // One fault per issue, in array order, merged into a single text by
            // MetricsUtil.combineFaults.
            for(Issue issue: issues) faults.add(issue.getFault());
            issuesText = MetricsUtil.combineFaults(faults);
        }

        resultList.add(MetricsUtil.createData(areIssuesPresent, RG_METRICS, RA_AREISSUESPRESENT));
        resultList.add(MetricsUtil.createData(issuesText, RG_METRICS, RA_ISSUESTEXT));

        // The health metric is added only when a health URL is known; without one the list has no
        // Health Status entry at all.
        String healthInfoUrl = _vrContextData.getHealthInfoUrl();
        if (healthInfoUrl != null) {
            String vrHealth = ServiceStatus.UNKNOWN.name();
            VrHealthStatusService healthService = new VrHealthStatusService();
            // The HMS thumbprint goes to the health service together with the URL.
            VrHealthStatus healthStatus = healthService.getVrHealthStatus(healthInfoUrl, _vrContextData.getHmsThumbprint());

            // Every listed case overwrites the UNKNOWN default; a status outside these four
            // constants throws instead of being reported.
            switch (healthStatus.getVrStatus()) {
                case OK:
                vrHealth = OK_STATUS;
                    break;
                case NOT_ACCESSIBLE:
                vrHealth = NOT_ACCESSIBLE;
                    break;
                case NOT_CONFIGURED:
                vrHealth = NOT_CONFIGURED;
                    break;
                case UNKNOWN:
                vrHealth = UNKNOWN;
                    break;
                default: throw new RuntimeException("Unsupported status: " + healthStatus.getVrStatus());
            }
            resultList.add(MetricsUtil.createData(vrHealth, RG_METRICS, RA_HEALTH));
        }

        // Unboxed like the transferred bytes, so a null here would throw a NullPointerException.
        Integer expiryDays = _vrContextData.getExpiryDays();
        resultList.add(MetricsUtil.createData(expiryDays.intValue(), RG_METRICS, RA_EXPIRY_DAYS));

        return resultList;
    }

    @Override
    public List<ResourceInterface> getChildResources() {
        List<ResourceInterface> children = new ArrayList<ResourceInterface>();

        // The incoming and outgoing arrays are iterated without a null check, so the context must
        // return arrays, possibly empty.
        ReplicationTabularInfo[] incomingVmInfos = _vrContextData.getIncomingReplications();
        // Each entry yields two children, a VM resource and then a replication resource, both
        // tagged with the same direction label.
        for (ReplicationTabularInfo info : incomingVmInfos) {
            VirtualMachineResource vmResource = new VirtualMachineResource(info, _adapterKind, _vrContextData, RA_INCOMING);
            children.add(vmResource);

            ReplicationResource replicationResource = new ReplicationResource(info, _adapterKind, _vrContextData, RA_INCOMING);
            children.add(replicationResource);
        }


        ReplicationTabularInfo[] outgoingVmInfos = _vrContextData.getOutgoingReplications();
        for (ReplicationTabularInfo info : outgoingVmInfos) {
            VirtualMachineResource vmResource = new VirtualMachineResource(info, _adapterKind, _vrContextData, RA_OUTGOING);
            children.add(vmResource);

            ReplicationResource replicationResource = new ReplicationResource(info, _adapterKind, _vrContextData, RA_OUTGOING);
            children.add(replicationResource);
        }

        // Same-vCenter replications arrive as an iterable collection rather than an array and are
        // expanded the same way.
        for (ReplicationTabularInfo info : _vrContextData.getRoboReplications()) {
            VirtualMachineResource vmResource = new VirtualMachineResource(info, _adapterKind, _vrContextData, RA_ROBO);
            children.add(vmResource);

            ReplicationResource replicationResource = new ReplicationResource(info, _adapterKind, _vrContextData, RA_ROBO);
            children.add(replicationResource);
       }

        // HBR server children come after all replication children. Example: one incoming, one
        // outgoing and one same-vCenter entry with no servers give 2 + 2 + 2 = 6 children.
        List<HbrServer> hbrServers = _vrContextData.getHbrServers(_vrContextData.getHmsFactory());
        for (HbrServer server : hbrServers) {
            HBRServerResource hbrServerResource = new HBRServerResource(_adapterKind, _vrContextData, server);
            children.add(hbrServerResource);
        }
        // The logged count covers the VM, replication and HBR server children together.
        if(_logger.isInfoEnabled()) _logger.info("children size: " + children.size());

        return children;
    }

}
