// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A logged-in vCenter session.
 */
public class UserSession extends DataObject {
   private static final long serialVersionUID = 1L;

   private final String _key;

   public UserSession(String key) {
      _key = key;
   }

   public String getKey() {
      return _key;
   }
}
