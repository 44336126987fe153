// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * One sample of a statistic.
 */
public class HistoricalData extends DataObject {
   private final Long _value;

   public HistoricalData(Long value) {
      _value = value;
   }

   public Long getValue() {
      return _value;
   }
}
