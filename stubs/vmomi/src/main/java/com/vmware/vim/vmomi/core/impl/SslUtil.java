// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate thumbprints: the digest of the DER encoding as upper-case hex pairs joined by ':'.
 */
public class SslUtil {
   private static final String DEFAULT_ALGORITHM = "SHA-1";

   public static String computeCertificateThumbprint(X509Certificate cert)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      return computeCertificateThumbprint(cert, DEFAULT_ALGORITHM);
   }

   public static String computeCertificateThumbprint(X509Certificate cert, String algorithm)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
      StringBuilder result = new StringBuilder();
      for (byte b : digest) {
         if (result.length() > 0) {
            result.append(':');
         }
         result.append(String.format("%02X", b & 0xff));
      }
      return result.toString();
   }
}
