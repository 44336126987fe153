// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.exception;

/**
 * Thrown when a VMODL package is loaded twice into one context.
 */
public class VmodlAlreadyLoadedException extends RuntimeException {
   public VmodlAlreadyLoadedException(String message) {
      super(message);
   }
}
