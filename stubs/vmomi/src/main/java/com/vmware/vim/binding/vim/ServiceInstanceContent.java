// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * References to the managers of vCenter.
 */
public class ServiceInstanceContent extends DataObject {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference sessionManager;
   private final ManagedObjectReference _extensionManager;

   public ServiceInstanceContent(ManagedObjectReference sessionManager,
         ManagedObjectReference extensionManager) {
      this.sessionManager = sessionManager;
      _extensionManager = extensionManager;
   }

   public ManagedObjectReference getExtensionManager() {
      return _extensionManager;
   }
}
