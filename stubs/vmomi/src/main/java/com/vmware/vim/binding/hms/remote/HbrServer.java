// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A replication (HBR) server.
 */
public interface HbrServer extends ManagedObject {
   HbrServerInfo getInfo();

   HbrServerStats getStats();

   String[] getUserTags();
}
