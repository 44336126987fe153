package com.vmware.vr.vrops.health;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks a peer against one expected thumbprint, both as a vmomi thumbprint verifier and as a JSSE
 * hostname verifier.
 */
public class VlsiThumbprintVerifier implements ThumbprintVerifier, HostnameVerifier {
    /**
     * Carries the result of verify(String) to onSuccess on the same thread. onSuccess removes it,
     * so every onSuccess must follow its own verify call on that thread.
     */
    private static final ThreadLocal<Boolean> VERIFIED = new ThreadLocal<>();
    /**
     * Matches 32 uppercase hex pairs joined by colons: 32 * 2 + 31 = 95 characters, as checked in
     * the constructor. A lowercase thumbprint fails and falls back to SHA-1.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}");
    private static final String SHA256 = "SHA-256";
    private static final String SHA1 = "SHA-1";

    private final String _thumbprint;
    private final boolean _isSHA256;

    /**
     * Constructs a thumbprint verifier.
     * Supports SHA-256 and SHA-1 thumbprint algorithms.
     * If {@code thumbprint} is formatted as SHA-256 thumbprint, the SHA-256 algorithm is used.
     * Otherwise, the SHA-1 algorithm is used.
     * @param thumbprint the thumbprint.
     */
    public VlsiThumbprintVerifier(String thumbprint) {
        if (thumbprint == null) {
            throw new IllegalArgumentException("thumbprint");
        }
        _thumbprint = thumbprint;
        _isSHA256 = _thumbprint.length() == 95 && SHA256_PATTERN.matcher(thumbprint).matches();
    }

    /**
     * Verifies the thumbprint of a peer against the supplied thumbprint
     * that this class was constructed for.
     * @param thumbprint thumbprint of the peer.
     * @return the result of the verification.
     */
    @Override
    public ThumbprintVerifier.Result verify(String thumbprint) {
        // The comparison is exact and case-sensitive.
        boolean verified = _thumbprint.equals(thumbprint);
        VERIFIED.set(verified);
        if (!verified && !_isSHA256) {
            return ThumbprintVerifier.Result.MISMATCH;
        } else {
            // A SHA-256 thumbprint is checked against the certificate later in onSuccess
            return ThumbprintVerifier.Result.MATCH;
        }
    }

    /**
     * Verifies the SSL session.
     * @param host the server the session belongs to.
     * @param session the session.
     * @return {@code true} if the session is established and the thumbprints match, {@code false} otherwise.
     */
    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first certificate is checked. An SSLException, including a thumbprint
            // mismatch from verifyCert, becomes false.
            verifyCert((X509Certificate) certificates[0]);
            return true;
        } catch (SSLException e) {
            return false;
        }
    }

    /**
     * Called after a successful handshake. Unless the thumbprint already matched, or the chain is trusted
     * and its assertions verified, the thumbprint of the peer certificate is checked.
     */
    @Override
    public void onSuccess(X509Certificate[] chain, String thumbprint, ThumbprintVerifier.Result verifyResult,
            boolean trustedChain, boolean verifiedAssertions) throws SSLException {
        // null means verify(String) was not called earlier on this thread.
        Boolean verified = VERIFIED.get();
        VERIFIED.remove();
        if (verified == null) {
            throw new IllegalStateException("Not verified.");
        }
        // && binds tighter than ||. The method returns when verified is true, or when trustedChain
        // and verifiedAssertions both hold.
        if (verified || trustedChain && verifiedAssertions) {
            return;
        }
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("chain");
        }
        verifyCert(chain[0]);
    }

    /**
     * Verifies provided certificate against the thumbprint verifier.
     * @param cert the certificate to verify.
     * @throws SSLException if certification verification fails.
     */
    private void verifyCert(X509Certificate cert) throws SSLException {
        String thumbprint;
        try {
            // The algorithm follows the format of the expected thumbprint, so the computed string
            // is comparable to it.
            thumbprint = SslUtil.computeCertificateThumbprint(cert, _isSHA256 ? SHA256 : SHA1);
        } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
        if (!_thumbprint.equals(thumbprint)) {
            throw new SSLException("Certificate thumbprint mismatch.");
        }
    }
}
