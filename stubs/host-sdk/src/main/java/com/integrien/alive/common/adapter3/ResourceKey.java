// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Names a resource. Two keys are the same resource when their adapter kind, resource kind and the
 * identifiers that are part of uniqueness match.
 */
public class ResourceKey {
   private final String _name;
   private final String _resourceKind;
   private final String _adapterKind;
   private final List<ResourceIdentifierConfig> _identifiers = new ArrayList<>();

   public ResourceKey(String name, String resourceKind, String adapterKind) {
      _name = name;
      _resourceKind = resourceKind;
      _adapterKind = adapterKind;
   }

   public void addIdentifier(ResourceIdentifierConfig identifier) {
      _identifiers.add(identifier);
   }

   public List<ResourceIdentifierConfig> getIdentifiers() {
      return _identifiers;
   }

   public String getResourceName() {
      return _name;
   }

   public String getResourceKind() {
      return _resourceKind;
   }

   private Map<String, String> uniqueIdentifiers() {
      Map<String, String> result = new TreeMap<>();
      for (ResourceIdentifierConfig identifier : _identifiers) {
         if (identifier.isPartOfUniqueness()) {
            result.put(identifier.getKey(), identifier.getValue());
         }
      }
      return result;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ResourceKey)) {
         return false;
      }
      ResourceKey other = (ResourceKey) o;
      return Objects.equals(_adapterKind, other._adapterKind)
            && Objects.equals(_resourceKind, other._resourceKind)
            && uniqueIdentifiers().equals(other.uniqueIdentifiers());
   }

   @Override
   public int hashCode() {
      return Objects.hash(_adapterKind, _resourceKind, uniqueIdentifiers());
   }

   @Override
   public String toString() {
      return _resourceKind + "/" + _name;
   }
}
