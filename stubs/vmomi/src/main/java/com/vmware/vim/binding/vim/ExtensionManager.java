// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Lists the extensions registered with vCenter.
 */
public interface ExtensionManager extends ManagedObject {
   Extension[] getExtensionList();
}
