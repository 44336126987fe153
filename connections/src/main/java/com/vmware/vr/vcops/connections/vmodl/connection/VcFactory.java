package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vr.vcops.connections.utils.ExceptionUtils;
import com.vmware.vr.vcops.connections.vmodl.loader.VmodlContextInitializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

/**
 * A {@link StubFactory} implementation for the VirtualCenter Web
 * Services API.
 */
public class VcFactory extends StubFactory<ServiceInstance, ServiceInstanceContent> {

   /** Initializes the VC model in the underlying VMODL context. */
   static final VmodlContextInitializer VC_INIT
           = new VmodlContextInitializer(VmodlContext.createContext(new String[] {}, false), version10.class);

   static {
      // This only starts loading the packages on a background thread and returns at once. Code
      // that needs the model types must call VC_INIT.waitToComplete() first.
      VC_INIT.load();
   }

   private static final String HMS_EXTENSION_PREFIX = "com.vmware.vcHms";

   /**
    * String.split takes a regex, so the bar is escaped. An unescaped "|" matches the empty string
    * and would split the URL list into single characters.
    */
   private static final String HMS_URI_SEPARATOR = "\\|";

   /**
    * Constructs a stub factory.
    *
    * @param serverUri Server URI of the VI server.
    * @param thumbprintVerifier Thumbprint verifier to use for SSL server authentication.
    * @param keys Client keys.
    */
   public VcFactory(final URI serverUri, final ThumbprintVerifier thumbprintVerifier, final KeyStore keys) {
      super(serverUri, thumbprintVerifier, keys, VC_INIT, version10.class, ClientUtils.createMoRef(
              "ServiceInstance", "ServiceInstance", null));
   }

   @Override
   protected ServiceInstanceContent retrieveContent(final ServiceInstance stub) {
      return stub.retrieveContent();
   }

   public SessionManager getSessionManager() {
      return createStub(getContent(true).sessionManager);
   }

   private Extension findHmsExtension(final ServiceInstance vcService) {
      final ExtensionManager em = getExtensionManager(vcService);
      for (final Extension extension : em.getExtensionList()) {
         // The first extension whose key has this prefix wins, in the order the extension manager
         // lists them.
         if (extension.key.startsWith(HMS_EXTENSION_PREFIX)) {
            return extension;
         }
      }

      return null;
   }

   public ExtensionManager getExtensionManager(final ServiceInstance vcService) {
      // Content is fetched from the given stub on every call.
      return createStub(retrieveContent(vcService).getExtensionManager());
   }

   /**
    * Returns the URI of the HMS extension server, taken from the last entry of the
    * '|'-separated server URL list, or null if no HMS extension is registered.
    */
   public URI getHmsExtensionUri(final ServiceInstance vcService) {
      if (findHmsExtension(vcService) == null) {
         return null;
      }

      // Only the first server entry is read. An extension with an empty server array throws
      // ArrayIndexOutOfBoundsException here.
      final String serverUrls = findHmsExtension(vcService).getServer()[0].url;
      final String[] split = serverUrls.split(HMS_URI_SEPARATOR);
      // The last element is taken, so "a|b|c" gives "c". A list with no bar gives the whole
      // string.
      final String hmsUrlInternal = split[split.length - 1];

      return uriFromString(hmsUrlInternal);
   }

   /**
    * Returns the server thumbprint of the HMS extension, or null if no HMS extension is registered.
    */
   public String getHmsExtensionThumbprint(final ServiceInstance vcService) {
      if (findHmsExtension(vcService) == null) {
         return null;
      }
      return findHmsExtension(vcService).getServer()[0].serverThumbprint;
   }

   /**
    * Parses the given string into a URI, rethrowing syntax errors as runtime exceptions.
    */
   public static URI uriFromString(final String uri) {
      try {
         return new URI(uri);
      } catch (final URISyntaxException e) {
         // The checked URISyntaxException is wrapped so callers need no throws clause.
         throw ExceptionUtils.getRuntimeException(e);
      }
   }

}
