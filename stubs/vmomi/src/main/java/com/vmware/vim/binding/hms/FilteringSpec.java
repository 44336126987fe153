// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A parameter of the replication listings.
 */
public class FilteringSpec extends DataObject {
}
