// Stand-in for vCenter and the replication server: the VMOMI endpoint of one server.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.impl.Invocation;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Answers the calls that the VMOMI client stand-in sends: finds the managed object, checks the
 * session, calls the method and sends back its value or fault. Each endpoint has its own sessions.
 */
public class VmomiEndpoint implements HttpHandler {

   /**
    * A logged-in session: the cookie id that the client sends and the key that names it.
    */
   public static class Session {
      public final String id = UUID.randomUUID().toString();
      public final String key = UUID.randomUUID().toString();
      public final String user;

      Session(String user) {
         this.user = user;
      }
   }

   private static final ThreadLocal<Session[]> CALL = new ThreadLocal<>();

   private final Function<ManagedObjectReference, Object> _objects;
   private final Set<String> _openMethods;
   private final Map<String, Session> _sessions = new ConcurrentHashMap<>();

   /**
    * @param objects finds the object that a reference names, or null
    * @param openMethods the methods that need no session
    */
   public VmomiEndpoint(Function<ManagedObjectReference, Object> objects, String... openMethods) {
      _objects = objects;
      _openMethods = Set.of(openMethods);
   }

   /** The session of the call in progress, or null. */
   public Session currentSession() {
      return CALL.get()[0];
   }

   /** Logs the caller in: the answer to this call sets the new session's cookie. */
   public Session startSession(String user) {
      Session session = new Session(user);
      _sessions.put(session.id, session);
      CALL.get()[1] = session;
      return session;
   }

   /** Logs the caller out. */
   public void endSession() {
      _sessions.remove(currentSession().id);
   }

   public boolean hasSessionKey(String key) {
      return _sessions.values().stream().anyMatch(s -> s.key.equals(key));
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         exchange.sendResponseHeaders(405, -1);
         exchange.close();
         return;
      }
      Invocation invocation;
      try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
         invocation = (Invocation) in.readObject();
      } catch (ClassNotFoundException e) {
         exchange.sendResponseHeaders(400, -1);
         exchange.close();
         return;
      }
      CALL.set(new Session[] { session(exchange.getRequestHeaders().getFirst("Cookie")), null });
      Invocation.Result result;
      try {
         result = new Invocation.Result(call(invocation), null);
      } catch (InvocationTargetException e) {
         result = new Invocation.Result(null, e.getCause());
      } catch (Exception e) {
         result = new Invocation.Result(null, e);
      }
      Session started = CALL.get()[1];
      CALL.remove();
      if (started != null) {
         exchange.getResponseHeaders().add("Set-Cookie",
               Invocation.SESSION_COOKIE + "=" + started.id + "; Path=/");
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(body)) {
         out.writeObject(result);
      }
      // Faults go back inside the serialized Result with status 200, whereas a SOAP endpoint
      // reports a fault with HTTP status 500.
      exchange.sendResponseHeaders(200, body.size());
      try (OutputStream out = exchange.getResponseBody()) {
         body.writeTo(out);
      }
   }

   private Session session(String cookies) {
      if (cookies != null) {
         for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(Invocation.SESSION_COOKIE)) {
               return _sessions.get(pair[1]);
            }
         }
      }
      return null;
   }

   private Object call(Invocation invocation) throws Exception {
      ManagedObjectReference ref = invocation.ref;
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ref.getType());
      Object target = type == null ? null : _objects.apply(ref);
      if (target == null || !type.getTypeClass().isInstance(target)) {
         throw new IllegalArgumentException("The object " + ref + " does not exist.");
      }
      Method method = Arrays.stream(type.getTypeClass().getMethods())
            .filter(m -> m.getName().equals(invocation.method)
                  && Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName)
                        .toArray(), invocation.parameterTypes))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No method " + invocation.method));
      if (currentSession() == null && !_openMethods.contains(method.getName())) {
         // A real vCenter answers a call without a logged-in session with a NotAuthenticated
         // fault, not a SecurityException.
         throw new SecurityException("The session is not authenticated.");
      }
      if (!Invocation.isAsync(method)) {
         return method.invoke(target, invocation.args);
      }
      BlockingFuture<Object> future = new BlockingFuture<>();
      Object[] args = Arrays.copyOf(invocation.args, invocation.args.length + 1);
      args[invocation.args.length] = future;
      method.invoke(target, args);
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw new InvocationTargetException(e.getCause());
      }
   }
}
