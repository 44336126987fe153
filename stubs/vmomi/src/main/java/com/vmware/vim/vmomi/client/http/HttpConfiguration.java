// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/**
 * How a client reaches its server: proxy, trust, connection limits and timeouts.
 */
public class HttpConfiguration {

   public static class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }

   private String _proxyHost;
   private int _proxyPort;
   private ThumbprintVerifier _thumbprintVerifier;
   private KeyStore _trustStore;
   private int _maxConnections = 1;
   private int _maxConnectionsPerRoute = 1;
   private int _connectTimeoutMs;
   private int _timeoutMs;

   /**
    * Only HTTP proxies are supported; the scheme names how the proxy itself is reached.
    */
   public void setDefaultProxy(String host, int port, String scheme) {
      _proxyHost = host;
      _proxyPort = port;
   }

   public String getProxyHost() {
      return _proxyHost;
   }

   public int getProxyPort() {
      return _proxyPort;
   }

   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }

   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   public KeyStore getTrustStore() {
      return _trustStore;
   }

   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   public void setDefaultMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   /**
    * A client talks to one server, so it uses the smaller of both limits.
    */
   public int getMaxConnections() {
      return Math.max(1, Math.min(_maxConnections, _maxConnectionsPerRoute));
   }

   public void setConnectTimeoutMs(int connectTimeoutMs) {
      _connectTimeoutMs = connectTimeoutMs;
   }

   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   public int getTimeoutMs() {
      return _timeoutMs;
   }
}
