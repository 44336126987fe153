// An example of the monitoring host (not rebuilt here): it loads the adapter and calls it as the
// host would, printing what the adapter reports.
package stubs.host;

import com.integrien.alive.common.adapter3.AdapterBase;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Usage: HostExample vcHost user password certificateFile enforceHostnameVerification
 */
public class HostExample {
   private static final String ADAPTER_CLASS = System.getProperty("adapter.class",
         "com.vmware.vr.vrops.VrAdapter");
   private static final int CYCLES = 3;
   private static final int INTERVAL_MINUTES = 5;

   public static void main(String[] args) throws Exception {
      if (args.length != 5) {
         System.err.println("Usage: HostExample vcHost user password certificateFile "
               + "enforceHostnameVerification");
         System.exit(2);
      }
      AdapterBase adapter = (AdapterBase) Class.forName(ADAPTER_CLASS)
            .getConstructor(String.class, Integer.class).newInstance("example", 1);

      AdapterDescribe describe = adapter.describe();
      if (describe == null) {
         System.out.println("describe: no describe file");
         System.exit(1);
      }
      System.out.println("describe: adapter kind " + describe.getAdapterKind() + ", resource kinds "
            + describe.getResourceKinds());

      ResourceKey instanceKey = new ResourceKey("example", describe.getAdapterInstanceKind(),
            describe.getAdapterKind());
      instanceKey.addIdentifier(new ResourceIdentifierConfig("vchost", args[0], true));
      ResourceConfig instance = new ResourceConfig(instanceKey);
      instance.setCredential("username", args[1]);
      instance.setCredential("password", args[2]);
      instance.setInterval(INTERVAL_MINUTES);
      AdapterConfig config = new AdapterConfig(instance);
      String certificate = new String(Files.readAllBytes(Paths.get(args[3])),
            StandardCharsets.US_ASCII).trim();
      adapter.configure(config, Collections.singletonMap("vcenter",
            new CertificateConfig(certificate, Boolean.parseBoolean(args[4]))));

      TestParam test = new TestParam(config);
      System.out.println("test: " + adapter.onTest(test)
            + (test.getErrorMsg() == null ? "" : ", error: " + test.getErrorMsg()));

      adapter.onConfigure(new ResourceStatus(), instance);
      System.out.println("configure: " + state(instance));

      DiscoveryResult discovered = adapter.onDiscover(new DiscoveryParam(instance));
      System.out.println("discover: " + discovered.getAdapterInstResource().getResourceKey());

      // The three cycles run back to back. INTERVAL_MINUTES is only written into the instance's
      // settings and nothing here waits it out, whereas the real host spaces collections by the
      // configured interval.
      for (int cycle = 1; cycle <= CYCLES; cycle++) {
         adapter.collect();
         System.out.println("collect " + cycle + ":");
         for (ResourceConfig resource : adapter.getNewResources()) {
            System.out.println("  new resource " + resource.getResourceKey());
         }
         DiscoveryResult result = adapter.getCollectResult().getDiscoveryResult();
         if (result != null) {
            result.getRelationships().forEach(r -> r.getRelationships().forEach(
                  (parent, children) -> System.out.println("  relationship " + parent + " -> " + children)));
         }
         for (Map.Entry<ResourceConfig, List<MetricData>> entry : adapter.getMetrics().entrySet()) {
            for (MetricData data : entry.getValue()) {
               System.out.println("  " + entry.getKey().getResourceKey() + ": " + data.getMetricKey()
                     + " = " + (data.getStringValue() != null ? data.getStringValue() : data.getValue()));
            }
         }
         adapter.getStateChanges().forEach((resource, change) -> System.out.println(
               "  state change " + resource.getResourceKey() + " " + change));
         System.out.println("  instance " + state(instance));
      }
      // The adapter's VMODL loader keeps a worker thread, so the host ends the process.
      System.exit(0);
   }

   private static String state(ResourceConfig instance) {
      return "state " + instance.getState() + ", status " + instance.getStatus()
            + (instance.getStatusMessage() == null ? "" : " (" + instance.getStatusMessage() + ")")
            + (instance.getDownSince() == null ? "" : ", down");
   }
}
