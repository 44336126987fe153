// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vmodl;

/**
 * A server-side object. Bindings of managed objects are interfaces; a client stub implements them
 * by sending each call to the server.
 */
public interface ManagedObject {
}
