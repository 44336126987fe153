/*
 * Checks that getResponseBody lets an IOException from reading the response stream reach the
 * caller.
 */
package com.vmware.vr.vrops.health;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class ConnectionUtilTest {

    @Test(expected = IOException.class)
    public void testGetResponseBodyNegative() throws IOException {
        HttpsURLConnection _mockConnection = Mockito.mock(HttpsURLConnection.class);
        // 200 makes getResponseBody read getInputStream rather than the error stream.
        PowerMockito.when(_mockConnection.getResponseCode()).thenReturn(200);
        
        // An unstubbed mock InputStream returns 0 from read, and the JDK reader inside
        // getResponseBody rejects a zero-byte read with an IOException, which the test expects.
        InputStream _mockStream = Mockito.mock(InputStream.class);
        PowerMockito.when(_mockConnection.getInputStream()).thenReturn(_mockStream);
        
        BufferedReader reader = Mockito.mock(BufferedReader.class);
        PowerMockito.when(reader.readLine()).thenReturn("rt");
        
        ConnectionUtil.getResponseBody(_mockConnection);
    }
}
