// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Decides whether a server is trusted by the thumbprint of its certificate.
 */
public interface ThumbprintVerifier {
   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);

   /**
    * Called after a certificate was accepted by its thumbprint, on the thread of the handshake.
    */
   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
         boolean trustedChain, boolean verifiedAssertions) throws SSLException;
}
