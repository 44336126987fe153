// Stand-in for the replication server (HMS): its service instance, managers and objects.
package stubs.servers;

import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInstance;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.NetworkStats;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ReplicationTabularInfo;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.SortingSpec;
import com.vmware.vim.binding.hms.FilteringSpec;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HbrServerInfo;
import com.vmware.vim.binding.hms.remote.HbrServerStats;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.RemoteServerInfo;
import com.vmware.vim.binding.hms.remote.RemoteSite;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The replication server objects that the adapter calls, answering from the inventory.
 */
public class HmsService implements ServiceInstance, SessionManager, SiteManager, StatisticsManager,
      ReplicaManager, ReplicationManager {
   private static final String SERVICE_INSTANCE = "service-instance";
   private static final String[] MANAGERS = { "HmsSessionManager", "HmsSiteManager",
         "HmsStatisticsManager", "HmsReplicaManager", "HmsReplicationManager" };

   private final ServerStandIn _servers;
   final VmomiEndpoint endpoint;

   HmsService(ServerStandIn servers) {
      _servers = servers;
      endpoint = new VmomiEndpoint(this::find, "getContent", "loginByVcSessionId");
   }

   private Inventory.Vr vr() {
      return _servers.inventory().vr;
   }

   private Object find(ManagedObjectReference ref) {
      String id = ref.getValue();
      switch (ref.getType()) {
      case "HmsServiceInstance":
         return SERVICE_INSTANCE.equals(id) ? this : null;
      case "HmsSessionManager", "HmsSiteManager", "HmsStatisticsManager", "HmsReplicaManager",
            "HmsReplicationManager":
         return ref.getType().equals(id) ? this : null;
      case "HmsHmsServer":
         Inventory.Remote server = byId(vr().pairedServers, id, r -> r.id);
         return server == null ? null : (HmsServer) () -> info(server);
      case "HmsRemoteSite":
         Inventory.Remote site = byId(vr().sites, id, r -> r.id);
         return site == null ? null : (RemoteSite) () -> info(site);
      case "HmsHbrServer":
         Inventory.Hbr hbr = byId(vr().hbrServers, id, h -> h.id);
         return hbr == null ? null : new Hbr(hbr);
      case "HmsGroup":
         Inventory.Replication replication = byId(vr().replications, id, r -> r.id);
         return replication == null ? null : (Group) () -> extendedInfo(replication);
      default:
         return null;
      }
   }

   private static <T> T byId(List<T> items, String id, java.util.function.Function<T, String> idOf) {
      return items.stream().filter(i -> id.equals(idOf.apply(i))).findFirst().orElse(null);
   }

   private static ManagedObjectReference[] refs(String type, List<String> ids) {
      return ids.stream().map(id -> VcenterService.ref(type, id))
            .toArray(ManagedObjectReference[]::new);
   }

   private static RemoteServerInfo info(Inventory.Remote remote) {
      return new RemoteServerInfo(remote.uuid, remote.connected);
   }

   private static Calendar minutesAgo(double minutes) {
      Calendar time = Calendar.getInstance();
      time.setTimeInMillis(System.currentTimeMillis() - (long) (minutes * 60000));
      return time;
   }

   @Override
   public ServiceInstanceContent getContent() {
      Inventory.Vr vr = vr();
      ManagedObjectReference[] managers = new ManagedObjectReference[MANAGERS.length];
      for (int i = 0; i < MANAGERS.length; i++) {
         managers[i] = VcenterService.ref(MANAGERS[i], MANAGERS[i]);
      }
      return new ServiceInstanceContent(vr.siteUuid, vr.siteName, vr.vcSiteName, managers);
   }

   @Override
   public void loginByVcSessionId(String vcSessionKey, String userName, String locale) {
      if (!_servers.vcenter().endpoint.hasSessionKey(vcSessionKey)) {
         throw new SecurityException("The vCenter session is not valid.");
      }
      endpoint.startSession(userName);
   }

   @Override
   public void logout(Future<Void> future) {
      endpoint.endSession();
      future.set(null);
   }

   @Override
   public ManagedObjectReference[] getHmsServers() {
      return refs("HmsHmsServer", vr().pairedServers.stream().map(r -> r.id).collect(Collectors.toList()));
   }

   @Override
   public ManagedObjectReference[] getSites() {
      return refs("HmsRemoteSite", vr().sites.stream().map(r -> r.id).collect(Collectors.toList()));
   }

   @Override
   public ManagedObjectReference[] getHbrServers() {
      return refs("HmsHbrServer", vr().hbrServers.stream().map(h -> h.id).collect(Collectors.toList()));
   }

   @Override
   public Issue[] getIssues(ManagedObjectReference site) {
      return vr().issues.stream().filter(i -> i.site.equals(site.getServerGuid()))
            .map(i -> new Issue(new Exception(i.message))).toArray(Issue[]::new);
   }

   @Override
   public HistoricalData[] getTransferredBytes(Calendar from, Calendar to) {
      return samples(vr().transferredBytes, from, to);
   }

   @Override
   public HistoricalData[] getRpoViolationsCount(Calendar from, Calendar to) {
      return samples(vr().rpoViolations, from, to);
   }

   @Override
   public HistoricalData[] getTransferredBytesPerVm(ManagedObjectReference vm, Calendar from,
         Calendar to) {
      return samples(vr().transferredBytesPerVm.getOrDefault(vm.getValue(), List.of()), from, to);
   }

   /**
    * The samples whose time lies between from and to.
    */
   private static HistoricalData[] samples(List<Inventory.Sample> samples, Calendar from, Calendar to) {
      return samples.stream().filter(s -> {
         long time = minutesAgo(s.minutesAgo).getTimeInMillis();
         return time >= from.getTimeInMillis() && time <= to.getTimeInMillis();
      }).map(s -> new HistoricalData(s.value)).toArray(HistoricalData[]::new);
   }

   @Override
   public ReplicationTabularInfo.Page getIncomingReplications(int start, int count,
         SortingSpec[] sorting, FilteringSpec filter, ManagedObjectReference site) {
      return page(true, start, count);
   }

   @Override
   public ReplicationTabularInfo.Page getOutgoingReplications(int start, int count,
         SortingSpec[] sorting, FilteringSpec filter, ManagedObjectReference site) {
      return page(false, start, count);
   }

   /**
    * Both replication calls come here and drop their sorting, filter and site arguments, so rows
    * keep inventory order and cover every site, unlike the replication server, which sorts and
    * filters by them. Start and count are clamped rather than checked: with 3 matching rows, start
    * 1 and count 10 give rows 1 to 2, and start 5 gives an empty page.
    */
   private ReplicationTabularInfo.Page page(boolean incoming, int start, int count) {
      List<ReplicationTabularInfo> rows = vr().replications.stream()
            .filter(r -> r.incoming == incoming).map(HmsService::row).collect(Collectors.toList());
      int from = Math.min(Math.max(start, 0), rows.size());
      int to = Math.min(rows.size(), from + Math.max(count, 0));
      return new ReplicationTabularInfo.Page(rows.subList(from, to).toArray(new ReplicationTabularInfo[0]));
   }

   private static ReplicationTabularInfo row(Inventory.Replication r) {
      ReplicationTabularInfo info = new ReplicationTabularInfo(r.name,
            VcenterService.ref("HmsGroup", r.id),
            new ReplicationTabularInfo.Vm(r.vmName, VcenterService.ref("VirtualMachine", r.vm)),
            site(r.source), site(r.target), r.currentRpoViolation);
      info.status = r.status;
      info.testRecoveryState = r.testRecoveryState;
      info.hbrServerName = r.hbrServerName;
      info.peerHealthy = r.peerHealthy;
      return info;
   }

   private static ReplicationTabularInfo.Site site(Inventory.Site site) {
      return site.vc == null ? new ReplicationTabularInfo.Site()
            : new ReplicationTabularInfo.VcSite(VcenterService.ref("VirtualCenter", site.vc), site.name);
   }

   private static Group.ExtendedInfo extendedInfo(Inventory.Replication r) {
      Group.RetentionPolicy policy = r.tiers == null ? null : new Group.RetentionPolicy(
            r.tiers.stream().map(t -> new Group.RetentionPolicy.Tier(t.granularityMinutes, t.numSlots))
                  .toArray(Group.RetentionPolicy.Tier[]::new));
      Group.Settings settings = new Group.Settings(r.rpo, r.quiesce, r.compression, r.encryption,
            policy, r.autoReplicateNewDisks, r.dataSets);
      GroupInstance instance = r.lastTransfer == null ? null : new GroupInstance(
            minutesAgo(r.lastTransfer.minutesAgo), r.lastTransfer.bytes, r.lastTransfer.seconds);
      return new Group.ExtendedInfo(r.recoverySolution, settings, instance);
   }

   /**
    * An HBR server; the stats call fails for one that the inventory marks down.
    */
   private static class Hbr implements HbrServer {
      private final Inventory.Hbr _hbr;

      Hbr(Inventory.Hbr hbr) {
         _hbr = hbr;
      }

      @Override
      public HbrServerInfo getInfo() {
         return new HbrServerInfo(_hbr.name);
      }

      @Override
      public HbrServerStats getStats() {
         if (_hbr.down) {
            throw new IllegalStateException("HBR server " + _hbr.name + " is not reachable.");
         }
         return new HbrServerStats(traffic(_hbr.lwd), traffic(_hbr.nfc), _hbr.disks, _hbr.groups,
               _hbr.groupsAdded, _hbr.groupsRemoved);
      }

      private static NetworkStats traffic(Inventory.Traffic t) {
         return new NetworkStats(t.errors, t.inbound, t.outbound, t.inboundTp, t.outboundTp);
      }

      @Override
      public String[] getUserTags() {
         return _hbr.tags;
      }
   }
}
