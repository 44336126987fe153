// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children of resources, as an adapter reports them.
 */
public class Relationships {
   private final Map<ResourceKey, List<ResourceKey>> _children = new LinkedHashMap<>();

   public void setRelationships(ResourceKey parent, List<ResourceKey> children) {
      _children.put(parent, children);
   }

   public Map<ResourceKey, List<ResourceKey>> getRelationships() {
      return _children;
   }
}
