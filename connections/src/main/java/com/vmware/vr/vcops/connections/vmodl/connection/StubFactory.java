package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vr.vcops.connections.vmodl.loader.VmodlContextInitializer;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;

/**
 * Creates server stubs.
 */
public abstract class StubFactory<S extends ManagedObject, D extends DataObject>
      implements AutoCloseable
{
   protected final URI _server;
   protected final Client _vmomiClient;
   protected final VmodlContextInitializer _vmodlInitializer;
   protected final ManagedObjectReference _siRef;
   protected volatile D _content;

   /**
    * Base class for entry point to inventory service, userDirectory, and other VC modules that expose
    * service instance
    *
    * @param server Server URI
    * @param verifier Thumbprint verifier
    * @param store Trust store
    * @param vmodlInitializer VMODL context loader
    * @param version binding version
    * @param siRef Object reference for the service instance.
    */
   public StubFactory(URI server, ThumbprintVerifier verifier, KeyStore store,
         VmodlContextInitializer vmodlInitializer, Class<? extends Annotation> version,
         ManagedObjectReference siRef)
   {
      // verifier and store are not checked. They go straight into the HTTP configuration.
      if (server == null) {
         throw new IllegalArgumentException("server");
      } else if (version == null) {
         throw new IllegalArgumentException("version");
      } else if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlContextInitializer");
      } else if (siRef == null) {
         throw new IllegalArgumentException("serviceInstance");
      }

      _server = server;
      _vmodlInitializer = vmodlInitializer;
      _siRef = siRef;

      // No proxy, executor, interceptor or retry callback is configured.
      HttpConfiguration httpConfig = ClientUtils.createHttpConfig(null, verifier, store);
      HttpClientConfiguration clientConfig = ClientUtils.createClientConfig(httpConfig, null, null,
            null);
      // Blocks until the shared VMODL context has loaded, and throws RuntimeException if loading
      // failed.
      _vmomiClient = ClientUtils.createVmomiClient(server, version, clientConfig, vmodlInitializer);
   }

   public <T extends ManagedObject> T createStub(ManagedObjectReference moRef)
   {
      // The stub class comes from the reference's type, looked up in this connection's type map.
      // An unregistered type throws RuntimeException.
      ManagedObjectType moType = ClientUtils.getType(moRef, getTypeMap());
      Class<T> moBackingClass = (Class<T>) moType.getTypeClass();
      return _vmomiClient.createStub(moBackingClass, moRef);
   }

   /**
    * Returns the stub to ServiceInstance at the server
    */
   public S getServiceInstance()
   {
      // Builds a fresh reference without a server GUID on each call, so the stub never shares
      // _siRef.
      ManagedObjectReference copyRef = ClientUtils.createMoRef(_siRef.getType(), _siRef.getValue(),
            null);
      return createStub(copyRef);
   }

   /**
    * If content is not cached, make a query to the server to retrieve the content (sessionManager, siteManager, etc)
    */
   public D getContent(boolean cached)
   {
      // _content is volatile, so every thread sees the latest fetch. Concurrent uncached callers
      // may each query the server, and the last result is kept.
      if (cached && _content != null) {
         return _content;
      }

      S serviceInstance = createStub(_siRef);
      _content = retrieveContent(serviceInstance);

      return _content;
   }

   /**
    * Returns the server URL
    */
   public URI getServerUrl()
   {
      return _server;
   }

   VmodlTypeMap getTypeMap()
   {
      return _vmodlInitializer.getVmodlContext().getVmodlTypeMap();
   }

   @Override
   public void close() throws Exception
   {
      // Every stub created by this factory uses this client.
      _vmomiClient.shutdown();
   }

   protected abstract D retrieveContent(S serviceInstance);
}
