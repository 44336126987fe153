// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/**
 * A value that crosses the wire. Data objects are plain serializable classes.
 */
public abstract class DataObject implements Serializable {
   private static final long serialVersionUID = 1L;
}
