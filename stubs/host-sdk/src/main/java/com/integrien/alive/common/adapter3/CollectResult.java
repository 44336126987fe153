// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

/**
 * What one collection reports besides metrics.
 */
public class CollectResult {
   private DiscoveryResult _discoveryResult;

   public void setDiscoveryResult(DiscoveryResult discoveryResult) {
      _discoveryResult = discoveryResult;
   }

   public DiscoveryResult getDiscoveryResult() {
      return _discoveryResult;
   }
}
