// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

/**
 * One value of a metric at a time: a text or a number.
 */
public class MetricData {
   private final MetricKey _key;
   private final long _time;
   private final String _stringValue;
   private final Double _value;

   public MetricData(MetricKey key, long time, String value) {
      _key = key;
      _time = time;
      _stringValue = value;
      _value = null;
   }

   public MetricData(MetricKey key, long time, double value) {
      _key = key;
      _time = time;
      _stringValue = null;
      _value = value;
   }

   /**
    * The metric's path as the host names it.
    */
   public String getMetricId() {
      return _key.toString();
   }

   public MetricKey getMetricKey() {
      return _key;
   }

   public long getTime() {
      return _time;
   }

   public String getStringValue() {
      return _stringValue;
   }

   public Double getValue() {
      return _value;
   }
}
