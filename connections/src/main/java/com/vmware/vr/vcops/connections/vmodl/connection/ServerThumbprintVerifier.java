/*
 * Accepts a server certificate only when its thumbprint exactly equals one of a fixed set of
 * trusted thumbprints.
 */
package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.Validate;

public class ServerThumbprintVerifier implements ThumbprintVerifier
{
   private final String[] _trustedThumbprints;

   public ServerThumbprintVerifier(Collection<String> trustedThumbprints)
   {
      // A null or empty collection is rejected with IllegalArgumentException.
      Validate.notEmpty(trustedThumbprints);

      _trustedThumbprints = new String[trustedThumbprints.size()];
      trustedThumbprints.toArray(_trustedThumbprints);
      // Sorting the copy is required for the binary search in verify. Later changes to the
      // caller's collection do not affect the verifier.
      Arrays.sort(_trustedThumbprints);
   }

   public ServerThumbprintVerifier(String trustedThumbprint)
   {
      this(Collections.singletonList(trustedThumbprint));
   }

   @Override
   public Result verify(String thumbprint)
   {
      // The comparison is exact and case-sensitive, so a thumbprint that differs only in letter
      // case is a mismatch.
      if (Arrays.binarySearch(_trustedThumbprints, thumbprint) >= 0) {
         return Result.MATCH;
      }

      return Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint,
         ThumbprintVerifier.Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
      throws SSLException
   {
      // no-op
   }
}
