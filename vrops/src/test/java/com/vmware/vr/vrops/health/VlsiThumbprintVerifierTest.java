/*
 * Builds verifiers from a short thumbprint that does not fit the SHA-256 pattern, so each
 * certificate check computes a SHA-1 thumbprint. The tests cover null rejection in the
 * constructor, direct string comparison, and host verification. In the host tests the static
 * SslUtil call is stubbed, so mock certificates need no real encoding.
 */
package com.vmware.vr.vrops.health;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class VlsiThumbprintVerifierTest {

    @Test
    public void constructorPositiveTest() {
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier("thumbprint");
        Assert.assertNotNull(verifier);
    }

    @Test(expected = IllegalArgumentException.class)
    public void constructorNegativeTest() {
        // The constructor throws on null, so the assertion below is never reached and the expected
        // exception alone decides the test.
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier(null);
        Assert.assertNull(verifier);
    }

    @Test
    public void verifyThumbprintNegativeTest() {
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier("thumbprint");
        // "thumbprint" is not 95 characters of colon-separated hex, so it is not treated as
        // SHA-256, and a differing string yields MISMATCH instead of a deferred MATCH.
        Assert.assertEquals(ThumbprintVerifier.Result.MISMATCH, verifier.verify("new_thumbprint"));
    }

    @Test
    public void verifyThumbprintPositiveTest() {
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier("thumbprint");
        Assert.assertEquals(ThumbprintVerifier.Result.MATCH, verifier.verify("thumbprint"));
    }

    @PrepareForTest({ SslUtil.class })
    @Test
    public void verifyHostPositiveTest()
            throws SSLPeerUnverifiedException, CertificateEncodingException, NoSuchAlgorithmException {
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier("thumbprint");
        SSLSession session = Mockito.mock(SSLSession.class);
        X509Certificate cert = Mockito.mock(X509Certificate.class);
        PowerMockito.when(session.getPeerCertificates()).thenReturn(new X509Certificate[] { cert });
        PowerMockito.mockStatic(SslUtil.class);
        // The stub is keyed on "SHA-1", the algorithm chosen for a non-SHA-256 thumbprint, and
        // returning the configured value lets verifyCert pass.
        PowerMockito.when(SslUtil.computeCertificateThumbprint(cert, "SHA-1")).thenReturn("thumbprint");
        Assert.assertTrue(verifier.verify("host", session));
    }

    @PrepareForTest({ SslUtil.class })
    @Test
    public void verifyHostNegativeTest()
            throws SSLPeerUnverifiedException, CertificateEncodingException, NoSuchAlgorithmException {
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier("thumbprint");
        SSLSession session = Mockito.mock(SSLSession.class);
        X509Certificate cert = Mockito.mock(X509Certificate.class);
        PowerMockito.when(session.getPeerCertificates()).thenReturn(new X509Certificate[] { cert });
        PowerMockito.mockStatic(SslUtil.class);
        // The differing result makes verifyCert throw SSLException, which verify(host, session)
        // turns into false.
        PowerMockito.when(SslUtil.computeCertificateThumbprint(cert, "SHA-1")).thenReturn("chain");
        Assert.assertFalse(verifier.verify("host", session));
    }
}
