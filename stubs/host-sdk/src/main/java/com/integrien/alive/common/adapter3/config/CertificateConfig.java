// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3.config;

/**
 * A certificate that the host's user accepted for an adapter instance, as hex DER, and whether it
 * enforces host name verification.
 */
public class CertificateConfig {
   private final String _certificateString;
   private final boolean _enforceHostnameVerification;

   public CertificateConfig(String certificateString, boolean enforceHostnameVerification) {
      _certificateString = certificateString;
      _enforceHostnameVerification = enforceHostnameVerification;
   }

   public String getCertificateString() {
      return _certificateString;
   }

   public boolean getEnforceHostnameVerification() {
      return _enforceHostnameVerification;
   }
}
