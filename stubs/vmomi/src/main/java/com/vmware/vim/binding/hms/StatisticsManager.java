// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Historical statistics of the replication server.
 */
public interface StatisticsManager extends ManagedObject {
   HistoricalData[] getTransferredBytes(Calendar from, Calendar to);

   HistoricalData[] getRpoViolationsCount(Calendar from, Calendar to);

   HistoricalData[] getTransferredBytesPerVm(ManagedObjectReference vm, Calendar from, Calendar to);
}
