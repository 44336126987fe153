/*
 * Pins a server certificate to one expected thumbprint, both during the TLS handshake and during
 * hostname verification. verify(String) records on the current thread whether the presented
 * thumbprint equals the stored one. onSuccess must run afterwards on the same thread; it reads and
 * clears that flag. If neither the flag nor a trusted chain with verified assertions settles the
 * outcome, the leaf certificate's thumbprint is recomputed with the chosen algorithm and compared.
 */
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
 * Thumbprint verifier that uses the SHA-256 or SHA-1 algorithm. If the supplied thumbprint matches
 * the pattern of SHA-256 the certificate is verified with SHA-256, otherwise with SHA-1.
 */
public class VlsiThumbprintVerifier implements ThumbprintVerifier, HostnameVerifier {

	/**
	 * Per-thread hand-off from verify(String) to onSuccess; null means verify was not called on
	 * this thread since the last onSuccess.
	 */
	private static final ThreadLocal<Boolean> VERIFIED = new ThreadLocal<>();
	private static final Pattern SHA256_PATTERN = Pattern.compile("[A-F0-9]{2}(?::[A-F0-9]{2}){31}"); //$NON-NLS-1$
	private static final String SHA256 = "SHA-256"; //$NON-NLS-1$
	private static final String SHA1 = "SHA-1"; //$NON-NLS-1$

	private final String _thumbprint;
	private final boolean _isSHA256;
	
	public VlsiThumbprintVerifier(final String thumbprint) {
		if (thumbprint == null) {
			throw new IllegalArgumentException("thumbprint"); //$NON-NLS-1$
		}

		_thumbprint = thumbprint;
		// 95 characters is 32 two-digit hex pairs plus 31 colons. The pattern requires uppercase,
		// so a lowercase SHA-256 thumbprint is handled as SHA-1.
		_isSHA256 = _thumbprint.length() == 95 && SHA256_PATTERN.matcher(thumbprint).matches();
	}
	
	@Override
	public Result verify(final String thumbprint) {
		boolean verified = _thumbprint.equals(thumbprint);

		VERIFIED.set(verified);

		// For a SHA-256 thumbprint a mismatch still returns MATCH, which leaves the decision to
		// onSuccess; there the leaf thumbprint is recomputed with SHA-256.
		if (!verified && !_isSHA256) {
			return Result.MISMATCH;
		}

		return Result.MATCH;
	}

	@Override
	public boolean verify(final String host, final SSLSession session) {		
		try {
			final Certificate[] certificates = session.getPeerCertificates();

			verifyCert((X509Certificate)certificates[0]);

			return true;
		} catch (final SSLException e) {
			return false;
		}
	}

	@Override
	public void onSuccess(final X509Certificate[] chain, final String thumbprint, final Result verifyResult,
			final boolean trustedChain, final boolean verifiedAssertions) throws SSLException {

		final Boolean verified = VERIFIED.get();

		// Cleared before any throw, so a stale result cannot carry over into the next handshake on
		// the same thread.
		VERIFIED.remove();

		if (verified == null) {
			throw new IllegalStateException("Not verified."); //$NON-NLS-1$
		}

		if (verified || (trustedChain && verifiedAssertions)) {
			return;
		}

		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("chain"); //$NON-NLS-1$
		}

		verifyCert(chain[0]);
	}

	private void verifyCert(final X509Certificate cert) throws SSLException {
		final String thumbprint;
		
		try {
			thumbprint = SslUtil.computeCertificateThumbprint(cert, _isSHA256 ? SHA256 : SHA1);
		} catch (CertificateEncodingException | NoSuchAlgorithmException e) {
			throw new SSLException(e);
		}

		// Plain string equality, so the stored thumbprint must match the computed text exactly,
		// including case and separators.
		if (!_thumbprint.equals(thumbprint)) {
			throw new SSLException("Certificate thumbprint mismatch."); //$NON-NLS-1$
		}
	}
}
