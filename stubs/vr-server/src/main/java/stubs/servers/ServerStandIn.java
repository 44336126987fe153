// Stand-in for vCenter and the replication server (HMS and its appliance's health page), which
// command other machines and are not rebuilt: two HTTPS listeners on this machine that answer
// from an inventory.
package stubs.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: ServerStandIn certificateFile [inventory.json]. Starts vCenter on port 443 at /sdk and the
 * replication server on the inventory's port at /hms and /health, each with its own self-signed
 * certificate for localhost, and writes vCenter's certificate as hex DER to the file.
 */
public class ServerStandIn {
   private static final String HOST = "localhost";
   private static final int VCENTER_PORT = 443;
   private static final int CERTIFICATE_DAYS = 365;
   private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

   private final Inventory _inventory;
   private final VcenterService _vcenter;
   private final HmsService _hms;
   private final ExecutorService _executor = Executors.newCachedThreadPool();
   private HttpsServer _vcenterServer;
   private HttpsServer _vrServer;
   private X509Certificate _vcenterCertificate;
   private X509Certificate _vrCertificate;
   private String _vrThumbprint;

   private ServerStandIn(Inventory inventory) {
      _inventory = inventory;
      _vcenter = new VcenterService(this);
      _hms = new HmsService(this);
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 1) {
         System.err.println("Usage: ServerStandIn certificateFile [inventory.json]");
         System.exit(2);
      }
      Inventory inventory;
      if (args.length > 1) {
         try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            inventory = readInventory(in);
         }
      } else {
         inventory = defaultInventory();
      }
      ServerStandIn servers = start(inventory);
      Path certificateFile = Paths.get(args[0]);
      Files.write(certificateFile, HexFormat.of().withUpperCase()
            .formatHex(servers.vcenterCertificate().getEncoded()).getBytes(StandardCharsets.US_ASCII));
      System.out.println("vCenter: https://" + HOST + ":" + VCENTER_PORT + "/sdk, certificate in "
            + certificateFile.toAbsolutePath());
      System.out.println("HMS: " + servers.hmsUrl() + ", health: " + servers.healthUrl()
            + ", thumbprint " + servers.vrThumbprint());
   }

   public static Inventory readInventory(InputStream in) throws IOException {
      return new ObjectMapper().readValue(in, Inventory.class);
   }

   /** The example inventory that ships with the stand-in. */
   public static Inventory defaultInventory() throws IOException {
      try (InputStream in = ServerStandIn.class.getResourceAsStream("/inventory.json")) {
         return readInventory(in);
      }
   }

   /**
    * Starts both listeners with new certificates.
    */
   public static ServerStandIn start(Inventory inventory) throws IOException, GeneralSecurityException,
         InterruptedException {
      ServerStandIn servers = new ServerStandIn(inventory);
      Path dir = Files.createTempDirectory("server-stand-in");
      KeyStore vcenterKeys = createKeyStore(dir, "vcenter");
      KeyStore vrKeys = createKeyStore(dir, "vr");
      servers._vcenterCertificate = (X509Certificate) vcenterKeys.getCertificate("vcenter");
      servers._vrCertificate = (X509Certificate) vrKeys.getCertificate("vr");
      servers._vrThumbprint = SslUtil.computeCertificateThumbprint(servers._vrCertificate);

      servers._vcenterServer = servers.listen(VCENTER_PORT, vcenterKeys);
      servers._vcenterServer.createContext("/sdk", servers._vcenter.endpoint);
      servers._vrServer = servers.listen(inventory.vr.port, vrKeys);
      servers._vrServer.createContext("/hms", servers._hms.endpoint);
      servers._vrServer.createContext("/health", servers::health);
      servers._vcenterServer.start();
      servers._vrServer.start();
      return servers;
   }

   public void stop() {
      _vcenterServer.stop(0);
      _vrServer.stop(0);
      _executor.shutdownNow();
   }

   public Inventory inventory() {
      return _inventory;
   }

   public X509Certificate vcenterCertificate() {
      return _vcenterCertificate;
   }

   public X509Certificate vrCertificate() {
      return _vrCertificate;
   }

   public String vrThumbprint() {
      return _vrThumbprint;
   }

   public String hmsUrl() {
      return "https://" + HOST + ":" + _inventory.vr.port + "/hms";
   }

   public String healthUrl() {
      return "https://" + HOST + ":" + _inventory.vr.port + "/health";
   }

   VcenterService vcenter() {
      return _vcenter;
   }

   private HttpsServer listen(int port, KeyStore keys) throws IOException, GeneralSecurityException {
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keys, STORE_PASSWORD);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keyManagers.getKeyManagers(), null, null);
      // The listener binds to the loopback address, so unlike a real vCenter or replication server
      // it accepts connections only from this machine.
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.setExecutor(_executor);
      return server;
   }

   /** The appliance's health page: the inventory's status code and JSON body. */
   private void health(HttpExchange exchange) throws IOException {
      Inventory.Health health = _inventory.vr.health;
      byte[] body = health.body == null ? new byte[0]
            : new ObjectMapper().writeValueAsBytes(health.body);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(health.status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   /** A self-signed certificate for localhost, made with the JDK's keytool. */
   private static KeyStore createKeyStore(Path dir, String alias) throws IOException,
         GeneralSecurityException, InterruptedException {
      Path file = dir.resolve(alias + ".p12");
      String password = new String(STORE_PASSWORD);
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
            + File.separator + "keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
            "-keysize", "2048", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity",
            Integer.toString(CERTIFICATE_DAYS), "-keystore", file.toString(), "-storetype", "PKCS12",
            "-storepass", password, "-keypass", password).inheritIO().start();
      if (keytool.waitFor() != 0) {
         throw new IOException("keytool failed for " + alias);
      }
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(file)) {
         store.load(in, STORE_PASSWORD);
      }
      Files.delete(file);
      return store;
   }
}
