// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resources that the host knows for an adapter instance, each with the id the host gave it.
 */
public class AdapterCache {
   private final Map<ResourceKey, ResourceConfig> _known = new LinkedHashMap<>();
   private int _nextId = 1;

   public Collection<ResourceConfig> getMonitoringResources() {
      return new ArrayList<>(_known.values());
   }

   ResourceConfig find(ResourceKey key) {
      return _known.get(key);
   }

   /**
    * Makes the resource known, unless a resource with the same key already is.
    */
   boolean takeIn(ResourceConfig resource) {
      if (_known.containsKey(resource.getResourceKey())) {
         return false;
      }
      resource.setResourceId(_nextId++);
      _known.put(resource.getResourceKey(), resource);
      return true;
   }
}
