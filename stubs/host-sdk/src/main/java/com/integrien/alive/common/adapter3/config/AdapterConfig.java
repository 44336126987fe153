// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3.config;

/**
 * The configuration of an adapter instance.
 */
public class AdapterConfig {
   private final ResourceConfig _adapterInstResource;

   public AdapterConfig(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }
}
