// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import java.util.Arrays;

/**
 * The path of a metric: its group and attribute names.
 */
public class MetricKey {
   private final String[] _keys;

   public MetricKey(String[] keys) {
      _keys = keys.clone();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof MetricKey && Arrays.equals(_keys, ((MetricKey) o)._keys);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(_keys);
   }

   @Override
   public String toString() {
      return String.join("|", _keys);
   }
}
