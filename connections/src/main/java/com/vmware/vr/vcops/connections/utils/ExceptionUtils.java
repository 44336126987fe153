package com.vmware.vr.vcops.connections.utils;

import java.util.Arrays;

public class ExceptionUtils
{
   /**
    * Converts any {@code Throwable} to {@code RuntimeException}.
    *
    * @param e Any {@code Throwable}.
    * @return {@code RuntimeException} that wraps or is equal to the supplied exception. If the
    *         cause is a {@code RuntimeException} it is returned as is. If it is an {@code Exception} it is
    *         wrapped in a {@code RuntimeException} and the top level element of the stack trace is removed. If
    *         another {@code Throwable} is wrapped in a {@code RuntimeException}, its stacktrace is used and the
    *         the top level element removed.
    */
   public static RuntimeException getRuntimeException(Throwable e)
   {
      RuntimeException result;
      // Runtime exceptions pass through unchanged, with their stack trace intact.
      if (e instanceof RuntimeException) {
         result = (RuntimeException) e;
      } else if (e instanceof Exception) {
         // The new exception's trace starts in this method. Dropping that frame makes it start at
         // the caller.
         result = fixStackTrace(new RuntimeException(e));
      } else {
         // Errors and other throwables are wrapped twice. The result's cause is the trimmed
         // wrapper, whose cause is e, and the result reuses the wrapper's trace.
         RuntimeException wrapper = new RuntimeException(e.getLocalizedMessage(), e);
         result = new RuntimeException(fixStackTrace(wrapper));
         result.setStackTrace(wrapper.getStackTrace());
      }

      return result;
   }

   /**
    * Removes the top level element (i.e. the one pointing to this utility class) from the stack trace of a
    * {@code RuntimeException}
    */
   public static <E extends RuntimeException> E fixStackTrace(E e)
   {
      StackTraceElement[] stackTrace = e.getStackTrace();
      int length = stackTrace.length;
      // An empty trace is left alone, because copyOfRange(trace, 1, 0) would throw.
      if (length > 0) {
         StackTraceElement[] newTrace = Arrays.copyOfRange(stackTrace, 1, length);
         e.setStackTrace(newTrace);
      }

      return e;
   }
}
