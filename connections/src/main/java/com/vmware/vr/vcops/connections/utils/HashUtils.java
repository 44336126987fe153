package com.vmware.vr.vcops.connections.utils;

import java.lang.reflect.Array;
import java.util.AbstractList;

/**
 * Utility class for implementation of {@code Object.equals() and Object.hashcode()}.
 */
public class HashUtils
{
   /**
    * Helper class for converting arrays to {@code List} when computing hash and equals.
    */
   public static class HelperList<T> extends AbstractList<T>
   {
      /**
       * Wraps any array, including primitive arrays, through reflection. Array.get boxes elements,
       * so int[]{1} equals Integer[]{1}. Nested arrays are compared with their own equals.
       */
      final Object _array;
      final int _len;

      HelperList(Object array)
      {
         if (array == null) {
            throw new IllegalArgumentException("array is null");
         } else if (!array.getClass().isArray()) {
            throw new IllegalArgumentException(array.getClass() + " is not an array.");
         }
         _array = array;
         // Arrays have a fixed length, so the size is read once.
         _len = Array.getLength(_array);
      }

      public T get(int index)
      {
         return (T) Array.get(_array, index);
      }

      public int size()
      {
         return _len;
      }
   }

   private static int PRIME = 31; // same as Strings
   private static int NULL_HASH = 0;

   /**
    * Calculates hash code for concatenation of specified objects.
    *
    * @param members Arbitrary object that are used to calculate the hash code.
    * @return The hash code based on the specified {@code Object}s.
    * @see String#hashCode()
    */
   public static int getHashCode(Object... members)
   {
      // Same scheme as String.hashCode: result = 31 * result + hash. For members 2 and 3: (1*31 +
      // 2)*31 + 3 = 1026. Overflow wraps silently, and a null member adds 0.
      int result = 1;
      for (Object m : members) {
         result *= PRIME;
         result += (m == null) ? NULL_HASH : getHash(m);
      }
      return result;
   }

   /**
    * Returns {@code true} if the two objects are equal. Arrays are correctly handled.
    */
   public static <T> boolean areEqual(T first, T second)
   {
      if (first == second) {
         return true;
      }

      if (first == null) {
         return (second == null);
      }

      // An array never equals a non-array. A non-array first argument falls through to its own
      // equals.
      if (first.getClass().isArray()) {
         if (second == null || !second.getClass().isArray()) {
            return false;
         }

         return new HelperList<T>(first).equals(new HelperList<T>(second));
      } else {
         return first.equals(second);
      }
   }

   private static int getHash(Object o)
   {
      if (o.getClass().isArray()) {
         return new HelperList<Object>(o).hashCode();
      } else {
         return o.hashCode();
      }
   }
}
