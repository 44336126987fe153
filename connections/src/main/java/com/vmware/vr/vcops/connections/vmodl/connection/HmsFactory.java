/*
 * Connects to the HMS server through the stub factory base and returns stubs for the session and
 * site managers named in the service instance content. All instances share one VMODL context,
 * whose loading starts when the class is first initialized. The base constructor waits for that
 * loading to finish before it creates the client.
 */
package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.version.internal.version14;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vr.vcops.connections.vmodl.loader.VmodlContextInitializer;

import java.net.URI;
import java.security.KeyStore;

public class HmsFactory extends StubFactory<ServiceInstance, ServiceInstanceContent>
{
   static final VmodlContextInitializer VR_INIT = new VmodlContextInitializer(
         VmodlContext.createContext(new String[0], false), version14.class);

   static {
      VR_INIT.load();
   }

   /**
    * Common entry point for interaction with the HMS server.
    *
    * @param server Server URI
    * @param verifier Thumbprint verifier
    * @param store Trust store
    */
   public HmsFactory(URI server, ThumbprintVerifier verifier, KeyStore store)
   {
      super(server, verifier, store, VR_INIT, version14.class, ClientUtils.createMoRef(
            "HmsServiceInstance", "service-instance", null));
   }

   @Override
   protected ServiceInstanceContent retrieveContent(ServiceInstance serviceInstance)
   {
      // Each call asks the server for the content; nothing is cached at this level.
      return serviceInstance.getContent();
   }

   public SessionManager getSessionManager(ServiceInstance serviceInstance)
   {
      // Goes through retrieveContent rather than the cached getContent, so every call makes a
      // fresh content request before the stub is built.
      ServiceInstanceContent content = retrieveContent(serviceInstance);
      ManagedObjectReference sessionManagerMor = content.getSessionManager();
      // Fails with a RuntimeException if the reference type is not a managed object type in the
      // loaded type map.
      return createStub(sessionManagerMor);
   }

   public SiteManager getSiteManager(ServiceInstance serviceInstance)
   {
      ServiceInstanceContent content = retrieveContent(serviceInstance);
      ManagedObjectReference siteManagerMor = content.getSiteManager();
      return createStub(siteManagerMor);
   }
}
