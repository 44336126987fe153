/*
 * Builds X.509 certificates and in-memory JKS trust stores. Hex strings are decoded and then
 * parsed by one shared factory. PEM markers can be added around encoded text. A collection of
 * certificates can be loaded into a fresh empty store under generated aliases.
 */
package com.vmware.vr.vcops.connections.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

public class CertificateUtils
{
   /**
    * Created once at class load. If X.509 is unavailable, the thrown RuntimeException makes class
    * initialization fail, so no method here can run.
    */
   private static final CertificateFactory FACTORY;
   static {
      CertificateFactory factory = null;
      try {
        factory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException e) {
        throw new RuntimeException("X.509 certificate factory failed.", e);
      }

      FACTORY = factory;
   }

   private static final String BEGIN_CERT_MARKER = "-----BEGIN CERTIFICATE-----\n";
   private static final String END_CERT_MARKER = "\n-----END CERTIFICATE-----\n";

   public static KeyStore createTrustStore() throws CertificateException, KeyStoreException,
                                                    NoSuchAlgorithmException, IOException
   {
      KeyStore trustStore = KeyStore.getInstance("JKS");
      // Loading with a null stream initializes an empty store; a store that was never loaded
      // rejects entry operations.
      trustStore.load(null);
      return trustStore;
   }

   /**
    * Returns a new certificate parsed from the specified hex encoded string.
    */
   public static <T extends Certificate> T getCertificate(String content)
         throws CertificateException
   {
      byte[] certBytes = DatatypeConverter.parseHexBinary(content);
      InputStream is = new ByteArrayInputStream(certBytes);
      // The cast is unchecked, so a caller asking for the wrong certificate subtype gets a
      // ClassCastException at its own assignment.
      return (T) FACTORY.generateCertificate(is);
   }

   public static String appendCertificateMarkers(String certificate){
      StringBuffer newCertificate = new StringBuffer();
      // Markers already present are kept. A bare body "ABC" becomes the BEGIN line, then "ABC",
      // then the END line with its newlines, while already wrapped text comes back unchanged.
      if(!certificate.startsWith(BEGIN_CERT_MARKER)){
        newCertificate.append(BEGIN_CERT_MARKER);
      }
      newCertificate.append(certificate);
      if(!certificate.endsWith(END_CERT_MARKER)){
        newCertificate.append(END_CERT_MARKER);
      }
      return newCertificate.toString();
   }

   private static class AliasGen
   {
      private static final String PREFIX = "hms_cert_";

      private final AtomicInteger index = new AtomicInteger(0);

      String next() {
         return PREFIX + Integer.toString(index.getAndIncrement());
      }
   }

   public static KeyStore createTrustStore(Collection<X509Certificate> certs)
      throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException
   {
      KeyStore store = createTrustStore();
      // Now add each certificate in a separate entry.
      AliasGen gen = new AliasGen();
      for (X509Certificate cert : certs) {
        // A new AliasGen per call gives hms_cert_0, hms_cert_1 and so on. Each certificate, even a
        // duplicate, therefore gets its own entry instead of overwriting another.
        store.setCertificateEntry(gen.next(), cert);
      }
      return store;
   }
}
