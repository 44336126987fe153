// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vmodl;

/**
 * The name of a VMODL type.
 */
public interface TypeName {
}
