// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

/**
 * What the host hands to a discovery.
 */
public class DiscoveryParam {
   private final ResourceConfig _adapterInstResource;

   public DiscoveryParam(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }
}
