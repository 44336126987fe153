/*
 * Outcome of one health check, as assigned by VrHealthStatusService.
 */
package com.vmware.vr.vrops.health;

public enum ServiceStatus {
	OK,
	NOT_CONFIGURED,
	NOT_ACCESSIBLE,
	UNKNOWN
}
