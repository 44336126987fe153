/*
 * Presents one replication as a monitored resource, keyed by its managed-object reference value
 * plus the site UUID. Each `getMetricData` call combines two sources. It reads name, status,
 * server and target site from the tabular info passed in. It then builds a `Group` stub for the
 * replication to fetch extended info for the recovery solution, settings and last instance.
 * Boolean settings are rendered as enabled or disabled text, with null Booleans treated as
 * disabled. The MPIT text is built from the first retention tier, and lag time from the last
 * instance's transfer start.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vr.vrops.util.MetricsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ReplicationResource implements ResourceInterface {
   /**
    * `constructMpitDetailsText` joins these fragments into text like "enabled (Keep 4 instances
    * per day for the last 7 days)".
    */
   private static final String DAYS = " days)";

   private static final String INSTANCES_PER_DAY_FOR_THE_LAST = " instances per day for the last ";

   private static final String KEEP = " (Keep ";

   private static final String EMPTY_STRING = "";

   private static final String ENABLED = "enabled";

   private static final String DISABLED = "disabled";

   private final static String RK_REPLICATIONS = "Replications";
   
   private final static String RG_DETAILS = "Details";
   private final static String RA_HBR_SERVER_NAME = "HBR Server Name";
   private final static String RA_VR_REPLICATION_STATUS = "VR Replication Status";
   private final static String RA_TARGET_SITE_TYPE = "Target Site Type";
   private final static String RA_TARGET_SITE_NAME = "Target Site Name";
   private final static String RA_NAME = "Name";
   private final static String RA_MANAGED_BY = "Managed by";
   private final static String RA_RPO = "RPO";
   private static final String RA_QUIESCING = "Quiescing";
   private static final String RA_NETWORK_COMPRESSION = "Network compression";
   private static final String RA_ENCRYPTION = "Encryption";
   private static final String RA_MPIT = "MPIT";
   private static final String RA_LAST_SYNC_DURATION = "Last sync duration (seconds)";
   private static final String RA_SYNC_SIZE = "Last sync size (MB)";
   private static final String RA_DIRECTION = "Direction";
   private static final String RA_LAGTIME = "Lag Time (minutes)";
   private static final String VC = "VC";
   private static final String VR = "VR";
   private static final String SRM = "SRM";
   private static final String RA_AUTOREPLICATENEWDISKS = "Auto-replicate New Disks";

   private static final String RA_DATA_SETS_ENABLED = "dataSetsEnabled";

   private final VrContextData _vrContextData;

   private final String _adapterKind;

   private static final Logger logger = Logger.getDefaultLogger(ReplicationResource.class);

   private String _name;

   private ReplicationTabularInfo _info;

   private String _moRefId;

   private String _direction;

   public ReplicationResource(ReplicationTabularInfo info, String adapterKind,
           VrContextData vrContextData, String direction) {
      _vrContextData = vrContextData;
      _adapterKind = adapterKind;
      _info = info;
      _name = info.getName();
      // The identifier uses this reference value, not the display name, so the identifier stays
      // independent of the name.
      _moRefId = _info.getReplication().getValue();
      _direction = direction;
   }

   @Override
   public ResourceKey getResourceKey() {
      ResourceKey resource = new ResourceKey(_name, RK_REPLICATIONS, _adapterKind);
      ResourceIdentifierConfig ric =
         new ResourceIdentifierConfig("InstanceUuid", _moRefId + _vrContextData.getSiteUuid(), true);
      resource.addIdentifier(ric);
      return resource;
   }

   @Override
   public List<MetricData> getMetricData() {
      List<MetricData> resultList = new ArrayList<MetricData>();

      resultList.add(MetricsUtil.createData(_name, new String[] { RG_DETAILS, RA_NAME }));
      resultList.add(MetricsUtil.createData(_direction, new String[] { RG_DETAILS, RA_DIRECTION }));
      String hbrName = EMPTY_STRING;
      // A null server name is reported as an empty string, so the metric is always present.
      String hbrServerName = _info.getHbrServerName();
      
      if (hbrServerName != null) {
         hbrName = hbrServerName;
      }
      resultList.add(MetricsUtil.createData(hbrName, new String[] { RG_DETAILS, RA_HBR_SERVER_NAME }));
      resultList.add(MetricsUtil.createData(_info.getStatus(), new String[] { RG_DETAILS,
              RA_VR_REPLICATION_STATUS }));
      // The target site type is always reported as VC. The next cast assumes the target site is a
      // `VcSite`; any other subtype fails with a `ClassCastException`.
      resultList.add(MetricsUtil.createData(VC, new String[] { RG_DETAILS, RA_TARGET_SITE_TYPE }));
      resultList.add(MetricsUtil.createData(((ReplicationTabularInfo.VcSite) _info.getTargetSite()).getSiteName(),
              new String[] { RG_DETAILS, RA_TARGET_SITE_NAME }));

      // A new stub is created on every metrics call. The extended info below is fetched through
      // it, not taken from the tabular info.
      Group group = _vrContextData.getHmsFactory().createStub(_info.getReplication());

      Group.ExtendedInfo extendedInfo = group.getExtendedInfo();

      String recoverySolution = extendedInfo.getRecoverySolution();
      // Maps the raw recovery solution to a display label.
      String managedBy = translateRecoverySolution(recoverySolution);

      resultList.add(MetricsUtil.createData(managedBy, new String[] { RG_DETAILS, RA_MANAGED_BY }));

      Group.Settings settings = extendedInfo.getSettings();
      resultList.add(MetricsUtil.createData(settings.getRpo(), new String[] { RG_DETAILS, RA_RPO }));

      String isQuiesceGuestEnabled = DISABLED;
      if (settings.isQuiesceGuestEnabled()) {
         isQuiesceGuestEnabled = ENABLED;
      }
      resultList.add(MetricsUtil.createData(isQuiesceGuestEnabled, new String[] { RG_DETAILS,
              RA_QUIESCING }));

      String isNetworkCompressionEnabled = DISABLED;
      if (settings.isNetworkCompressionEnabled()) {
         isNetworkCompressionEnabled = ENABLED;
      }
      resultList.add(MetricsUtil.createData(isNetworkCompressionEnabled, new String[] { RG_DETAILS,
              RA_NETWORK_COMPRESSION }));

      String encryption = DISABLED;
      // This is a boxed `Boolean`; null counts as disabled, as do the auto-replicate and data-sets
      // flags further down.
      Boolean lwdEncryptionEnabled = settings.getLwdEncryptionEnabled();

      if (lwdEncryptionEnabled != null && lwdEncryptionEnabled.booleanValue()) {
         encryption = ENABLED;
      }
      resultList.add(MetricsUtil.createData(encryption, new String[] { RG_DETAILS, RA_ENCRYPTION }));

      String mpit = DISABLED;
      // With MPIT enabled, the metric carries the full retention description instead of the bare
      // word "enabled".
      if (isMpitEnabled(extendedInfo)) {
         mpit = constructMpitDetailsText(extendedInfo);
      }
      resultList.add(MetricsUtil.createData(mpit, new String[] { RG_DETAILS, RA_MPIT }));

      GroupInstance instance = extendedInfo.getInstance();

      // These defaults stay at zero when the replication has no instance yet, and lag time then
      // also reports zero.
      double lastSyncDuration = 0.0;
      double syncSize = 0.0;
      Date lastInstanceSyncPointTime = null;

      if (instance != null) {
         lastInstanceSyncPointTime = instance.getTransferStartTime().getTime();
         // Floating-point division keeps fractions: 5,242,880 transfer bytes gives 5.0 MB, and
         // 1,572,864 gives 1.5.
         syncSize = instance.getTransferBytes() / (1024.0 * 1024.0);
         lastSyncDuration = instance.getTransferSeconds();

      }

      resultList.add(MetricsUtil.createData(lastSyncDuration, new String[] { RG_DETAILS,
              RA_LAST_SYNC_DURATION }));
      resultList.add(MetricsUtil
              .createData(syncSize, new String[] { RG_DETAILS, RA_SYNC_SIZE }));

      // Whole minutes since the last instance's transfer start, truncated by long division:
      // 150,000 ms elapsed gives 2. The null check on `instance` guards the dereference of
      // `lastInstanceSyncPointTime`, which is only set when an instance exists.
      long lagtime = instance != null ? (System.currentTimeMillis() - lastInstanceSyncPointTime.getTime()) / (60 * 1000)
              : 0;
      resultList.add(MetricsUtil.createData(lagtime, new String [] { RG_DETAILS, RA_LAGTIME }));

      Boolean value = settings.getAutoReplicateNewDisks();
      boolean autoReplicateNewDisks = value != null ? value.booleanValue() : false;

      String autoReplicate = autoReplicateNewDisks ? ENABLED : DISABLED;
      resultList.add(MetricsUtil.createData(autoReplicate, new String[] {RG_DETAILS,
              RA_AUTOREPLICATENEWDISKS }));

      Boolean dataSets = settings.getDataSetsReplicationEnabled();
      boolean dataSetsEnabled = dataSets != null ? dataSets.booleanValue() : false;

      String dataSetsString = dataSetsEnabled ? ENABLED : DISABLED;

      resultList.add(MetricsUtil.createData(dataSetsString, new String[] {RG_DETAILS,
              RA_DATA_SETS_ENABLED }));

      return resultList;
  }

   @Override
   public List<ResourceInterface> getChildResources() {
      return Collections.emptyList();
   }

   /**
    * Null maps to VR, and any value containing "com.vmware.vcDr" maps to SRM. Every other value is
    * passed through unchanged as the Managed by label.
    */
   public String translateRecoverySolution(String recoverySolution) {
      if (recoverySolution == null) {
         return VR;
      } else if (recoverySolution.contains("com.vmware.vcDr")) {
         return SRM;
      } else {
         return recoverySolution;
      }

   }

   private String constructMpitDetailsText(Group.ExtendedInfo extendedInfo) {
      return ENABLED + KEEP + getMpitInstances(extendedInfo) + INSTANCES_PER_DAY_FOR_THE_LAST
              + getMpitDays(extendedInfo) + DAYS;
   }

   private int getMpitInstances(Group.ExtendedInfo extInfo) {
      // Returns 0 when no tier exists, so the first-tier lookup never runs on a missing or empty
      // tier array.
      return isMpitEnabled(extInfo) ? calcMpitInstances(getMpitTier(extInfo)) : 0;
   }

   private int getMpitDays(Group.ExtendedInfo extInfo) {
      return isMpitEnabled(extInfo) ? calcMpitDays(getMpitTier(extInfo)) : 0;
   }

   /**
    * MPIT counts as enabled only when a retention policy exists and has at least one tier. A
    * policy with a null or empty tier array counts as disabled.
    */
   private boolean isMpitEnabled(Group.ExtendedInfo extInfo) {
      return extInfo.getSettings().getRetentionPolicy() != null
              && extInfo.getSettings().getRetentionPolicy().getTiers() != null
              && extInfo.getSettings().getRetentionPolicy().getTiers().length > 0;
   }

   private Group.RetentionPolicy.Tier getMpitTier(Group.ExtendedInfo extInfo) {
      // Only the first tier is used; any further tiers are ignored for the MPIT text.
      return extInfo.getSettings().getRetentionPolicy().getTiers()[0];
   }

   private int calcMpitInstances(Group.RetentionPolicy.Tier tier) {
      return VrContextData.calcMpitGranularity(tier.getGranularityMinutes());
   }

   private int calcMpitDays(Group.RetentionPolicy.Tier tier) {
      // Long division of the slot count by the per-day instance value: 30 slots with a value of 4
      // gives 7 days, with the remainder dropped.
      return tier.getNumSlots() / VrContextData.calcMpitGranularity(tier.getGranularityMinutes());
   }
}
