// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of an adapter. It keeps the host's state for one adapter instance: its configuration,
 * the known resources, and what each collection reports.
 */
public abstract class AdapterBase {
   protected CollectResult collectResult = new CollectResult();
   protected final AdapterCache adapterCache = new AdapterCache();
   protected final AdapterLoggerFactory adapterLoggerFactory = new AdapterLoggerFactory();

   private final String _instanceName;
   private final Integer _instanceId;
   private String _adapterKind;
   private AdapterConfig _adapterConfig;
   private Map<String, CertificateConfig> _certificates = new LinkedHashMap<>();
   private final Map<ResourceConfig, List<MetricData>> _metrics = new LinkedHashMap<>();
   private final Map<ResourceConfig, DiscoveryResult.StateChangeEnum> _stateChanges =
         new LinkedHashMap<>();
   private final List<ResourceConfig> _newResources = new ArrayList<>();

   public AdapterBase(String instanceName, Integer instanceId) {
      _instanceName = instanceName;
      _instanceId = instanceId;
   }

   public abstract AdapterDescribe onDescribe();

   public abstract DiscoveryResult onDiscover(DiscoveryParam discParam);

   public abstract void onCollect(ResourceConfig adapterInstResource,
         Collection<ResourceConfig> monitoringResources);

   public abstract void onConfigure(ResourceStatus resStatus, ResourceConfig adapterInstResource);

   public abstract boolean onTest(TestParam testParam);

   public abstract String getConnectionURL(AdapterConfig adapterConfig);

   public abstract boolean isResourceRenameAllowed();

   public String getAdapterKind() {
      return _adapterKind;
   }

   public AdapterConfig getAdapterConfig() {
      return _adapterConfig;
   }

   public Map<String, CertificateConfig> getCertificateMap() {
      return _certificates;
   }

   public boolean isNewResource(ResourceKey key) {
      return adapterCache.find(key) == null;
   }

   public ResourceConfig getMonitoringResource(ResourceKey key) {
      return adapterCache.find(key);
   }

   public void addMetricData(ResourceConfig resource, List<MetricData> data) {
      _metrics.computeIfAbsent(resource, r -> new ArrayList<>()).addAll(data);
   }

   public void changeResourceState(ResourceConfig resource, DiscoveryResult.StateChangeEnum state) {
      _stateChanges.put(resource, state);
   }

   public void setResourceStatus(ResourceConfig resource, LocalizedMsg message,
         CommonConstants.ResourceStatusEnum status) {
      resource.setStatus(status, message);
   }

   public void setResourceDown(ResourceConfig resource, long time) {
      resource.setDownSince(time);
   }

   // What the host calls.

   public String getInstanceName() {
      return _instanceName;
   }

   public Integer getInstanceId() {
      return _instanceId;
   }

   /**
    * Sets the adapter instance's configuration and the certificates its user accepted.
    */
   public void configure(AdapterConfig adapterConfig, Map<String, CertificateConfig> certificates) {
      _adapterConfig = adapterConfig;
      _certificates = certificates;
   }

   /**
    * Describes the adapter and takes its adapter kind from the describe file.
    */
   public AdapterDescribe describe() {
      AdapterDescribe describe = onDescribe();
      _adapterKind = describe == null ? null : describe.getAdapterKind();
      return describe;
   }

   /**
    * Runs one collection with a fresh result, then takes in the resources it found.
    */
   public void collect() {
      collectResult = new CollectResult();
      _metrics.clear();
      _stateChanges.clear();
      _newResources.clear();
      onCollect(_adapterConfig.getAdapterInstResource(), adapterCache.getMonitoringResources());
      DiscoveryResult found = collectResult.getDiscoveryResult();
      if (found != null) {
         for (ResourceConfig resource : found.getResources()) {
            if (adapterCache.takeIn(resource)) {
               _newResources.add(resource);
            }
         }
      }
   }

   public CollectResult getCollectResult() {
      return collectResult;
   }

   public List<ResourceConfig> getNewResources() {
      return _newResources;
   }

   public Map<ResourceConfig, List<MetricData>> getMetrics() {
      return _metrics;
   }

   public Map<ResourceConfig, DiscoveryResult.StateChangeEnum> getStateChanges() {
      return _stateChanges;
   }
}
