// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

/**
 * The host's view of a resource's status, handed to an adapter when it is configured.
 */
public class ResourceStatus {
}
