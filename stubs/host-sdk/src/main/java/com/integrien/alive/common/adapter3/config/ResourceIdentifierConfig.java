// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3.config;

/**
 * One identifier of a resource; those that are part of uniqueness tell resources apart.
 */
public class ResourceIdentifierConfig {
   private final String _key;
   private final String _value;
   private final boolean _partOfUniqueness;

   public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
      _key = key;
      _value = value;
      _partOfUniqueness = partOfUniqueness;
   }

   public String getKey() {
      return _key;
   }

   public String getValue() {
      return _value;
   }

   public boolean isPartOfUniqueness() {
      return _partOfUniqueness;
   }
}
