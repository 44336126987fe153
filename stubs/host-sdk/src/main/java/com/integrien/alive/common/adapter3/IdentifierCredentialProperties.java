// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;

/**
 * Reads the identifiers and credentials of an adapter instance.
 */
public class IdentifierCredentialProperties {
   private final ResourceConfig _resource;

   public IdentifierCredentialProperties(AdapterLoggerFactory loggerFactory, ResourceConfig resource) {
      _resource = resource;
   }

   public String getIdentifier(String key) {
      for (ResourceIdentifierConfig identifier : _resource.getResourceKey().getIdentifiers()) {
         if (identifier.getKey().equals(key)) {
            return identifier.getValue();
         }
      }
      return null;
   }

   public String getCredential(String key) {
      return _resource.getCredential(key);
   }
}
