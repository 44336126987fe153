/*
 * Opens HTTPS connections whose server certificate is checked by a ThumbprintTrustManager built
 * from a caller-supplied thumbprint, and reads a connection's body as one string. The public
 * connect wraps the thumbprint in a ServerThumbprintVerifier and passes it to the private
 * overload. That overload builds an empty JKS trust store, a SHA-1 ThumbprintTrustManager, a
 * TLSv1.2 socket factory and the manager's hostname verifier, then connects. getResponseBody
 * expects a connection returned by connect and chooses the normal or error stream from the status
 * code.
 */
package com.vmware.vr.vrops.health;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vr.vcops.connections.vmodl.connection.ServerThumbprintVerifier;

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
	 * Milliseconds, as setConnectTimeout takes them, so 30 seconds; only the connect phase is
	 * bounded, as no read timeout is set.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	/**
	 * Get response body for a successful request, or error body for error http code
	 */
	public static String getResponseBody(HttpsURLConnection connection) throws IOException {
		// A 2xx code reads getInputStream, anything else getErrorStream; for example 404 reads the
		// error body. Try-with-resources closes whichever stream was chosen.
		try (InputStream is = isConnectionStatusOk(connection.getResponseCode()) ?
				connection.getInputStream() : connection.getErrorStream()) {
			// getErrorStream returns null when the server sent no error body, so callers must
			// handle a null result.
			if (is == null) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String output;
			StringBuilder sb = new StringBuilder();
			// readLine drops line terminators, so "a\nb" comes back as "ab"; the reader uses the
			// platform default charset.
			while ((output = reader.readLine()) != null) {
				sb.append(output);
			}
			return sb.toString();
		}
	}

	/**
	 * Connect to url and throws exception in case if connect fail
	 * Output will be logged in this method for debugging
	 */
	public static HttpsURLConnection connect(final URL url, final String thumbprint) throws IOException, GeneralSecurityException {
		LOGGER.debug("Connecting to: " + url);
		return connect(url, new ServerThumbprintVerifier(thumbprint));

	}

	/**
	 * The socket factory and hostname verifier must be set before connect() so the TLS handshake
	 * uses them.
	 */
	private static HttpsURLConnection connect(final URL url, final ThumbprintVerifier verifier) throws IOException, GeneralSecurityException {
		final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		ThumbprintTrustManager ttm = new ThumbprintTrustManager(
				createTrustStore(),
				verifier,
				"SHA-1");

		HostnameVerifier hostnameVerifier = ttm.new HostnameVerifier();
		connection.setSSLSocketFactory(createSocketFactory(ttm));
		connection.setHostnameVerifier(hostnameVerifier);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.connect();
		return connection;
	}

	private static SSLSocketFactory createSocketFactory(TrustManager tm) throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager[] trustManagers = new TrustManager[]{tm};
		final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		// No key managers means no client certificate is offered; a null SecureRandom uses the
		// default source.
		ctx.init(null, trustManagers, null);
		return ctx.getSocketFactory();
	}

	private static boolean isConnectionStatusOk(int statusCode) {
		// Inclusive bounds: 200 and 299 count as OK, 300 does not.
		return statusCode >= 200 && statusCode <= 299;
	}

	private static KeyStore createTrustStore() throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
		// Create KeyStore instance to hold the certificate trust state
		final KeyStore trustStore = KeyStore.getInstance("JKS");
		// load(null) leaves the store with no certificates, so acceptance depends on the
		// thumbprint verifier.
		trustStore.load(null); // Initialize an empty KeyStore
		return trustStore;
	}
}
