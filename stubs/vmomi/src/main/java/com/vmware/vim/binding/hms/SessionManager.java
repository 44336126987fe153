// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Logs users in and out of the replication server, on a vCenter session.
 */
public interface SessionManager extends ManagedObject {
   void loginByVcSessionId(String vcSessionKey, String userName, String locale);

   void logout(Future<Void> future);
}
