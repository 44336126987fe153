/*
 * Gathers replication state for one site from the HMS server. The constructor reads the service
 * content once, creates stubs for the statistics, replica, replication and site managers, and uses
 * vCenter's extension list to derive the health-check URL and the HMS thumbprint.
 * getIncomingReplications and getOutgoingReplications send each replication either into their
 * returned array or into a shared map of replications whose source and target are on the same
 * vCenter. The incoming and outgoing counts are set only by those calls, so they read zero until
 * the list methods have run. Statistics methods query a window covering the last _interval
 * minutes.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vr.vcops.connections.utils.ExceptionUtils;
import com.vmware.vr.vcops.connections.vmodl.connection.ClientUtils;
import com.vmware.vr.vcops.connections.vmodl.connection.HmsFactory;
import com.vmware.vr.vcops.connections.vmodl.connection.VcFactory;
import com.vmware.vr.vrops.health.ConnectionUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Data holder class for all information retrieved from the HMS Server
 */
public class VrContextData {
	private static final String HMS_EXTENSION_PREFIX = "com.vmware.vcHms"; //$NON-NLS-1$
	private static final String VR_HEALTH_CHECK_SUFFIX = "?ui=1"; //$NON-NLS-1$
	
	private final String _siteUuid;
	private final String _siteName;
	private final String _vcSiteName;
	private final StatisticsManager _statisticsManager;
	private final ReplicaManager _replicaManager;
	private final ReplicationManager _replicationManager;
	private final SiteManager _siteManager;
	/**
	 * Static, but reassigned by every constructor call; every instance method that logs therefore
	 * runs after at least one assignment.
	 */
	private static Logger _logger = null;
	private final Integer _interval;
	private final HmsFactory _factory;
	/**
	 * Size of the array returned by the most recent getOutgoingReplications call; replications
	 * routed to the same-vCenter map are excluded.
	 */
	private int _outgoingCount = 0;
	private int _incomingCount = 0;
	/**
	 * Both stay null when vCenter has no extension with the HMS key prefix.
	 */
	private String _healthInfoUrl = null;
	private String _hmsThumbprint = null;
	/**
	 * Keyed by the VM's managed object value and filled by both list methods without ever being
	 * cleared. A later entry for the same VM replaces the earlier one, so getRoboCount counts
	 * distinct VMs.
	 */
	private Map<String, ReplicationTabularInfo> _roboReplications = new HashMap<>();
	/**
	 * 1024 * 1024 bytes, the divisor that turns byte totals into whole megabytes.
	 */
	public static final int MB = 1048576;

	public SiteManager getSiteManager() {
		return _siteManager;
	}

	public StatisticsManager getStatisticsManager() {
		return _statisticsManager;
	}

	public Integer getCollectionInterval() {
		return _interval;
	}
	
	public String getHealthInfoUrl() {
		return _healthInfoUrl;
	}
	
	public String getHmsThumbprint() {
		return _hmsThumbprint;
	}

	public boolean isConnected(final HmsFactory hmsFactory) {
		// Returns true at the first paired server whose UUID differs from this site's and that
		// reports itself connected; this site's own entry is skipped even if it is connected.
		final ManagedObjectReference[] pairedHmsServers = _siteManager.getHmsServers();

		for (final ManagedObjectReference moRef : pairedHmsServers) {
			final HmsServer server = hmsFactory.createStub(moRef);
			final RemoteServerInfo info = server.getServerInfo();

			if(!info.getUuid().equals(_siteUuid) && info.isConnected()) {
				return true;
			}
		}
		
		return false;
	}

	public VrContextData(final HmsFactory hmsFactory, VcFactory vcFactory, Integer interval) {
		_logger = Logger.getDefaultLogger(VrContextData.class);

		final ServiceInstanceContent content = hmsFactory.getContent(false);

		_siteUuid = content.getInstanceUuid();
		_siteName = content.getSiteName();
		_vcSiteName = content.getVcSiteName();

		_statisticsManager = hmsFactory.createStub(content.getStatisticsManager());
		_replicaManager = hmsFactory.createStub(content.getReplicaManager());
		_replicationManager = hmsFactory.createStub(content.getReplicationManager());
		_siteManager = hmsFactory.createStub(content.getSiteManager());

		_interval = interval;
		_factory = hmsFactory;

		// The extension lookup and the thumbprint query both use this one service instance.
		final ServiceInstance serviceInstance = vcFactory.getServiceInstance();

		final Extension hmsExtension = findHmsExtension(vcFactory.getExtensionManager(serviceInstance));

		if (null != hmsExtension) {
			
			_healthInfoUrl = hmsExtension.getHealthInfo().getUrl() + VR_HEALTH_CHECK_SUFFIX;
			
			_hmsThumbprint = vcFactory.getHmsExtensionThumbprint(serviceInstance);
		}
	}

	public HmsFactory getHmsFactory() {
		return _factory;
	}

	/**
	 * Whole days left until the certificate that the VR server presents at the HMS URL expires,
	 * negative once it has.
	 */
	public Integer getExpiryDays() {
		HttpsURLConnection connection = null;
		try {
			// The certificate is pinned to the HMS extension thumbprint that the constructor read
			// from vCenter.
			connection = ConnectionUtil.connect(_factory.getServerUrl().toURL(), _hmsThumbprint);
			final X509Certificate certificate = (X509Certificate) connection.getServerCertificates()[0];
			final long millisLeft = certificate.getNotAfter().getTime() - System.currentTimeMillis();
			// The server's own certificate is the first element. floorDiv rounds toward negative
			// infinity: 36 hours left gives 1, and one hour past expiry gives -1 rather than 0.
			return (int) Math.floorDiv(millisLeft, TimeUnit.DAYS.toMillis(1));
		} catch (final IOException | GeneralSecurityException e) {
			throw ExceptionUtils.getRuntimeException(e);
		} finally {
			if (connection != null) {
				// Runs on success and on failure, so no connection stays open after either path.
				connection.disconnect();
			}
		}
	}

	private Extension findHmsExtension(final ExtensionManager extensionManager) {
		// Returns the first extension, in list order, whose key starts with the prefix, or null
		// when none does.
		for(final Extension extension : extensionManager.getExtensionList()) {
			if (extension.getKey().startsWith(HMS_EXTENSION_PREFIX)) {
				return extension;
			}
		}

		return null;
	}
	
	public String getSiteUuid() {
		return _siteUuid;
	}

	public String getSiteName() {
		return _siteName;
	}

	public String getLocalVcName() {
		return _vcSiteName;
	}

	public long getTransferredMegaBytes() {
		final Calendar from = Calendar.getInstance();
		final Calendar to = Calendar.getInstance();
		// The window runs from _interval minutes ago up to now; with an interval of 5, from 12:00
		// to 12:05.
		from.add(Calendar.MINUTE, -_interval);

		final HistoricalData[] transferredBytes = _statisticsManager.getTransferredBytes(from, to);
		long data = 0;

		if (transferredBytes != null) {
			for (final HistoricalData historicalData : transferredBytes) {
				data += historicalData.getValue();
			}
		}

		// Integer division truncates, so 3,000,000 bytes reports 2 MB. A null result from the
		// manager reports 0.
		return data / MB;
	}

	public long getRPOViolationsCount() {
		final Calendar from = Calendar.getInstance();
		final Calendar to = Calendar.getInstance();
		from.add(Calendar.MINUTE, -_interval);

		final HistoricalData[] rpoViolationsCount = _statisticsManager.getRpoViolationsCount(from, to);

		long data = 0;
		if (rpoViolationsCount != null) {
			final int length = rpoViolationsCount.length;
			if (length > 0) {
				// Only the last sample is used, not a sum: samples [3, 5] report 5. A null or
				// empty result reports 0.
				data = rpoViolationsCount[length - 1].getValue();
			}
		}

		return data;
	}

	/**
	 * Get list of incoming replications
	 */
	public ReplicationTabularInfo[] getIncomingReplications() {
		final List<ReplicationTabularInfo> result = new ArrayList<>();
		
		try {
	    		// A single call is made with the arguments 0 and 10000; no further pages are
	    		// requested.
	    		final ReplicationTabularInfo[] infos = _replicaManager.getIncomingReplications(0, 10000, null, null, null)
				.getInfo();

	    		if (null != infos) {
				for(final ReplicationTabularInfo info : infos) {
					processReplicationIfRobo(result, info);
				}
	    		}
    		} catch (final HmsMethodFault e) {
    			// Logged before being rethrown unchecked, so a failure also aborts the count
    			// update below.
    			_logger.error(e);
			throw ExceptionUtils.getRuntimeException(e);
    		}

		// Counts only the replications returned here; same-vCenter ones went to the map instead.
		_incomingCount = result.size();
		return result.toArray(new ReplicationTabularInfo[_incomingCount]);
	}

	private void processReplicationIfRobo(final List<ReplicationTabularInfo> result, final ReplicationTabularInfo info) {
		String vmValue;
		
		ReplicationTabularInfo.VcSite sourceVcSite = null, targetVcSite = null;

		final ReplicationTabularInfo.Site sourceSite = info.getSourceSite();
		final ReplicationTabularInfo.Site targetSite = info.getTargetSite();

		// Only when both sites are VcSite and name the same vCenter does a replication go to the
		// same-vCenter map. A different vCenter, or any site of another kind, keeps it in the
		// returned list.
		if(sourceSite instanceof ReplicationTabularInfo.VcSite && targetSite instanceof ReplicationTabularInfo.VcSite) {
			sourceVcSite = (ReplicationTabularInfo.VcSite)sourceSite;
			targetVcSite = (ReplicationTabularInfo.VcSite)targetSite;
			
			if(sourceVcSite.getVc().equals(targetVcSite.getVc())) {
				vmValue = info.getVm().getVm().getValue();
				_roboReplications.put(vmValue, info);
			}
			else {
				result.add(info);
			}
		}
		else {
			result.add(info);
		}
	}

	/**
	 * Get list of outgoing replications
	 */
	public ReplicationTabularInfo[] getOutgoingReplications() {
		final List<ReplicationTabularInfo> result = new ArrayList<>();
		
		try {
			ReplicationTabularInfo.Page page = _replicationManager.getOutgoingReplications(0,10000, null, null, null);
			// Both a null page and a page with null info leave the result empty, so the count
			// becomes 0.
			if (page != null && page.getInfo() != null) {
				for(final ReplicationTabularInfo info : page.getInfo()) {
					processReplicationIfRobo(result, info);
				}
			}
		} catch (final HmsMethodFault e) {
			throw ExceptionUtils.getRuntimeException(e);
		}

		_outgoingCount = result.size();
		return result.toArray(new ReplicationTabularInfo[_outgoingCount]);
	}

	public Collection<ReplicationTabularInfo> getRoboReplications() {
		// HashMap.values() is a live view, so later list calls change what a held collection
		// shows, and its order is unspecified.
		return _roboReplications.values();
	}
	
	/**
	 * Calculates MPIT granularity based on supplied number of MPIT instances/minutes.
	 * 
	 * If the value is less than 1 or greater than 1440 (the number of minutes per day)
	 * then IllegalArgumentException will be thrown.
	 */
	public static int calcMpitGranularity(final int instancesOrMinutes) {
		if (instancesOrMinutes >= 1 && instancesOrMinutes <= MINUTES_PER_DAY) {
			// Integer division: 24 gives 60, and 7 gives 205 because 1440 / 7 = 205.7 is
			// truncated.
			return MINUTES_PER_DAY / instancesOrMinutes;
		}
		throw new IllegalArgumentException("Invalid value for minutes/instances"); //$NON-NLS-1$
	}
	
	private static final int MINUTES_PER_DAY = 24 * 60;

	public int getIncomingCount() {
		return _incomingCount;
	}
	
	public int getOutgoingCount() {
		return _outgoingCount;
	}
	
	public int getRoboCount() {
		return _roboReplications.size();
	}
	
	public Issue[] getIssues(final HmsFactory hmsFactory) {
		// Asks for the issues of a service-instance reference built from two fixed strings and
		// this site's UUID.
		return _siteManager.getIssues(ClientUtils.createMoRef(
				"HmsServiceInstance", "service-instance", _siteUuid)); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public List<HbrServer> getHbrServers(final HmsFactory hmsFactory) {
		final ManagedObjectReference[] hbrServersMoRefs = _siteManager.getHbrServers();
		final List<HbrServer> hbrServers = new ArrayList<>();

		// One stub is created per reference, in the order the site manager returns them.
		for (final ManagedObjectReference hbrServerMoRef : hbrServersMoRefs) {
			hbrServers.add(hmsFactory.createStub(hbrServerMoRef));
		}

		return hbrServers;
	}
}
