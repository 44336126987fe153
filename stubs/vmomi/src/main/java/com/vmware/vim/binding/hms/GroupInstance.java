// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/**
 * The last transfer of a replication.
 */
public class GroupInstance extends DataObject {
   private final Calendar _transferStartTime;
   private final long _transferBytes;
   private final long _transferSeconds;

   public GroupInstance(Calendar transferStartTime, long transferBytes, long transferSeconds) {
      _transferStartTime = transferStartTime;
      _transferBytes = transferBytes;
      _transferSeconds = transferSeconds;
   }

   public Calendar getTransferStartTime() {
      return _transferStartTime;
   }

   public long getTransferBytes() {
      return _transferBytes;
   }

   public long getTransferSeconds() {
      return _transferSeconds;
   }
}
