// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * An extension registered with vCenter: its key, its servers and its health page.
 */
public class Extension extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * One server of an extension.
    */
   public static class ServerInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String url;
      public String serverThumbprint;

      public ServerInfo(String url, String serverThumbprint) {
         this.url = url;
         this.serverThumbprint = serverThumbprint;
      }
   }

   /**
    * Where the extension reports its health.
    */
   public static class HealthInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      private final String _url;

      public HealthInfo(String url) {
         _url = url;
      }

      public String getUrl() {
         return _url;
      }
   }

   public String key;
   private final ServerInfo[] _server;
   private final HealthInfo _healthInfo;

   public Extension(String key, ServerInfo[] server, HealthInfo healthInfo) {
      this.key = key;
      _server = server;
      _healthInfo = healthInfo;
   }

   public String getKey() {
      return key;
   }

   public ServerInfo[] getServer() {
      return _server;
   }

   public HealthInfo getHealthInfo() {
      return _healthInfo;
   }
}
