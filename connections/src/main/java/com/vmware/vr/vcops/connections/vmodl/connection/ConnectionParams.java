/*
 * Reads the connect and read timeouts for server connections from JVM system properties once, when
 * the class is loaded, and logs the resulting values. The getters return these fixed numbers,
 * which the HTTP configuration uses as its millisecond timeouts.
 */
package com.vmware.vr.vcops.connections.vmodl.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs and manages the various connection parameters. If any of the values cannot be parsed by the vC OPS
 * server, it will set a minimum value.
 */
public class ConnectionParams
{
   private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionParams.class);

   /** IP connection timeout */
   private static final String CONNECT_TIMEOUT_KEY = "vrPluginSocketConnectTimeout";

   /** I/O timeout for data transmission */
   private static final String SOCKET_TIMEOUT_KEY = "vrPluginSocketReadTimeout";

   private static final int SOCKET_TIMEOUT_DEFAULT = 30000;
   private static final int CONNECT_TIMEOUT_DEFAULT = 20000;

   private static final int CONNECT_TIMEOUT;
   private static final int SOCKET_TIMEOUT;

   static {
      int connectTimeout = getIntValue(CONNECT_TIMEOUT_KEY, CONNECT_TIMEOUT_DEFAULT);
      // Values below the default are raised to it: a property of 5000 yields 20000, while 60000 is
      // kept as is.
      CONNECT_TIMEOUT = Math.max(connectTimeout, CONNECT_TIMEOUT_DEFAULT);

      int socketTimeout = getIntValue(SOCKET_TIMEOUT_KEY, SOCKET_TIMEOUT_DEFAULT);
      SOCKET_TIMEOUT = Math.max(socketTimeout, SOCKET_TIMEOUT_DEFAULT);

      // Must run after both fields are assigned, since the log message reads them.
      logSettings();
   }

   /**
    * Returns the default when the property is unset or not an integer. A parse failure is logged
    * with the key name and the exception, not thrown.
    */
   private static int getIntValue(String sysKey, int defaultValue)
   {
      String value = System.getProperty(sysKey);
      if (value == null) {
         return defaultValue;
      }

      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException nfe) {
         String msg = String.format("Failed to parse value for key '%s'.", sysKey);
         LOGGER.error(msg, nfe);
         return defaultValue;
      }
   }

   private static void logSettings()
   {
      StringBuilder timeoutMsg = new StringBuilder();
      timeoutMsg.append("\n");
      timeoutMsg.append("VR Client Plugin connection settings:");
      timeoutMsg.append("\n");
      timeoutMsg.append(CONNECT_TIMEOUT_KEY);
      timeoutMsg.append(": ");
      timeoutMsg.append(CONNECT_TIMEOUT);
      timeoutMsg.append("\n");
      timeoutMsg.append(SOCKET_TIMEOUT_KEY);
      timeoutMsg.append(": ");
      timeoutMsg.append(SOCKET_TIMEOUT);

      LOGGER.info(timeoutMsg.toString());
   }

   public static int getConnectTimeout()
   {
      return CONNECT_TIMEOUT;
   }

   public static int getSocketTimeout()
   {
      return SOCKET_TIMEOUT;
   }
}
