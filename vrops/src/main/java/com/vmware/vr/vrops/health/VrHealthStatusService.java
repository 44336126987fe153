/*
 * Checks one health endpoint and turns the reply into a VrHealthStatus. The URL is parsed first,
 * and a malformed one ends the call with a RuntimeException. Otherwise ConnectionUtil connects
 * with the thumbprint and reads the body. A code other than 200, a body Jackson cannot map to
 * VrHealth, or any exception yields NOT_ACCESSIBLE. A mapped body with a msgId yields
 * NOT_CONFIGURED; one without yields OK. The connection is disconnected on every path after it was
 * opened.
 */
package com.vmware.vr.vrops.health;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.integrien.alive.common.adapter3.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class VrHealthStatusService {
    private static final Logger LOGGER = Logger.getDefaultLogger(VrHealthStatusService.class);

    public VrHealthStatus getVrHealthStatus(String vrHealthServiceUrl,
            String vrHealthServiceThumbprint) {
        LOGGER.debug("Checking appliance health using URL: " + vrHealthServiceUrl);
        URL healthUrl;
        try {
            healthUrl = new URL(vrHealthServiceUrl);
        } catch (MalformedURLException e) {
            // Only this case escapes as an exception; all later failures become NOT_ACCESSIBLE.
            RuntimeException re = new RuntimeException(
                    "Unable to get VR health status due to incorrect VR health service URL.", e);
            LOGGER.error("Incorrect vr health service URL: " + vrHealthServiceUrl);
            LOGGER.error(e);
            throw re;
        }

        HttpsURLConnection connection = null;
        VrHealthStatus result = new VrHealthStatus();
        result.setVrHealthServiceUrl(vrHealthServiceUrl);

        try {
            connection = ConnectionUtil.connect(healthUrl, vrHealthServiceThumbprint);
            final String response = ConnectionUtil.getResponseBody(connection);
            LOGGER.error("VR health service at: " + vrHealthServiceUrl + " returned response code: " + connection.getResponseCode() + " and response: " + response);
            // Only exactly 200 passes; 204 is 2xx, so its body is read, but the status is still
            // NOT_ACCESSIBLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.debug("Response code not OK: " + connection.getResponseCode() + ". Set status to not accessible");
                result.setVrStatus(ServiceStatus.NOT_ACCESSIBLE);
                return result;
            }

            ObjectMapper mapper = new ObjectMapper();
            // A default ObjectMapper rejects unknown properties, so {"Health":"OK"} throws and the
            // catch sets NOT_ACCESSIBLE; the JSON literal null maps to null and takes the last
            // branch.
            VrHealth vrHealth = mapper.readValue(response, VrHealth.class);
            // {"msgId":"x"} gives NOT_CONFIGURED with msgId "x"; {"msgId":null,"params":[]} gives
            // OK.
            if (vrHealth != null && vrHealth.msgId != null) {
                result.setVrStatus(ServiceStatus.NOT_CONFIGURED);
                result.setMsgId(vrHealth.msgId);
            } else if (vrHealth != null) {
                result.setVrStatus(ServiceStatus.OK);
            } else {
                LOGGER.error("Could not deserialize response: " + response + ". Set status to not accessible");
                result.setVrStatus(ServiceStatus.NOT_ACCESSIBLE);
            }
        } catch (Exception e) {
            result.setVrStatus(ServiceStatus.NOT_ACCESSIBLE);
            LOGGER.warn("Error while getting VR health status.", e);
            return result;
        } finally {
            LOGGER.debug("Closing connection.");
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Target for Jackson, which binds the public fields directly by name.
     */
    private static class VrHealth {
        public String msgId;
        public Object[] params;
    }

}
