// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources and relationships that an adapter found for its instance.
 */
public class DiscoveryResult {
   public enum StateChangeEnum {
      NOTEXIST
   }

   private final ResourceConfig _adapterInstResource;
   private final List<ResourceConfig> _resources = new ArrayList<>();
   private final List<Relationships> _relationships = new ArrayList<>();

   public DiscoveryResult(ResourceConfig adapterInstResource) {
      _adapterInstResource = adapterInstResource;
   }

   public ResourceConfig getAdapterInstResource() {
      return _adapterInstResource;
   }

   public void addResource(ResourceConfig resource) {
      _resources.add(resource);
   }

   public List<ResourceConfig> getResources() {
      return _resources;
   }

   public void addRelationships(Relationships relationships) {
      _relationships.add(relationships);
   }

   public List<Relationships> getRelationships() {
      return _relationships;
   }
}
