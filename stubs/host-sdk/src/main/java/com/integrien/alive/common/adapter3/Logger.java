// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

/**
 * Writes to standard error: info and above always, debug and trace only when the system property
 * adapter.debug is true.
 */
public class Logger {
   private static final String DEBUG_PROPERTY = "adapter.debug";

   private final String _name;

   private Logger(String name) {
      _name = name;
   }

   public static Logger getDefaultLogger(Class<?> type) {
      return new Logger(type.getSimpleName());
   }

   public boolean isInfoEnabled() {
      return true;
   }

   public void trace(String message) {
      if (Boolean.getBoolean(DEBUG_PROPERTY)) {
         write("TRACE", message, null);
      }
   }

   public void debug(String message) {
      if (Boolean.getBoolean(DEBUG_PROPERTY)) {
         write("DEBUG", message, null);
      }
   }

   public void info(String message) {
      write("INFO", message, null);
   }

   public void warn(String message) {
      write("WARN", message, null);
   }

   public void warn(String message, Throwable t) {
      write("WARN", message, t);
   }

   public void error(String message) {
      write("ERROR", message, null);
   }

   public void error(Throwable t) {
      write("ERROR", String.valueOf(t), null);
   }

   private void write(String level, String message, Throwable t) {
      System.err.println(level + " [" + _name + "] " + message + (t == null ? "" : ": " + t));
   }
}
