// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Logs users in and out of vCenter.
 */
public interface SessionManager extends ManagedObject {
   UserSession login(String userName, String password, String locale);

   UserSession getCurrentSession();

   void logout(Future<Void> future);
}
