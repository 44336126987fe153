// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms.remote;

import com.vmware.vim.binding.hms.NetworkStats;
import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Traffic and group counters of an HBR server.
 */
public class HbrServerStats extends DataObject {
   private final NetworkStats _lwd;
   private final NetworkStats _nfc;
   private final int[] _counts;

   /**
    * @param counts configured disks, groups, added groups and removed groups, in this order
    */
   public HbrServerStats(NetworkStats lwd, NetworkStats nfc, int... counts) {
      _lwd = lwd;
      _nfc = nfc;
      _counts = counts;
   }

   public NetworkStats getLwd() {
      return _lwd;
   }

   public NetworkStats getNfc() {
      return _nfc;
   }

   public int getNumDisksConfigured() {
      return _counts[0];
   }

   public int getNumGroups() {
      return _counts[1];
   }

   public int getNumGroupsAdded() {
      return _counts[2];
   }

   public int getNumGroupsRemoved() {
      return _counts[3];
   }
}
