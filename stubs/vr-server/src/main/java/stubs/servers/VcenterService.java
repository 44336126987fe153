// Stand-in for vCenter: its service instance, session manager and extension manager.
package stubs.servers;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Objects;

/**
 * The vCenter objects that the adapter calls, answering from the inventory.
 */
public class VcenterService implements ServiceInstance, SessionManager, ExtensionManager {
   private static final String HMS_EXTENSION_PREFIX = "com.vmware.vcHms";

   private final ServerStandIn _servers;
   final VmomiEndpoint endpoint;

   VcenterService(ServerStandIn servers) {
      _servers = servers;
      endpoint = new VmomiEndpoint(this::find, "retrieveContent", "login");
   }

   private Object find(ManagedObjectReference ref) {
      switch (ref.getType()) {
      case "ServiceInstance":
      case "SessionManager":
      case "ExtensionManager":
         return ref.getValue().equals(ref.getType()) ? this : null;
      default:
         return null;
      }
   }

   static ManagedObjectReference ref(String type, String value) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      return ref;
   }

   @Override
   public ServiceInstanceContent retrieveContent() {
      // Only the session and extension managers are filled in, whereas a real vCenter's service
      // content also names the root folder, property collector and many other managers.
      return new ServiceInstanceContent(ref("SessionManager", "SessionManager"),
            ref("ExtensionManager", "ExtensionManager"));
   }

   @Override
   public UserSession login(String userName, String password, String locale) {
      Inventory.Vcenter vcenter = _servers.inventory().vcenter;
      if (!Objects.equals(userName, vcenter.user) || !Objects.equals(password, vcenter.password)) {
         // A real vCenter reports bad credentials with an InvalidLogin fault rather than a
         // SecurityException.
         throw new SecurityException(
               "Cannot complete login due to an incorrect user name or password.");
      }
      return new UserSession(endpoint.startSession(userName).key);
   }

   @Override
   public UserSession getCurrentSession() {
      return new UserSession(endpoint.currentSession().key);
   }

   @Override
   public void logout(Future<Void> future) {
      endpoint.endSession();
      future.set(null);
   }

   @Override
   public Extension[] getExtensionList() {
      return _servers.inventory().vcenter.extensions.stream().map(e -> {
         boolean hms = e.key.startsWith(HMS_EXTENSION_PREFIX);
         String url = e.url != null ? e.url : (hms ? _servers.hmsUrl() : null);
         Extension.ServerInfo server = new Extension.ServerInfo(url,
               hms ? _servers.vrThumbprint() : null);
         return new Extension(e.key, new Extension.ServerInfo[] { server },
               new Extension.HealthInfo(hms ? _servers.healthUrl() : null));
      }).toArray(Extension[]::new);
   }
}
