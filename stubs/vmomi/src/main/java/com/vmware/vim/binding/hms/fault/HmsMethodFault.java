// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.fault;

/**
 * A fault of a replication server method.
 */
public class HmsMethodFault extends Exception {
   public HmsMethodFault() {
   }
}
