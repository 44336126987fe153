/*
 * Wraps one replicated virtual machine from a replication table row as a monitoring resource,
 * turning it into a resource key and a list of metric values. The constructor pulls the VM name
 * and managed-object id out of the row once. getResourceKey and getMetricData read those cached
 * fields together with the shared VrContextData, which supplies the site UUID, the collection
 * interval and the statistics manager. getMetricData also makes a live statistics query for
 * transferred bytes on every call. The resource never has children.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vr.vrops.util.MetricsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class VirtualMachineResource implements ResourceInterface {

    private static final String RK_VIRTUAL_MACHINES = "Virtual Machines";

    /**
     * Every metric below goes into this single group; each RA_ constant is the attribute label of
     * one metric.
     */
    private static final String RG_DETAILS = "Details";
    private static final String RA_VIRTUAL_MACHINE_NAME = "Name";
    private static final String RA_DIRECTION = "Direction";
    private static final String RA_STATUS = "Status";
    private static final String RA_TEST_RECOVERY_STATE = "Test Recovery State";
    private static final String RA_HBR_SERVER_NAME = "HBR Server Name";
    private static final String RA_CURRENT_RPO_VIOLATION = "Current RPO Violation";
    private static final String RA_PEER_HEALTHY = "Is Peer Healthy";
    private static final String RA_MEGA_BYTES = "Transferred bytes (MB)";
    private static final String RA_TIME_IN_VIOLATION = "Time spent in RPO violation (%)";

    private final VrContextData _vrContextData;
    private final String _adapterKind;

    private static Logger _logger;

    private String _name;
    private ReplicationTabularInfo _info;
    private String _moRefId;
    private String _direction;

    /**
     * The row must carry a VM whose managed-object reference is non-null, since both are
     * dereferenced here and a null at either step throws NullPointerException before the object
     * exists.
     */
    public VirtualMachineResource(final ReplicationTabularInfo info, final String adapterKind,
        final VrContextData vrContextData, final String direction) {
        _vrContextData = vrContextData;
        _adapterKind = adapterKind;
        _logger = Logger.getDefaultLogger(VirtualMachineResource.class);
        _info = info;
        final ReplicationTabularInfo.Vm vm = info.getVm();
        _name = vm.getName();
        _logger.trace("vm name " + _name);
        // Cached once so that getResourceKey can build its identifier without walking the row
        // again.
        _moRefId = vm.getVm().getValue();
        _direction = direction;
    }

    /**
     * This method returns the resource key.
     * 
     * @return resource key
     * @see com.vmware.vr.vrops.ResourceInterface#getResourceKey()
     */
    @Override
    public ResourceKey getResourceKey() {
        final ResourceKey resource = new ResourceKey(_name, RK_VIRTUAL_MACHINES, _adapterKind);
        // The identifier is a plain concatenation with no separator: VM id "vm-1", replication id
        // "r-7" and site UUID "s" give "vm-1r-7s".
        final ResourceIdentifierConfig ric = new ResourceIdentifierConfig("InstanceUuid",
            _moRefId + _info.getReplication().getValue() + _vrContextData.getSiteUuid(), true);
        resource.addIdentifier(ric);
        return resource;
    }

    /**
     * This method returns metric datas.
     * 
     * @return metric datas
     * @see com.vmware.vr.vrops.ResourceInterface#getMetricData()
     */
    @Override
    public List<MetricData> getMetricData() {
        final List<MetricData> resultList = new ArrayList<MetricData>();
        final long currentRpoViolation = this._info.getCurrentRpoViolation();
        // The cast to double keeps the fraction; with a violation of 3 and an interval of 15 this
        // is 0.2, which becomes 20 after the multiplication below.
        double timeInViolation = ((double)currentRpoViolation / (double)_vrContextData.getCollectionInterval());

        timeInViolation *= 100;
        
        // Always adds exactly nine entries in this fixed order, all of them in the Details group.
        resultList.add(MetricsUtil.createData(_name, RG_DETAILS, RA_VIRTUAL_MACHINE_NAME));
        resultList.add(MetricsUtil.createData(_direction, RG_DETAILS, RA_DIRECTION));
        resultList.add(MetricsUtil.createData(_info.status, RG_DETAILS, RA_STATUS));
        resultList.add(MetricsUtil.createData(_info.testRecoveryState, RG_DETAILS, RA_TEST_RECOVERY_STATE));
        resultList.add(MetricsUtil.createData(_info.hbrServerName, RG_DETAILS, RA_HBR_SERVER_NAME));
        resultList.add(MetricsUtil.createData(currentRpoViolation, RG_DETAILS, RA_CURRENT_RPO_VIOLATION));
        // The boolean is sent as its text form, "true" or "false".
        resultList.add(MetricsUtil.createData(String.valueOf(_info.peerHealthy), RG_DETAILS, RA_PEER_HEALTHY));
        // Calls the statistics manager each time metrics are collected, so the figure covers only
        // the latest interval.
        resultList.add(MetricsUtil.createData(getTransferredMegaBytes(), RG_DETAILS, RA_MEGA_BYTES));
        resultList.add(MetricsUtil.createData(timeInViolation, RG_DETAILS, RA_TIME_IN_VIOLATION));
        return resultList;
    }

    @Override
    public List<ResourceInterface> getChildResources() {
        return Collections.emptyList();
    }

    /**
     * Sums the bytes the statistics manager reports for this VM over the last collection interval
     * and converts the total to megabytes.
     */
    private long getTransferredMegaBytes() {
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        // The interval is taken as minutes, so an interval of 15 queries the window from 15
        // minutes ago to now.
        from.add(Calendar.MINUTE, -_vrContextData.getCollectionInterval());
        HistoricalData[] transferredBytes =
            _vrContextData.getStatisticsManager()
                .getTransferredBytesPerVm(this._info.getVm().getVm(), from, to);
        long data = 0;
        // A null result counts as zero transfer instead of failing.
        if (transferredBytes != null) {
            for (HistoricalData historicalData : transferredBytes) {
                Long value = historicalData.getValue();
                // Null samples are skipped so that unboxing them cannot throw.
                if (value != null) {
                    data += value;
                }
            }
        }
        // Integer division truncates, so any total below one MB unit reports 0.
        return data / VrContextData.MB;
    }
}
