// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.util;

/**
 * States and statuses that an adapter reports for its resources.
 */
public class CommonConstants {
   public enum ResourceStateEnum {
      RESOURCE_STATE_FAILED
   }

   public enum ResourceStatusEnum {
      RESOURCE_STATUS_ERROR
   }
}
