// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * The identity of an HBR server.
 */
public class HbrServerInfo extends DataObject {
   private final String _name;

   public HbrServerInfo(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }
}
