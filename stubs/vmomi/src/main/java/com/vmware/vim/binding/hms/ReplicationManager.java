// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Replications that leave this site.
 */
public interface ReplicationManager extends ManagedObject {
   ReplicationTabularInfo.Page getOutgoingReplications(int start, int count, SortingSpec[] sorting,
         FilteringSpec filter, ManagedObjectReference site) throws HmsMethodFault;
}
