package com.vmware.vr.vrops.util;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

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
		// The static is mocked with nothing stubbed, so make returns null and the method must pass
		// that null through.
		PowerMockito.mockStatic(AdapterDescribe.class);
		
		AdapterDescribe describe = util.createAdapterDescribe();
		Assert.assertNull(describe);
	}
	
	@Test
	@PrepareForTest({AdapterDescribe.class})
	public void createAdapterDescribeTestAdapterDescribeCreatedWithAdapterHome() {

		System.clearProperty("user.dir");
		// An empty ADAPTER_HOME makes the expected path start with the backslash, as the stub
		// below shows.
		System.setProperty("ADAPTER_HOME", "");
		
		PowerMockito.mockStatic(AdapterDescribe.class);
		PowerMockito.mockStatic(System.class);
		AdapterDescribe expected = new AdapterDescribe();		
		
		PowerMockito.when(AdapterDescribe.make("\\SrmAdapter\\conf\\describe.xml")).thenReturn(expected);
		
		VrAdapterUtil util = new VrAdapterUtil();		
		// These two tests only check that the call completes. The stubbed result is never
		// asserted.
		util.createAdapterDescribe();
	}
	
	@Test
	@PrepareForTest({AdapterDescribe.class})
	public void createAdapterDescribeTestAdapterDescribeCreatedWithUserDirectory() {

		// Without ADAPTER_HOME, the stub expects the file directly under user.dir.
		System.clearProperty("ADAPTER_HOME");
		String p = System.getProperty("user.dir", "");

		PowerMockito.mockStatic(AdapterDescribe.class);
		PowerMockito.mockStatic(System.class);
		AdapterDescribe expected = new AdapterDescribe();		
		
		PowerMockito.when(AdapterDescribe.make(p + "\\describe.xml")).thenReturn(expected);
		
		VrAdapterUtil util = new VrAdapterUtil();		
		util.createAdapterDescribe();
	}
}
