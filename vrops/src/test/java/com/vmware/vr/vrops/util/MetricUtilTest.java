/*
 * Unit tests that build the expected MetricData by hand from the same key path and value. They
 * check that both createData overloads produce matching key, id and values, and that the class can
 * be instantiated.
 */
package com.vmware.vr.vrops.util;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;

import org.junit.Assert;
import org.junit.Test;

public class MetricUtilTest {

	/**
	 * This works because MetricsUtil declares no constructor, which leaves the default public one.
	 */
	@Test
	public void constructorTest() {
		// verify a new object may be created
		Assert.assertNotNull(new MetricsUtil());
	}

	@Test
	public void createDataString() {

		// setup the expected result
		MetricKey key = new MetricKey(new String[] { "Details", "Metric Name" });
		// The expected and actual timestamps come from separate clock reads, so the assertions
		// below compare key, id and values but never the timestamp.
		MetricData expectedData = new MetricData(key, System.currentTimeMillis(), "valueNotNull");

		// get actual result
		MetricData actualData = MetricsUtil.createData("valueNotNull", new String[] { "Details", "Metric Name" });

		// compare expected to actual result
		Assert.assertEquals(expectedData.getMetricId(), actualData.getMetricId());
		Assert.assertEquals(expectedData.getMetricKey(), actualData.getMetricKey());
		Assert.assertEquals(expectedData.getStringValue(), actualData.getStringValue());
		Assert.assertEquals(expectedData.getValue(), actualData.getValue());
	}

	@Test
	public void createDataDouble() {

		// setup the expected result
		MetricKey key = new MetricKey(new String[] { "Details", "Metric Name" });
		
		// This uses the same key path as the string case, and 76.5 is passed as a double so that
		// the numeric overload is the one exercised.
		MetricData expectedData = new MetricData(key, System.currentTimeMillis(), 76.5);

		// get actual result
		MetricData actualData = MetricsUtil.createData(76.5, new String[] { "Details", "Metric Name" });
		
		// compare expected to actual result
		Assert.assertEquals(expectedData.getMetricId(), actualData.getMetricId());
		Assert.assertEquals(expectedData.getMetricKey(), actualData.getMetricKey());
		Assert.assertEquals(expectedData.getStringValue(), actualData.getStringValue());
		Assert.assertEquals(expectedData.getValue(), actualData.getValue());	
	}

}
