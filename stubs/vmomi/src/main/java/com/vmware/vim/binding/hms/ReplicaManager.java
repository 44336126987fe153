// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Replications that arrive at this site.
 */
public interface ReplicaManager extends ManagedObject {
   ReplicationTabularInfo.Page getIncomingReplications(int start, int count, SortingSpec[] sorting,
         FilteringSpec filter, ManagedObjectReference site) throws HmsMethodFault;
}
