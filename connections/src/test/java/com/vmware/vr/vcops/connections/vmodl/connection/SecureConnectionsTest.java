/*
 * Runs the vCenter and HMS client factories against a local server that is started once for the
 * class, and builds the expected values from that server's inventory and certificates. A VcFactory
 * trusts the server either through a ServerThumbprintVerifier holding the certificate's thumbprint
 * or through a trust store holding the certificate, and logging in is a separate step done by the
 * login helper. The HMS connection is found through vCenter: its URI and thumbprint come from the
 * HMS extension registered there, and it logs in with the key of the current vCenter session. The
 * last test covers the hex, trust store and PEM marker helpers of CertificateUtils.
 */
package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vr.vcops.connections.utils.CertificateUtils;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.servers.Inventory;
import stubs.servers.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * vCenter and HMS connections against the server stand-in, and the certificate rules they use.
 */
public class SecureConnectionsTest
{
   private static final URI VCENTER = URI.create("https://localhost/sdk");
   /**
    * Shared by every test in the class, so a test that changes its inventory has to undo the
    * change.
    */
   private static ServerStandIn _server;

   @BeforeClass
   public static void startServers() throws Exception
   {
      _server = ServerStandIn.start(ServerStandIn.defaultInventory());
   }

   @AfterClass
   public static void stopServers()
   {
      _server.stop();
   }

   /**
    * Returns the same factory it was given, so the call can wrap the constructor inside
    * try-with-resources and the caller still closes it.
    */
   private static VcFactory login(VcFactory vc)
   {
      Inventory.Vcenter inventory = _server.inventory().vcenter;
      vc.getSessionManager().login(inventory.user, inventory.password, null);
      return vc;
   }

   @Test
   public void pinnedThumbprintConnectsAndHmsLogsInWithTheVcenterSession() throws Exception
   {
      // Computed from the server's own certificate, so the pinned thumbprint matches.
      String thumbprint = SslUtil.computeCertificateThumbprint(_server.vcenterCertificate());
      try (VcFactory vc = login(new VcFactory(VCENTER, new ServerThumbprintVerifier(thumbprint), null))) {
         ServiceInstance si = vc.getServiceInstance();
         // The HMS URI and thumbprint are read from the extension registered on vCenter and must
         // equal what the server itself reports.
         assertEquals(_server.hmsUrl(), vc.getHmsExtensionUri(si).toString());
         assertEquals(_server.vrThumbprint(), vc.getHmsExtensionThumbprint(si));

         // HMS is trusted through the thumbprint obtained from vCenter, not through anything
         // fetched from HMS directly.
         try (HmsFactory hms = new HmsFactory(vc.getHmsExtensionUri(si),
               new ServerThumbprintVerifier(vc.getHmsExtensionThumbprint(si)), null)) {
            // Uses the key of the session opened by login, so this needs the vCenter login first
            // and runs while that factory is still open.
            hms.getSessionManager(hms.getServiceInstance()).loginByVcSessionId(
                  vc.getSessionManager().getCurrentSession().getKey(), "user", null);
            ServiceInstanceContent content = hms.getContent(false);
            assertEquals(_server.inventory().vr.siteName, content.getSiteName());
            // The default inventory holds exactly one issue for this site.
            assertEquals(1, hms.getSiteManager(hms.getServiceInstance()).getIssues(ClientUtils.createMoRef(
                  "HmsServiceInstance", "service-instance", "site-uuid-b")).length);
         }
      }
   }

   @Test
   public void mismatchedThumbprintIsRefusedAtTheHandshake()
   {
      // A thumbprint that is not the server's.
      try (VcFactory vc = new VcFactory(VCENTER, new ServerThumbprintVerifier("00:11:22"), null)) {
         vc.getContent(false);
         fail("connected to a server whose thumbprint does not match");
      } catch (Exception e) {
         // Client layers may wrap the handshake failure, so the cause chain is walked to any
         // depth. fail throws an AssertionError, which this catch of Exception does not take, so a
         // connection that succeeds still fails the test.
         Throwable cause = e;
         while (cause != null && !(cause instanceof SSLHandshakeException)) {
            cause = cause.getCause();
         }
         assertTrue(String.valueOf(e), cause != null);
      }
   }

   @Test
   public void trustStoreWithTheServerCertificateConnects() throws Exception
   {
      // Only the vCenter certificate goes in, and no verifier is passed, so this trust store alone
      // decides the handshake.
      KeyStore store = CertificateUtils.createTrustStore(Collections.singletonList(_server.vcenterCertificate()));
      try (VcFactory vc = login(new VcFactory(VCENTER, null, store))) {
         Extension[] extensions = vc.getExtensionManager(vc.getServiceInstance()).getExtensionList();
         // The default inventory registers two extensions; the second is the HMS one used below.
         assertEquals(2, extensions.length);
      }
   }

   @Test
   public void hmsUriIsTheLastEntryOfTheServerUrlList() throws Exception
   {
      String thumbprint = SslUtil.computeCertificateThumbprint(_server.vcenterCertificate());
      Inventory.Extension hms = _server.inventory().vcenter.extensions.get(1);
      // Puts an outdated entry ahead of the real URL, separated by "|"; the client has to take the
      // last entry.
      hms.url = "https://old.example.local/hms|" + _server.hmsUrl();
      try (VcFactory vc = login(new VcFactory(VCENTER, new ServerThumbprintVerifier(thumbprint), null))) {
         assertEquals(_server.hmsUrl(), vc.getHmsExtensionUri(vc.getServiceInstance()).toString());
      } finally {
         // Runs even when an assertion fails, so later tests on the shared server don't see the
         // two-entry list.
         hms.url = null;
      }
   }

   @Test
   public void certificateUtils() throws Exception
   {
      X509Certificate vcenter = _server.vcenterCertificate();
      // HexFormat.of() writes lower-case hex, so the upper-cased input below shows that parsing
      // ignores case.
      String hex = HexFormat.of().formatHex(vcenter.getEncoded());
      assertEquals(vcenter, CertificateUtils.getCertificate(hex.toUpperCase()));
      try {
         // Dropping one character leaves an odd length, which cannot form whole bytes.
         CertificateUtils.getCertificate(hex.substring(1));
         fail("odd-length hex accepted");
      } catch (IllegalArgumentException expected) {
      }

      KeyStore store = CertificateUtils.createTrustStore(Arrays.asList(vcenter, _server.vrCertificate()));
      assertEquals(2, store.size());

      String marked = CertificateUtils.appendCertificateMarkers("MIIB");
      assertEquals("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n", marked);
      // Text that already carries the markers comes back unchanged, so wrapping twice is harmless.
      assertEquals(marked, CertificateUtils.appendCertificateMarkers(marked));
   }
}
