// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose certificate thumbprint the verifier matches, otherwise one whose chain the
 * trust store validates.
 */
public class ThumbprintTrustManager implements X509TrustManager {
   private final KeyStore _trustStore;
   private final ThumbprintVerifier _verifier;
   private final String _algorithm;
   private final Set<Certificate> _matched = ConcurrentHashMap.newKeySet();

   /**
    * Accepts the server whose certificate was matched by its thumbprint, whatever its host name.
    */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
      @Override
      public boolean verify(String host, SSLSession session) {
         try {
            Certificate[] chain = session.getPeerCertificates();
            return chain.length > 0 && _matched.contains(chain[0]);
         } catch (SSLPeerUnverifiedException e) {
            return false;
         }
      }
   }

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier, String algorithm) {
      _trustStore = trustStore;
      _verifier = verifier;
      _algorithm = algorithm;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      throw new CertificateException("Client certificates are not accepted.");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("The server sent no certificate.");
      }
      if (_verifier != null) {
         String thumbprint;
         try {
            thumbprint = SslUtil.computeCertificateThumbprint(chain[0], _algorithm);
         } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
         }
         if (_verifier.verify(thumbprint) == ThumbprintVerifier.Result.MATCH) {
            try {
               _verifier.onSuccess(chain, thumbprint, ThumbprintVerifier.Result.MATCH, false, false);
            } catch (SSLException e) {
               throw new CertificateException(e);
            }
            _matched.add(chain[0]);
            return;
         }
      }
      X509TrustManager storeManager = storeTrustManager();
      if (storeManager == null) {
         throw new CertificateException("The server certificate is not trusted.");
      }
      storeManager.checkServerTrusted(chain, authType);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   private X509TrustManager storeTrustManager() throws CertificateException {
      try {
         if (_trustStore == null || _trustStore.size() == 0) {
            return null;
         }
         TrustManagerFactory factory = TrustManagerFactory.getInstance(
               TrustManagerFactory.getDefaultAlgorithm());
         factory.init(_trustStore);
         for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
               return (X509TrustManager) manager;
            }
         }
         return null;
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }
   }
}
