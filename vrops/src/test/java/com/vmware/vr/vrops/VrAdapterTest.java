/*
 * Drives VrAdapter through its describe, test, configure, discover and collect calls against a
 * ServerStandIn started once for the class with its default inventory, and checks the results. The
 * adapter helper builds each configured adapter from the inventory's vCenter user, a chosen
 * password and the server's vCenter certificate. Collection takes three successive collect calls,
 * each of which adds one more layer: the site first, then its children, then metrics. Tests that
 * change the shared inventory restore it in a finally block, so later tests see the default data
 * again. Smaller tests cover the health service, the thumbprint verifier, the metric helpers, the
 * plugin version and MPIT granularity.
 */
package com.vmware.vr.vrops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vr.vrops.health.ServiceStatus;
import com.vmware.vr.vrops.health.VlsiThumbprintVerifier;
import com.vmware.vr.vrops.health.VrHealthStatus;
import com.vmware.vr.vrops.health.VrHealthStatusService;
import com.vmware.vr.vrops.util.MetricsUtil;
import com.vmware.vr.vrops.util.PluginVersion;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.servers.Inventory;
import stubs.servers.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The adapter's jobs, run through the host SDK stand-in against the server stand-in, and the rules
 * they rest on.
 */
public class VrAdapterTest {
    /**
     * Resource key string of the site, in the kind/name form that ResourceKey.toString gives and
     * that the metrics helper uses as a key prefix.
     */
    private static final String SITE = "VRMS Site/Site A";
    /**
     * Shared by every test and alive for the whole class, so any test that edits its inventory
     * must put the data back before it ends.
     */
    private static ServerStandIn _server;
    private static String _user;
    private static String _password;

    @BeforeClass
    public static void startServers() throws Exception {
        // The vCenter credentials are read once here; the adapter helper then pairs this user with
        // either this password or a wrong one.
        _server = ServerStandIn.start(ServerStandIn.defaultInventory());
        _user = _server.inventory().vcenter.user;
        _password = _server.inventory().vcenter.password;
        // The build runs in the adapter's folder, which holds SrmAdapter/conf/describe.xml.
        System.setProperty("ADAPTER_HOME", new File("").getAbsolutePath());
    }

    @AfterClass
    public static void stopServers() {
        _server.stop();
    }

    /**
     * Identifies the instance by the vchost identifier "localhost" with credentials username and
     * password. It passes the server's vCenter certificate as lowercase hex of its encoded bytes
     * under the key "vc", and the flag turns host name verification on or off.
     */
    private static VrAdapter adapter(String password, boolean enforceHostnameVerification) throws Exception {
        VrAdapter adapter = new VrAdapter("test", 1);
        AdapterDescribe describe = adapter.describe();
        ResourceKey key = new ResourceKey("test", describe.getAdapterInstanceKind(), describe.getAdapterKind());
        key.addIdentifier(new ResourceIdentifierConfig("vchost", "localhost", true));
        ResourceConfig instance = new ResourceConfig(key);
        instance.setCredential("username", _user);
        instance.setCredential("password", password);
        instance.setInterval(5);
        String certificate = HexFormat.of().formatHex(_server.vcenterCertificate().getEncoded());
        adapter.configure(new AdapterConfig(instance), Collections.singletonMap("vc",
                new CertificateConfig(certificate, enforceHostnameVerification)));
        return adapter;
    }

    private static ResourceConfig instance(VrAdapter adapter) {
        // The adapter writes state, status, status message and down-since onto this instance
        // config, so tests read their outcomes here rather than from return values.
        return adapter.getAdapterConfig().getAdapterInstResource();
    }

    /** Every metric of the last collection, as "kind/name: group|attribute" to its value. */
    private static Map<String, String> metrics(VrAdapter adapter) {
        // A string value wins over the numeric one; numbers go through String.valueOf, which is
        // why counts are expected as text like "2.0".
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<ResourceConfig, List<MetricData>> entry : adapter.getMetrics().entrySet()) {
            for (MetricData data : entry.getValue()) {
                result.put(entry.getKey().getResourceKey() + ": " + data.getMetricKey(),
                        data.getStringValue() != null ? data.getStringValue() : String.valueOf(data.getValue()));
            }
        }
        return result;
    }

    @Test
    public void describeReadsTheDescribeFile() {
        // Needs no configure call, only the ADAPTER_HOME property set in startServers so the
        // describe file can be found.
        AdapterDescribe describe = new VrAdapter().onDescribe();
        assertEquals("VrAdapter", describe.getAdapterKind());
        assertTrue(describe.getResourceKinds().containsAll(
                Arrays.asList("VRMS Site", "Virtual Machines", "Replications", "HBR Server")));
    }

    @Test
    public void testConnection() throws Exception {
        // On success the error message stays null; with the wrong password onTest returns false
        // and sets a fixed message instead of throwing.
        VrAdapter adapter = adapter(_password, false);
        TestParam good = new TestParam(adapter.getAdapterConfig());
        assertTrue(adapter.onTest(good));
        assertNull(good.getErrorMsg());

        VrAdapter wrong = adapter("wrong", false);
        TestParam bad = new TestParam(wrong.getAdapterConfig());
        assertFalse(wrong.onTest(bad));
        assertEquals("Failed to authenticate to HMS server.", bad.getErrorMsg());
    }

    @Test
    public void configureWithWrongPasswordFails() throws Exception {
        VrAdapter adapter = adapter("wrong", false);
        // A bad password does not throw here; it marks the instance failed and in error and
        // records when it went down.
        adapter.onConfigure(new ResourceStatus(), instance(adapter));
        assertEquals(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED, instance(adapter).getState());
        assertEquals(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR, instance(adapter).getStatus());
        assertTrue(instance(adapter).getStatusMessage().toString().contains("incorrect user name or password"));
        assertNotNull(instance(adapter).getDownSince());
    }

    @Test
    public void discoverGivesTheInstance() throws Exception {
        VrAdapter adapter = adapter(_password, false);
        // Discovery returns only the adapter instance with no resources, because sites and their
        // children come from collect.
        DiscoveryResult result = adapter.onDiscover(new DiscoveryParam(instance(adapter)));
        assertEquals(instance(adapter), result.getAdapterInstResource());
        assertTrue(result.getResources().isEmpty());
    }

    @Test
    public void connectionUrl() throws Exception {
        VrAdapter adapter = adapter(_password, false);
        assertEquals("https://localhost/sdk", adapter.getConnectionURL(adapter.getAdapterConfig()));
    }

    @Test
    public void collectReportsTheInventory() throws Exception {
        // Trust-store mode: the vCenter certificate enforces host name verification.
        VrAdapter adapter = adapter(_password, true);
        // First pass: only the site is new.
        adapter.collect();
        assertEquals(1, adapter.getNewResources().size());
        ResourceKey site = adapter.getNewResources().get(0).getResourceKey();
        assertEquals(SITE, site.toString());

        // Second pass: the site's 14 children are new, and relationships link the instance to the
        // site and the site to all 14.
        adapter.collect();
        assertEquals(14, adapter.getNewResources().size());
        Map<ResourceKey, List<ResourceKey>> relationships = new HashMap<>();
        adapter.getCollectResult().getDiscoveryResult().getRelationships()
                .forEach(r -> relationships.putAll(r.getRelationships()));
        assertEquals(Collections.singletonList(site), relationships.get(instance(adapter).getResourceKey()));
        assertEquals(14, relationships.get(site).size());

        // Third pass: metrics for 15 resources, the site plus its 14 children. A null state means
        // the instance was not marked failed.
        adapter.collect();
        assertNull(instance(adapter).getState());
        Map<String, String> metrics = metrics(adapter);
        assertEquals(15, adapter.getMetrics().size());
        // Two incoming, two outgoing and two same-vCenter replications.
        assertEquals("2.0", metrics.get(SITE + ": Metrics|Incoming"));
        assertEquals("2.0", metrics.get(SITE + ": Metrics|Outgoing"));
        assertEquals("2.0", metrics.get(SITE + ": Metrics|Replication within the same vCenter Server"));
        // 3 MiB and 2 MiB lie in the five-minute window, 10 MiB outside it.
        assertEquals("5.0", metrics.get(SITE + ": Metrics|Transferred bytes"));
        assertEquals("Yes", metrics.get(SITE + ": Metrics|Paired"));
        assertEquals("Datastore ds-1 is almost full;Network latency to Site B is high",
                metrics.get(SITE + ": Metrics|Issues Text"));
        assertEquals("OK", metrics.get(SITE + ": Metrics|Health Status"));
        // floorDiv by one day's milliseconds drops any partial day, so 10.5 days left gives 10 and
        // the metric reads "10.0"; it rounds toward negative infinity, so an expired certificate
        // gives a negative count.
        long daysLeft = Math.floorDiv(_server.vrCertificate().getNotAfter().getTime()
                - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
        assertEquals(String.valueOf((double) daysLeft), metrics.get(SITE + ": Metrics|expiryDays"));
        assertEquals("enabled (Keep 6 instances per day for the last 3 days)",
                metrics.get("Replications/db-01: Details|MPIT"));
        assertEquals("4.0", metrics.get("Virtual Machines/db-01: Details|Transferred bytes (MB)"));
        assertEquals("gold;primary", metrics.get("HBR Server/hbr-01.example.local: Details|User Tags"));
        // The trailing space is part of the value the adapter reports.
        assertEquals("Disconnected ", metrics.get("HBR Server/hbr-02.example.local: Details|Status"));
        // No state changes while every known resource still exists on the server.
        assertTrue(adapter.getStateChanges().isEmpty());

        List<Inventory.Replication> replications = _server.inventory().vr.replications;
        // Removing the replication at index 3 makes the next collect mark its VM and replication
        // NOTEXIST. The finally block puts it back at the same index even if collect throws, so
        // other tests keep the default inventory.
        Inventory.Replication removed = replications.remove(3);
        try {
            adapter.collect();
        } finally {
            replications.add(3, removed);
        }
        assertEquals(new HashSet<>(Arrays.asList("Virtual Machines/app-02 NOTEXIST", "Replications/app-02 NOTEXIST")),
                adapter.getStateChanges().entrySet().stream()
                        .map(e -> e.getKey().getResourceKey() + " " + e.getValue()).collect(Collectors.toSet()));
    }

    @Test
    public void healthCheck() throws Exception {
        // With the default health body and the server's own thumbprint, the service reports OK.
        VrHealthStatusService service = new VrHealthStatusService();
        assertEquals(ServiceStatus.OK,
                service.getVrHealthStatus(_server.healthUrl(), _server.vrThumbprint()).getVrStatus());

        Inventory.Health health = _server.inventory().vr.health;
        // A notConfigured message id maps to NOT_CONFIGURED and is passed through as the msgId;
        // the finally block restores a null msgId, which the first check showed means OK.
        health.body = new ObjectMapper().readTree("{\"msgId\": \"vr.health.notConfigured\", \"params\": []}");
        try {
            VrHealthStatus status = service.getVrHealthStatus(_server.healthUrl(), _server.vrThumbprint());
            assertEquals(ServiceStatus.NOT_CONFIGURED, status.getVrStatus());
            assertEquals("vr.health.notConfigured", status.getMsgId());
        } finally {
            health.body = new ObjectMapper().readTree("{\"msgId\": null, \"params\": []}");
        }

        // A thumbprint that is not the server's yields NOT_ACCESSIBLE instead of an exception.
        assertEquals(ServiceStatus.NOT_ACCESSIBLE,
                service.getVrHealthStatus(_server.healthUrl(), "00:11").getVrStatus());
    }

    @Test
    public void vlsiVerifierChecksSha256ThumbprintsOnSuccess() throws Exception {
        X509Certificate[] chain = { _server.vrCertificate() };
        // Expected SHA-256 thumbprint of the VR certificate, in the format the verifier is built
        // with.
        String sha256 = SslUtil.computeCertificateThumbprint(chain[0], "SHA-256");
        VlsiThumbprintVerifier verifier = new VlsiThumbprintVerifier(sha256);
        // verify accepts even the unrelated value "AA", so the real check happens in onSuccess,
        // which compares the chain's SHA-256 thumbprint and here returns without error.
        assertEquals(ThumbprintVerifier.Result.MATCH, verifier.verify("AA"));
        verifier.onSuccess(chain, "AA", ThumbprintVerifier.Result.MATCH, false, false);

        // Changes only the first byte pair; using "11" when it already starts with "00" makes sure
        // the result differs from the real thumbprint.
        String other = sha256.startsWith("00") ? "11" + sha256.substring(2) : "00" + sha256.substring(2);
        VlsiThumbprintVerifier mismatch = new VlsiThumbprintVerifier(other);
        // verify still returns MATCH for the mismatching verifier, so only onSuccess can reject
        // it, by throwing SSLException.
        assertEquals(ThumbprintVerifier.Result.MATCH, mismatch.verify(sha256));
        try {
            mismatch.onSuccess(chain, sha256, ThumbprintVerifier.Result.MATCH, false, false);
            fail("SHA-256 mismatch accepted");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void metricsUtilJoinsFaults() {
        // An empty list gives "None"; null entries become "None" in place, and entries are joined
        // with ";" in order. combineStrings also gives "None" for a null input.
        assertEquals("None", MetricsUtil.combineFaults(Collections.emptyList()));
        assertEquals("a;None;b", MetricsUtil.combineFaults(Arrays.asList(new Exception("a"), null, new Exception("b"))));
        assertEquals("None", MetricsUtil.combineStrings(null));
    }

    @Test
    public void pluginVersionComesFromTheShippedProperties() throws Exception {
        Properties shipped = new Properties();
        // Loads the properties from the test classpath; PluginVersion must report the same version
        // value.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin-version.properties")) {
            shipped.load(in);
        }
        assertEquals("8.3.1-SNAPSHOT", shipped.getProperty("version"));
        assertEquals(shipped.getProperty("version"), PluginVersion.getVersion());
    }

    @Test
    public void mpitGranularityBounds() {
        // The two ends of the valid range 1 to 1440 map to each other, and 0 and 1441, just
        // outside it, must throw IllegalArgumentException.
        assertEquals(1440, VrContextData.calcMpitGranularity(1));
        assertEquals(1, VrContextData.calcMpitGranularity(1440));
        for (int invalid : new int[] { 0, 1441 }) {
            try {
                VrContextData.calcMpitGranularity(invalid);
                fail("accepted " + invalid);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
