package com.vmware.vr.vcops.connections.vmodl.connection;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vr.vcops.connections.utils.ExceptionUtils;
import com.vmware.vr.vcops.connections.vmodl.loader.VmodlContextInitializer;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLException;

/**
 * Generic utilities for VMOMI clients.
 */
public class ClientUtils
{
   /**
    * Both limits are 20, so a single route may use the whole pool.
    */
   private static final int MAX_CONNECTIONS = 20;
   private static final int MAX_CONNECTIONS_PER_ROUTE = 20;

   /**
    * Simple verifier that only checks that thumbprint corresponds to the stored thumbprint and ignores all
    * other chain form the certificate
    */
   private static class ClientUtilsVerifier implements ThumbprintVerifier
   {
      private final String _thumbprint;

      ClientUtilsVerifier(String thumbprint)
      {
         if (thumbprint == null) {
            throw new IllegalArgumentException("thumbprint");
         }

         _thumbprint = thumbprint;
      }

      @Override
      public Result verify(String thumbprint) {
         return _thumbprint.equals(thumbprint) ? Result.MATCH : Result.MISMATCH;
      }

      @Override
      public void onSuccess(X509Certificate[] chain, String thumbprint,
            ThumbprintVerifier.Result verifyResult, boolean trustedChain, boolean verifiedAssertions)
         throws SSLException {
         // no-op
      }
   }

   /**
    * Returns the store captured at construction, whatever configuration is passed in.
    */
   private static class Compiler extends HttpConfigurationCompilerImpl
   {
      private final KeyStore _trustStore;

      Compiler(KeyStore trustStore) {
         _trustStore = trustStore;
      }

      @Override
      protected KeyStore loadTrustStore(HttpConfiguration config) {
         return _trustStore;
      }
   }

   public static HttpConfiguration createHttpConfig(URI proxy, ThumbprintVerifier verifier,
         KeyStore keyStore)
   {
      HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
      // With no proxy, no default proxy is set. URI.getPort() is -1 when the proxy URI has no
      // explicit port, and that value is passed on as is.
      if (proxy != null) {
         // Set proxy
         httpConfig.setDefaultProxy(proxy.getHost(), proxy.getPort(), proxy.getScheme());
      }

      // Accept only server certificates accepted by the verifier.
      httpConfig.setThumbprintVerifier(verifier);
      // The store may be null. It is passed on unchanged.
      httpConfig.setTrustStore(keyStore);
      /*
       * Define the number of allowed open HTTP connections.
       */
      httpConfig.setMaxConnections(MAX_CONNECTIONS);
      httpConfig.setDefaultMaxConnectionsPerRoute(MAX_CONNECTIONS_PER_ROUTE);

      // Both timeouts are in milliseconds and were fixed when ConnectionParams loaded. They are at
      // least 20000 and 30000.
      httpConfig.setConnectTimeoutMs(ConnectionParams.getConnectTimeout());
      httpConfig.setTimeoutMs(ConnectionParams.getSocketTimeout());

      return httpConfig;
   }

   /**
    * Client configuration to be used for creating the VMOMI client.
    */
   public static HttpClientConfiguration createClientConfig(HttpConfiguration httpConfig,
         Executor exe, InvocationInterceptor intercept, RequestRetryCallback callback)
   {
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setExecutor(exe);
      clientConfig.setHttpConfiguration(httpConfig);
      clientConfig.setInvocationInterceptor(intercept);
      clientConfig.setRequestRetryCallback(callback);
      // The compiler keeps the trust store held at this moment. A later setTrustStore on
      // httpConfig does not reach it.
      clientConfig.setHttpConfigurationCompiler(new Compiler(httpConfig.getTrustStore()));

      return clientConfig;
   }

   /**
    * Creates a new VMODL based client after the VMODL context has finished loading.
    *
    * @param server Server URI
    * @param vmodlVersion VMODL version class that files describing the VMOMI endpoints (e.g. VR-API)
    * @param clientConfig configuration
    * @param vmodlInitializer VMODL module loader for this connection
    * @return Configured VMOMI client.
    */
   public static Client createVmomiClient(URI server,
         Class<? extends Annotation> vmodlVersion, HttpClientConfiguration clientConfig,
         VmodlContextInitializer vmodlInitializer)
   {
      if (vmodlInitializer == null) {
         throw new IllegalArgumentException("vmodlInitializer");
      }

      // Blocks until the VMODL is loaded. A load failure or an interrupt surfaces as a
      // RuntimeException before any client is created.
      waitToComplete(vmodlInitializer);

      return Client.Factory.createClient(server, vmodlVersion, vmodlInitializer.getVmodlContext(),
            clientConfig);
   }

   public static ThumbprintVerifier createVerifier(String thumbprint)
   {
      return new ClientUtilsVerifier(thumbprint);
   }

   /**
    * Creates a VMOMI stub of type specific by the {@code type} property of {@code ref}.
    *
    * @param ref Object reference for the stub
    * @param client VMOMI client
    * @param typeMap vmodl type map that should be used to resolve the actual Java type of the stub
    * @return Stub
    */
   public static <T extends ManagedObject> T createStub(ManagedObjectReference ref, Client client,
         VmodlTypeMap typeMap)
   {
      Class<T> clazz = getClass(ref, typeMap);
      return client.createStub(clazz, ref);
   }

   public static <T extends ManagedObject> Class<T> getClass(ManagedObjectReference ref,
         VmodlTypeMap typeMap)
   {
      VmodlType vmodlType = getType(ref, typeMap);
      // Unchecked cast: the caller's T is not checked against the registered class.
      return (Class<T>) vmodlType.getTypeClass();
   }

   public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap)
   {
      // A null reference or type gives IllegalArgumentException. A type that is unknown or not a
      // managed object gives RuntimeException.
      if ((ref == null) || (ref.getType() == null)) {
         throw new IllegalArgumentException("ref");
      }

      VmodlType vmodlType = typeMap.getVmodlType(ref.getType());
      if (!(vmodlType instanceof ManagedObjectType)) {
         throw new RuntimeException("No class registered for " + ref);
      }

      return (ManagedObjectType) vmodlType;
   }

   /**
    * Creates an object reference out of a class object, object id and server.
    *
    * @param typeMap mapping between types and SOAP names.
    * @param moClass Class
    * @param serverGuid GUID of the server
    * @param id Object id
    * @return Object reference
    * @throws IllegalArgumentException if moClass is not registered in typeMap
    */
   public static ManagedObjectReference createMoRef(VmodlTypeMap typeMap,
         Class<? extends ManagedObject> moClass, String serverGuid, String id)
   {
      // serverGuid is not checked and may be null.
      if (moClass == null) {
         throw new IllegalArgumentException("moClass");
      }
      if (id == null) {
         throw new IllegalArgumentException("id");
      }

      VmodlType type = typeMap.getVmodlType(moClass);
      if (type == null) {
         throw new IllegalArgumentException("moClass");
      }

      // The three-argument overload takes the type first, then the id, then the GUID.
      return createMoRef(type.getWsdlName(), id, serverGuid);
   }

   /**
    * Clones an existing MoRef into a new MoRef.
    *
    * @param mor Object to clone
    * @param typeMap mapping between types and SOAP names.
    * @return a new moref object
    */
   public static ManagedObjectReference cloneMoRef(ManagedObjectReference mor, VmodlTypeMap typeMap)
   {
      if (mor == null) {
         throw new IllegalArgumentException("ref");
      }

      // The type name goes through the registered class and back to its WSDL name, so the copy
      // carries the name the type map registers.
      VmodlType type = typeMap.getVmodlType(mor.getType());
      if (!(type instanceof ManagedObjectType)) {
         throw new RuntimeException("No class registered for " + mor);
      }

      return createMoRef(typeMap, (Class<? extends ManagedObject>) type.getTypeClass(),
            mor.getServerGuid(), mor.getValue());
   }

   /**
    * Creates an object reference form a type name, object id, and serverGuid GUID.
    *
    * @param type type name.
    * @param objectId id of the object
    * @param serverGuid GUID of the server
    */
   public static ManagedObjectReference createMoRef(String type, String objectId,
         String serverGuid)
   {
      ManagedObjectReference moref = new ManagedObjectReference();
      moref.setType(type);
      moref.setValue(objectId);
      moref.setServerGuid(serverGuid);
      return moref;
   }

   /**
    * Returns the TypeName instance used by VMOMI for the specified type.
    *
    * @param wsdlType VMDOL type name in WSDL form (e.g. {@code vim.Folder})
    * @return {@code TypeName} supported by VMOMI
    */
   public static TypeName getTypeName(String wsdlType)
   {
      // Uses the global type map, not the context of any one connection.
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      return new TypeNameImpl(typeMap.getVmodlType(wsdlType));
   }

   /**
    * Waits for the {@code VmodlContextLoader} to complete loading the VMODL.
    *
    * @return VMODL context with the loaded vmodl.
    */
   public static VmodlContext waitToComplete(VmodlContextInitializer loader)
   {
      try {
         loader.waitToComplete();
         return loader.getVmodlContext();
      } catch (VmodlContextInitializer.VmodlContextInitException e) {
         throw ExceptionUtils.getRuntimeException(e);
      } catch (InterruptedException e) {
         // Restores the interrupt flag, which is cleared once InterruptedException is thrown, so
         // callers can still see it after it becomes unchecked.
         Thread.currentThread().interrupt();
         throw ExceptionUtils.getRuntimeException(e);
      }
   }
}
