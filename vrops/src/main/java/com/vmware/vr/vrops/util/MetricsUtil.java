/*
 * Builds timestamped metric data for a key path, and flattens lists of exceptions or strings into
 * one separator-joined text, with "None" standing in for missing input.
 */
package com.vmware.vr.vrops.util;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class MetricsUtil {

	/**
	 * Each call stamps the data with the current clock time, so two calls with the same arguments
	 * can carry different timestamps.
	 */
	public static MetricData createData(String value, String... keys) {

		MetricKey key = new MetricKey(keys);
		return new MetricData(key, System.currentTimeMillis(), value);
	}

	public static MetricData createData(double value, String... keys) {

		MetricKey key = new MetricKey(keys);
		return new MetricData(key, System.currentTimeMillis(), value);
	}

	public static String combineFaults(final List<Exception> faults) {

		// CollectionUtils treats both null and empty lists as empty, so either case yields "None"
		// rather than an empty string.
		if (CollectionUtils.isEmpty(faults)) {
			return Constants.NONE;
		}
		// Two faults with messages a and b give "a;b", and a null entry contributes "None".
		return faults.stream().map(MetricsUtil::getErrorMessage).collect(Collectors.joining(Constants.SEPARATOR));
	}

	public static String combineStrings(final List<String> texts) {

        if (CollectionUtils.isEmpty(texts)) {
            return Constants.NONE;
        }
        return texts.stream().collect(Collectors.joining(Constants.SEPARATOR));
	}


	/**
	 *
	 * @param e - the exception to describe, may be null
	 * @return - returns the localized error message, else the plain message
	 */
	public static String getErrorMessage(final Exception e) {

		// A null exception maps to "None", but an exception with no message at all still returns
		// null.
		if (e == null) {
			return Constants.NONE;
		}
		final String localizedMessage = e.getLocalizedMessage();
		if (localizedMessage != null) {
			return localizedMessage;
		}
		return e.getMessage();
	}

}
