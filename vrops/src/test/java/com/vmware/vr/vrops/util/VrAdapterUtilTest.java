/*
 * Tests how VrAdapterUtil.createAdapterDescribe picks the describe.xml path by mocking
 * AdapterDescribe.make and stubbing it for one exact path in each case. Under ADAPTER_HOME the
 * file is expected at SrmAdapter/conf/describe.xml, and without it directly under user.dir.
 */
package com.vmware.vr.vrops.util;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

import java.io.File;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class VrAdapterUtilTest {

	@Test
	@PrepareForTest({AdapterDescribe.class})
	public void createAdapterDescribeTestNullNoAdapterDescribe() {

		VrAdapterUtil util = new VrAdapterUtil();		
		// With no stub, the mocked make returns null, and the method is expected to pass that null
		// back.
		PowerMockito.mockStatic(AdapterDescribe.class);
		
		AdapterDescribe describe = util.createAdapterDescribe();
		Assert.assertNull(describe);
	}
	
	@Test
	@PrepareForTest({AdapterDescribe.class})
	public void createAdapterDescribeTestAdapterDescribeCreatedWithAdapterHome() {

		// System is mocked below, so user.dir is put back through the properties object.
		final Properties properties = System.getProperties();
		// clearProperty returns the old user.dir value, which is kept so the finally block can put
		// it back.
		final String userDir = System.clearProperty("user.dir");
		// An empty ADAPTER_HOME makes the expected path start with the separator, as the stub
		// below shows.
		System.setProperty("ADAPTER_HOME", "");
		
		PowerMockito.mockStatic(AdapterDescribe.class);
		PowerMockito.mockStatic(System.class);
		AdapterDescribe expected = new AdapterDescribe();		
		
		// Any other argument gets the mock's null default, so the assertSame below fails unless
		// the method builds exactly this path.
		PowerMockito.when(AdapterDescribe.make(File.separator + "SrmAdapter" + File.separator + "conf"
				+ File.separator + "describe.xml")).thenReturn(expected);
		
		VrAdapterUtil util = new VrAdapterUtil();		
		try {
			Assert.assertSame(expected, util.createAdapterDescribe());
		} finally {
			properties.setProperty("user.dir", userDir);
		}
	}
	
	@Test
	@PrepareForTest({AdapterDescribe.class})
	public void createAdapterDescribeTestAdapterDescribeCreatedWithUserDirectory() {

		// Clearing ADAPTER_HOME makes the user-directory path the expected one.
		System.clearProperty("ADAPTER_HOME");
		// This is read before System is mocked, so p holds the real user.dir value.
		String p = System.getProperty("user.dir", "");

		PowerMockito.mockStatic(AdapterDescribe.class);
		PowerMockito.mockStatic(System.class);
		AdapterDescribe expected = new AdapterDescribe();		
		
		PowerMockito.when(AdapterDescribe.make(p + File.separator + "describe.xml")).thenReturn(expected);
		
		VrAdapterUtil util = new VrAdapterUtil();		
		Assert.assertSame(expected, util.createAdapterDescribe());
	}
}
