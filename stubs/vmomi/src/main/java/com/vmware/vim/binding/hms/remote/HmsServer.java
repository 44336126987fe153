// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A paired replication server.
 */
public interface HmsServer extends ManagedObject {
   RemoteServerInfo getServerInfo();
}
