// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

/**
 * Turns an HTTP configuration into a connection setup. Subclasses may choose the trust store.
 */
public class HttpConfigurationCompilerImpl {
   public HttpConfigurationCompilerImpl() {
   }

   protected KeyStore loadTrustStore(HttpConfiguration config) {
      return config.getTrustStore();
   }
}
