/*
 * Shared string constants: an instance key, error text, yes/no/none labels, and the separator that
 * joins message lists.
 */
package com.vmware.vr.vrops.util;

public class Constants {

	public static final String RI_INSTANCE_UUID = "InstanceUuid";
	public static final String ERROR_CONNECTING = "Unable to connect";
	public static final String YES = "Yes";
	public static final String NO = "No";
	public static final String NONE = "None";
	public static final CharSequence SEPARATOR = ";";
}
