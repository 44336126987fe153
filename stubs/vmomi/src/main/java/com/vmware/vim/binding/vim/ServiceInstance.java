// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of vCenter.
 */
public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent retrieveContent();
}
