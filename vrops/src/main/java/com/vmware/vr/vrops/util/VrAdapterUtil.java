package com.vmware.vr.vrops.util;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

import java.io.File;

/**
 * Finds the adapter's describe file: under ADAPTER_HOME when that system property is set, else in
 * the working directory.
 */
public class VrAdapterUtil {

	private static final String ADAPTER_HOME = "ADAPTER_HOME"; //$NON-NLS-1$
	private static final String ADAPTER_FOLDER = "SrmAdapter"; //$NON-NLS-1$
	private static final String CONF_FOLDER = "conf"; //$NON-NLS-1$
	private static final String DESCRIBE_FILE = "describe.xml"; //$NON-NLS-1$

	/**
	 * Returns what AdapterDescribe.make gives for the describe file, null when it can't be read.
	 */
	public AdapterDescribe createAdapterDescribe() {
		final String adapterHome = System.getProperty(ADAPTER_HOME);
		final String path;
		if (adapterHome != null) {
			path = adapterHome + File.separator + ADAPTER_FOLDER + File.separator + CONF_FOLDER
					+ File.separator + DESCRIBE_FILE;
		} else {
			path = System.getProperty("user.dir") + File.separator + DESCRIBE_FILE; //$NON-NLS-1$
		}
		return AdapterDescribe.make(path);
	}
}
