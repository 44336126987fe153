// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core;

/**
 * Receives the outcome of an asynchronous call: the result through set, or the fault through
 * setException.
 */
public interface Future<V> extends java.util.concurrent.Future<V> {
   void set(V result);

   void setException(Exception fault);
}
