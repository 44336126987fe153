/*
 * Tests getVrHealthStatus without network access by replacing ConnectionUtil's static methods with
 * PowerMock stubs. Each test stubs connect for one URL and thumbprint, stubs the response body and
 * a 200 code, and checks the resulting status. The cases are a body with a null msgId, a body with
 * an unknown field, a body that is not valid JSON, and a URL without a protocol.
 */
package com.vmware.vr.vrops.health;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public class VrHealthStatusServiceTest {

    @Test
    @PrepareForTest(ConnectionUtil.class)
    public void getVrHealthStatusOKTest() throws MalformedURLException, IOException, GeneralSecurityException {
     
        VrHealthStatusService service = new VrHealthStatusService();
        
        // mockStatic replaces every static method of ConnectionUtil, and unstubbed ones return
        // defaults; it requires the class to be listed in @PrepareForTest.
        PowerMockito.mockStatic(ConnectionUtil.class);
        
        HttpsURLConnection connection = Mockito.mock(HttpsURLConnection.class);
        // The stub applies only when the service calls connect with an equal URL and the same
        // thumbprint string.
        PowerMockito.when(ConnectionUtil.connect(new URL("https://hms.com/health"), "thumbprint")).thenReturn(connection);
        
        // msgId is null, so the service takes the OK branch and leaves msgId unset, which the last
        // assertion checks.
        PowerMockito.when(ConnectionUtil.getResponseBody(connection)).thenReturn("{\"msgId\": null, \"params\": []}");
        // The service asks the mock connection for its code; 200 passes its HTTP_OK check and
        // allows parsing.
        PowerMockito.when(connection.getResponseCode()).thenReturn(200);
        
        VrHealthStatus status = service.getVrHealthStatus("https://hms.com/health","thumbprint");
        Assert.assertEquals(ServiceStatus.OK, status.getVrStatus());
        Assert.assertEquals("https://hms.com/health", status.getVrHealthServiceUrl());
        Assert.assertEquals(null,status.getMsgId());
    }
    
    @Test
    @PrepareForTest(ConnectionUtil.class)
    public void getVrHealthStatusNotAccessibleTest() throws MalformedURLException, IOException, GeneralSecurityException {
     
        VrHealthStatusService service = new VrHealthStatusService();
        
        PowerMockito.mockStatic(ConnectionUtil.class);
        
        HttpsURLConnection connection = Mockito.mock(HttpsURLConnection.class);
        PowerMockito.when(ConnectionUtil.connect(new URL("https://hms.com/health"), "thumbprint")).thenReturn(connection);
        
        // "Health" is not a VrHealth field, so the default ObjectMapper throws and the service
        // reports NOT_ACCESSIBLE.
        PowerMockito.when(ConnectionUtil.getResponseBody(connection)).thenReturn("{ \"Health\" : \"OK\" }");
        PowerMockito.when(connection.getResponseCode()).thenReturn(200);
        
        VrHealthStatus status = service.getVrHealthStatus("https://hms.com/health","thumbprint");
        Assert.assertEquals(ServiceStatus.NOT_ACCESSIBLE, status.getVrStatus());
        
    }
    
    @Test
    @PrepareForTest(ConnectionUtil.class)
    public void getVrHealthStatusNotConfiguredTest() throws MalformedURLException, IOException, GeneralSecurityException {
     
        VrHealthStatusService service = new VrHealthStatusService();
        
        PowerMockito.mockStatic(ConnectionUtil.class);
        
        HttpsURLConnection connection = Mockito.mock(HttpsURLConnection.class);
        PowerMockito.when(ConnectionUtil.connect(new URL("https://hms.com/health"), "thumbprint")).thenReturn(connection);
        
        // message is unquoted, so the body is not valid JSON; parsing throws and the status is
        // NOT_ACCESSIBLE, not NOT_CONFIGURED.
        PowerMockito.when(ConnectionUtil.getResponseBody(connection)).thenReturn("{\"msgId\": message, \"params\": []}");
        PowerMockito.when(connection.getResponseCode()).thenReturn(200);
        
        VrHealthStatus status = service.getVrHealthStatus("https://hms.com/health","thumbprint");
        Assert.assertEquals(ServiceStatus.NOT_ACCESSIBLE, status.getVrStatus());
        
    }
    
    @Test(expected = MalformedURLException.class)
    @PrepareForTest(ConnectionUtil.class)
    public void getVrHealthStatusNegativeTest() throws MalformedURLException, IOException, GeneralSecurityException{
     
        VrHealthStatusService service = new VrHealthStatusService();
        
        PowerMockito.mockStatic(ConnectionUtil.class);
        
        HttpsURLConnection connection = Mockito.mock(HttpsURLConnection.class);
        // A string with no protocol makes new URL throw MalformedURLException here, while
        // stubbing, which satisfies the expected exception before the service is called.
        PowerMockito.when(ConnectionUtil.connect(new URL("/hmscomhealth"), "thumbprint")).thenReturn(connection);
        
        
        VrHealthStatus status = service.getVrHealthStatus("/hmscomhealth","thumbprint");
        Assert.assertEquals(ServiceStatus.NOT_ACCESSIBLE, status.getVrStatus());
    }

    
}
