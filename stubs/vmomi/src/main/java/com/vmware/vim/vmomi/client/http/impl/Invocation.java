// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * The wire format of the stand-in: a call of a managed object method, sent as a serialized object
 * in the body of an HTTPS POST, answered by a serialized {@link Result}. An asynchronous method's
 * future stays with the caller, so its arguments end one before its parameter types.
 */
public class Invocation implements Serializable {
   private static final long serialVersionUID = 1L;

   /** The cookie that carries the session id. */
   public static final String SESSION_COOKIE = "vmware_soap_session";

   /**
    * The outcome of a call: its value, or the fault that it threw.
    */
   public static class Result implements Serializable {
      private static final long serialVersionUID = 1L;

      public final Object value;
      public final Throwable fault;

      public Result(Object value, Throwable fault) {
         this.value = value;
         this.fault = fault;
      }
   }

   public final ManagedObjectReference ref;
   public final String method;
   public final String[] parameterTypes;
   public final Object[] args;

   /**
    * True for an asynchronous method: one whose last parameter is the future of its outcome.
    */
   public static boolean isAsync(Method method) {
      Class<?>[] types = method.getParameterTypes();
      return types.length > 0 && Future.class.isAssignableFrom(types[types.length - 1]);
   }

   public Invocation(ManagedObjectReference ref, String method, String[] parameterTypes,
         Object[] args) {
      this.ref = ref;
      this.method = method;
      this.parameterTypes = parameterTypes;
      this.args = args;
   }
}
