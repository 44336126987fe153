/*
 * Opens HTTPS connections whose server certificate is accepted by thumbprint rather than by a
 * certificate authority, and reads response bodies from them. The public connect wraps the given
 * thumbprint in a verifier. The private connect builds a ThumbprintTrustManager over an empty JKS
 * trust store, installs a TLSv1.2 socket factory and the trust manager's hostname verifier on the
 * connection, and then connects. getResponseBody is then called on the connected instance; the
 * caller owns the connection and must disconnect it.
 */
package com.vmware.vr.vrops.health;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ConnectionUtil {
	private static final Logger LOGGER = Logger.getDefaultLogger(ConnectionUtil.class);
	/**
	 * Connect timeout in milliseconds (30 seconds); only the connect phase is bounded, since no
	 * read timeout is set.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	public static String getResponseBody(final HttpsURLConnection connection) throws IOException {
		// A 2xx status reads the normal stream and any other status reads the error stream;
		// try-with-resources closes whichever was chosen and skips the close when it is null.
		try(InputStream is = isConnectionStatusOk(connection.getResponseCode())
				? connection.getInputStream()
				: connection.getErrorStream()) {

			if(null == is) {
				// getErrorStream can return null when the server sent no body, so callers must
				// handle a null result.
				return null;
			}

			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));

			final StringBuilder sb = new StringBuilder();
			String output;

			// readLine strips line terminators, so lines are joined without separators: a body of
			// "a\nb" comes back as "ab". The reader decodes with the platform default charset.
			while ((output = reader.readLine()) != null) {
				sb.append(output);
			}

			return sb.toString();
		}
	}
	
	public static HttpsURLConnection connect(final URL url, final String thumbprint) throws IOException, GeneralSecurityException {
		LOGGER.debug("Connecting to: " + url);

		final ThumbprintVerifier verifier = ThumbprintVerifier.Factory
				.createAllowKnownThumbprintVerifier(
						new String[] {thumbprint});

		return ConnectionUtil.connect(url, verifier);
	}

	private static HttpsURLConnection connect(final URL url, final ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
		final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		final ThumbprintTrustManager ttm = new ThumbprintTrustManager(
				/* The trust-store that will be use to validate the server's certificate */
				createTrustStore() ,
				/* A verifier for "trusted" thumbprints */
				verifier,
				/* Use the SHA-1 algorithm to compute the certificate thumbprints */
				"SHA-1"); //$NON-NLS-1$
		// Created from the same trust manager instance and set on this connection only, so
		// hostname checks use this connection's verifier rather than a global default.
		final HostnameVerifier hostnameVerifier = ttm.new HostnameVerifier();

		connection.setSSLSocketFactory(createSocketFactory(ttm));
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);

		// Performs the TLS handshake now, so trust and thumbprint failures surface here as
		// exceptions rather than on the first read.
		connection.connect();
		return connection;
	}

	private static SSLSocketFactory createSocketFactory(final TrustManager tm)
			throws NoSuchAlgorithmException, KeyManagementException {

		final TrustManager[] trustManagers = new TrustManager[] { tm };
		final SSLContext ctx = SSLContext.getInstance("TLSv1.2"); //$NON-NLS-1$
		// No key managers are passed, so no client certificate is offered, and the null random
		// argument selects the default source; the single thumbprint trust manager decides which
		// server certificates are accepted.
		ctx.init(null, trustManagers, null);
		return ctx.getSocketFactory();
	}
	
	private static boolean isConnectionStatusOk(final int statusCode) {
		// Inclusive 2xx range: 200 and 299 count as OK, while 199 and 300 do not, so redirect
		// responses are read from the error stream.
		return statusCode >= 200 && statusCode <= 299;
	}

	private static KeyStore createTrustStore() throws CertificateException, KeyStoreException,
	NoSuchAlgorithmException, IOException {
		final KeyStore trustStore = KeyStore.getInstance("JKS"); //$NON-NLS-1$
		// Loading with a null stream yields an empty store that holds no CA certificates, so
		// acceptance depends on the thumbprint verifier.
		trustStore.load(null);

		return trustStore;
	}
}
