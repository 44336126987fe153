// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A client whose stubs send each call over HTTPS to the server at its URI, keeping the session
 * cookie that the server sets.
 */
public class HttpClientImpl implements Client {
   private static final String THUMBPRINT_ALGORITHM = "SHA-1";

   private final URI _uri;
   private final VmodlContext _context;
   private final HttpConfiguration _http;
   private final Executor _executor;
   private final SSLSocketFactory _socketFactory;
   private final HostnameVerifier _hostnameVerifier;
   private final Semaphore _connections;
   private volatile String _sessionCookie;
   private volatile boolean _shutdown;

   public HttpClientImpl(URI uri, VmodlContext context, HttpClientConfiguration config) {
      _uri = uri;
      _context = context;
      _http = config.getHttpConfiguration();
      _executor = config.getExecutor();
      HttpConfigurationCompilerImpl compiler = config.getHttpConfigurationCompiler() != null
            ? config.getHttpConfigurationCompiler() : new HttpConfigurationCompilerImpl();
      ThumbprintTrustManager trustManager = new ThumbprintTrustManager(
            compiler.loadTrustStore(_http), _http.getThumbprintVerifier(), THUMBPRINT_ALGORITHM);
      try {
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, new TrustManager[] { trustManager }, null);
         _socketFactory = ssl.getSocketFactory();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      _hostnameVerifier = trustManager.new HostnameVerifier();
      _connections = new Semaphore(_http.getMaxConnections());
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      if (_context.getVmodlTypeMap().getVmodlType(type) == null) {
         throw new IllegalArgumentException(type + " is not a type of this client's VMODL context.");
      }
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> invoke(proxy, ref, method, args == null ? new Object[0] : args)));
   }

   @Override
   public void shutdown() {
      _shutdown = true;
   }

   private Object invoke(Object proxy, ManagedObjectReference ref, Method method, Object[] args)
         throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
         case "equals":
            return proxy == args[0];
         case "hashCode":
            return ref.hashCode();
         default:
            return "Stub of " + ref;
         }
      }
      if (!Invocation.isAsync(method)) {
         return call(ref, method, args);
      }

      // Asynchronous: the call is made, then its future learns the outcome.
      @SuppressWarnings("unchecked")
      Future<Object> future = (Future<Object>) args[args.length - 1];
      Object[] callArgs = Arrays.copyOf(args, args.length - 1);
      Runnable task = () -> {
         Object result;
         try {
            result = call(ref, method, callArgs);
         } catch (Exception e) {
            future.setException(e);
            return;
         } catch (Throwable t) {
            future.setException(new RuntimeException(t));
            return;
         }
         future.set(result);
      };
      if (_executor != null) {
         _executor.execute(task);
      } else {
         task.run();
      }
      return null;
   }

   private Object call(ManagedObjectReference ref, Method method, Object[] args) throws Throwable {
      if (_shutdown) {
         throw new IllegalStateException("The client of " + _uri + " is shut down.");
      }
      String[] typeNames = Arrays.stream(method.getParameterTypes()).map(Class::getName)
            .toArray(String[]::new);
      Invocation.Result result;
      _connections.acquireUninterruptibly();
      try {
         HttpsURLConnection connection = (HttpsURLConnection) (_http.getProxyHost() == null
               ? _uri.toURL().openConnection()
               : _uri.toURL().openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                     new InetSocketAddress(_http.getProxyHost(), _http.getProxyPort()))));
         connection.setSSLSocketFactory(_socketFactory);
         connection.setHostnameVerifier(_hostnameVerifier);
         connection.setConnectTimeout(_http.getConnectTimeoutMs());
         connection.setReadTimeout(_http.getTimeoutMs());
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         if (_sessionCookie != null) {
            connection.setRequestProperty("Cookie", _sessionCookie);
         }
         // The body is a Java-serialized Invocation rather than the SOAP envelope that the VMOMI
         // library posts, so only a server that reads this stub's own format can answer it.
         try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
            out.writeObject(new Invocation(ref, method.getName(), typeNames, args));
         }
         // A SOAP endpoint reports a fault with status 500 and a fault body, but this stub expects
         // every fault inside the Result of a 200 answer and turns any other status into an
         // IOException.
         if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Server answered " + connection.getResponseCode() + " "
                  + connection.getResponseMessage());
         }
         String cookie = connection.getHeaderField("Set-Cookie");
         if (cookie != null && cookie.startsWith(Invocation.SESSION_COOKIE + "=")) {
            _sessionCookie = cookie.split(";", 2)[0];
         }
         try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            result = (Invocation.Result) in.readObject();
         }
      } catch (IOException e) {
         throw new UncheckedIOException("Call of " + method.getName() + " on " + _uri + " failed: "
               + e.getMessage(), e);
      } finally {
         _connections.release();
      }
      if (result.fault != null) {
         throw result.fault;
      }
      return result.value;
   }
}
