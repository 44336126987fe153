// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * A problem that a site reports.
 */
public class Issue extends DataObject {
   private final Exception _fault;

   public Issue(Exception fault) {
      _fault = fault;
   }

   public Exception getFault() {
      return _fault;
   }
}
