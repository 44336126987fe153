// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A paired server or site: its UUID and whether it is connected.
 */
public class RemoteServerInfo extends DataObject {
   private final String _uuid;
   private final boolean _connected;

   public RemoteServerInfo(String uuid, boolean connected) {
      _uuid = uuid;
      _connected = connected;
   }

   public String getUuid() {
      return _uuid;
   }

   public boolean isConnected() {
      return _connected;
   }
}
