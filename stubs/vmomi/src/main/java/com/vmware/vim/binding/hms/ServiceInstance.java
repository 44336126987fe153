// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of the replication server (HMS).
 */
public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent getContent();
}
