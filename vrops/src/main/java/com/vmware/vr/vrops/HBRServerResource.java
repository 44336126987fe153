/*
 * Turns one replication server into a monitored resource. Its key is the server name plus the site
 * UUID. Its metrics come from a single `getStats()` call. If that call throws, only a Disconnected
 * status is reported. Otherwise an OK status is followed by the LWD and NFC network counters, the
 * disk and group counts, and the server's user tags. The server has no child resources.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.vim.binding.hms.NetworkStats;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HbrServerStats;
import com.vmware.vr.vrops.util.MetricsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class HBRServerResource implements ResourceInterface {

   /**
    * 2^20, the divisor for the inbound and outbound totals. The division is on longs, so the
    * fraction is dropped: a raw value of 3,000,000 becomes 2.
    */
   private static final int MEGABYTE = 1048576;

   private static final String RK_HBR_SERVER = "HBR Server";

   private static final String RG_METRICS = "Details";
   private static final String RA_STATUS = "Status";
   private static final String RA_LWD_NETWORK_ERRORS = "LWD Network Errors";
   private static final String RA_LWD_INBOUND = "LWD inbound";
   private static final String RA_LWD_INBOUND_TP = "LWD inbound throughput";
   private static final String RA_LWD_OUTBOUND = "LWD outbound";
   private static final String RA_LWD_OUTBOUND_TP = "LWD outbound throughput";

   private static final String RA_NFC_NETWORK_ERRORS = "NFC Network Errors";
   private static final String RA_NFC_INBOUND = "NFC inbound";
   private static final String RA_NFC_INBOUND_TP = "NFC inbound throughput";
   private static final String RA_NFC_OUTBOUND = "NFC outbound";
   private static final String RA_NFC_OUTBOUND_TP = "NFC outbound throughput";

   private static final String RA_NUMBER_OF_CONFIGURED_DISKS = "Number of configured disks";
   private static final String RA_NUMBER_OF_REPLICATION_GROUPS = "Number of replication groups";
   private static final String RA_NUMBER_OF_GROUPS_ADDED = "Number of added groups";
   private static final String RA_NUMBER_OF_GROUPS_REMOVED = "Number of removed groups";
   private static final String RA_USER_TAGS = "User Tags";

   private static final String OK_STATUS = "OK";
   private static final String DISCONNECTED_STATUS = "Disconnected ";

   private final VrContextData _vrContextData;

   private final String _adapterKind;

   private String _name;

   private HbrServer _server;

   /**
    * Static, so every instance shares one logger. Each constructor call reassigns it, so it is set
    * before `getMetricData` can run on any instance.
    */
   private static Logger _logger;

   public HBRServerResource(String adapterKind, VrContextData vrContextData, HbrServer server) {
      _vrContextData = vrContextData;
      _adapterKind = adapterKind;
      _server = server;

      // Read once at construction and kept. Both the resource key and the identifier are built
      // from this cached name.
      _name = _server.getInfo().getName();
      _logger = Logger.getDefaultLogger(HBRServerResource.class);
   }

   @Override
   public ResourceKey getResourceKey() {
      ResourceKey resourceKey = new ResourceKey(_name, RK_HBR_SERVER, _adapterKind);
      // Concatenating the name with the site UUID keeps same-named servers at different sites
      // under distinct identifiers.
      ResourceIdentifierConfig resourceIdentifierConfig =
         new ResourceIdentifierConfig("InstanceUuid", _name + _vrContextData.getSiteUuid(),
            true);
      resourceKey.addIdentifier(resourceIdentifierConfig);
      return resourceKey;
   }

   @Override
   public List<MetricData> getMetricData() {

      List<MetricData> resultList = new ArrayList<MetricData>();

      HbrServerStats stats = null;
      // Any exception from the stats call counts as an unreachable server, not only network
      // failures. The method then returns a list holding just the status entry and no counters.
      try {
         stats = _server.getStats();
      } catch (Exception e) {
         _logger.error("Exception occured " + e.getLocalizedMessage());
         resultList.add(MetricsUtil
            .createData(DISCONNECTED_STATUS, new String[] { RG_METRICS, RA_STATUS }));
         return resultList;
      }
      // OK is added only after the stats call has succeeded, so a returned list always holds
      // exactly one status entry.
      resultList.add(MetricsUtil.createData(OK_STATUS, new String[] { RG_METRICS, RA_STATUS }));

      NetworkStats lwdStats = stats.getLwd();

      long lwdNetworkErrors = lwdStats.getErrors();
      resultList.add(MetricsUtil.createData(lwdNetworkErrors,
         new String[] { RG_METRICS, RA_LWD_NETWORK_ERRORS }));

      long lwdInbound = lwdStats.getInbound();
      // Per-direction totals are scaled to megabytes. The throughput values below are passed
      // through unscaled.
      resultList.add(MetricsUtil.createData(lwdInbound / MEGABYTE,
         new String[] { RG_METRICS, RA_LWD_INBOUND }));

      // The throughput is a boxed `Long` and may be null, which is reported as zero. The
      // conditional mixes `long` and `double`, so both branches yield a `double`.
      Long lwdInThroughput = lwdStats.getInboundTp();
      resultList.add(MetricsUtil.createData(lwdInThroughput != null ? lwdInThroughput.longValue() : 0.0,
              new String[] { RG_METRICS, RA_LWD_INBOUND_TP }));

      long lwdOutbound = lwdStats.getOutbound();
      resultList.add(MetricsUtil.createData(lwdOutbound / MEGABYTE,
         new String[] { RG_METRICS, RA_LWD_OUTBOUND }));

      Long lwdOutThroughput = lwdStats.getOutboundTp();
      resultList.add(MetricsUtil.createData(lwdOutThroughput != null ? lwdOutThroughput.longValue() : 0.0,
              new String[] { RG_METRICS, RA_LWD_OUTBOUND_TP }));

      // NFC metrics mirror the LWD block above: errors raw, totals divided by `MEGABYTE`, and a
      // null throughput shown as zero.
      NetworkStats nfcStats = stats.getNfc();
      long nfcNetworkErrors = nfcStats.getErrors();
      resultList.add(MetricsUtil.createData(nfcNetworkErrors,
         new String[] { RG_METRICS, RA_NFC_NETWORK_ERRORS }));

      long nfcInbound = nfcStats.getInbound();
      resultList.add(MetricsUtil.createData(nfcInbound / MEGABYTE,
         new String[] { RG_METRICS, RA_NFC_INBOUND }));

      Long nfcInThroughput = nfcStats.getInboundTp();
      resultList.add(MetricsUtil.createData(nfcInThroughput != null ? nfcInThroughput.longValue() : 0.0,
              new String[] { RG_METRICS, RA_NFC_INBOUND_TP }));

      long nfcOutbound = nfcStats.getOutbound();
      resultList.add(MetricsUtil.createData(nfcOutbound / MEGABYTE,
         new String[] { RG_METRICS, RA_NFC_OUTBOUND }));

      Long nfcOutThroughput = nfcStats.getOutboundTp();
      resultList.add(MetricsUtil.createData(nfcOutThroughput != null ? nfcOutThroughput.longValue() : 0.0,
              new String[] { RG_METRICS, RA_NFC_OUTBOUND_TP }));

      long numberOfConfiguredDisks = stats.getNumDisksConfigured();
      resultList.add(MetricsUtil.createData(numberOfConfiguredDisks,
         new String[] { RG_METRICS, RA_NUMBER_OF_CONFIGURED_DISKS }));

      long numberOfReplicationGroups = stats.getNumGroups();
      resultList.add(MetricsUtil.createData(numberOfReplicationGroups,
         new String[] { RG_METRICS, RA_NUMBER_OF_REPLICATION_GROUPS }));

      long numberOfGroupsAddedAfterStart = stats.getNumGroupsAdded();
      resultList.add(MetricsUtil.createData(numberOfGroupsAddedAfterStart,
         new String[] { RG_METRICS, RA_NUMBER_OF_GROUPS_ADDED }));

      long numberOfGroupsRemovedAfterStart = stats.getNumGroupsRemoved();
      resultList.add(MetricsUtil.createData(numberOfGroupsRemovedAfterStart,
         new String[] { RG_METRICS, RA_NUMBER_OF_GROUPS_REMOVED }));

      // Tags come from the server object, not from the stats snapshot. A null or zero-length array
      // leaves `tagsText` empty, so the User Tags metric is always emitted.
      String[] userTags = _server.getUserTags();
      String tagsText = "";
      if (!ArrayUtils.isEmpty(userTags)) {
         List<String> tags = Arrays.asList(userTags);
         tagsText = MetricsUtil.combineStrings(tags);
      }
      resultList.add(MetricsUtil.createData(tagsText,new String[] { RG_METRICS, RA_USER_TAGS }));
      return resultList;
   }

   @Override
   public List<ResourceInterface> getChildResources() {
      // An HBR server is a leaf in the resource tree.
      return Collections.emptyList();
   }

}
