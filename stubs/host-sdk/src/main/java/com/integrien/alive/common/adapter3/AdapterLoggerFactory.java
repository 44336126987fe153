// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

/**
 * The host's logging setup, handed to the SDK helpers of an adapter.
 */
public class AdapterLoggerFactory {
}
