// Stand-in for vCenter and the replication server: the inventory that the servers report.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server stand-in holds, read from JSON. The servers read it on every call, so a change
 * shows in the next answer. Times are given as minutes before now.
 */
public class Inventory {
   public Vcenter vcenter;
   public Vr vr;

   public static class Vcenter {
      public String user;
      public String password;
      public List<Extension> extensions = new ArrayList<>();
   }

   /**
    * A vCenter extension. An extension whose key starts with com.vmware.vcHms and that names no
    * URL points at the replication server.
    */
   public static class Extension {
      public String key;
      public String url;
   }

   public static class Vr {
      public int port;
      public String siteUuid;
      public String siteName;
      public String vcSiteName;
      public Health health;
      public List<Remote> pairedServers = new ArrayList<>();
      public List<Remote> sites = new ArrayList<>();
      public List<Issue> issues = new ArrayList<>();
      public List<Hbr> hbrServers = new ArrayList<>();
      public List<Sample> transferredBytes = new ArrayList<>();
      public List<Sample> rpoViolations = new ArrayList<>();
      public Map<String, List<Sample>> transferredBytesPerVm = new HashMap<>();
      public List<Replication> replications = new ArrayList<>();
   }

   public static class Health {
      public int status;
      public JsonNode body;
   }

   public static class Remote {
      public String id;
      public String uuid;
      public boolean connected;
   }

   public static class Issue {
      public String site;
      public String message;
   }

   public static class Hbr {
      public String id;
      public String name;
      public boolean down;
      public String[] tags;
      public Traffic lwd;
      public Traffic nfc;
      public int disks;
      public int groups;
      public int groupsAdded;
      public int groupsRemoved;
   }

   public static class Traffic {
      public long errors;
      public long inbound;
      public long outbound;
      public Long inboundTp;
      public Long outboundTp;
   }

   public static class Sample {
      public double minutesAgo;
      public long value;
   }

   public static class Replication {
      public String id;
      public boolean incoming;
      public String name;
      public String vm;
      public String vmName;
      public String status;
      public String testRecoveryState;
      public String hbrServerName;
      public boolean peerHealthy;
      public long currentRpoViolation;
      public Site source;
      public Site target;
      public String recoverySolution;
      public long rpo;
      public boolean quiesce;
      public boolean compression;
      public Boolean encryption;
      public List<Tier> tiers;
      public Boolean autoReplicateNewDisks;
      public Boolean dataSets;
      public Transfer lastTransfer;
   }

   /**
    * A source or target site; one with no vCenter is not a vCenter site.
    */
   public static class Site {
      public String vc;
      public String name;
   }

   public static class Tier {
      public int granularityMinutes;
      public int numSlots;
   }

   public static class Transfer {
      public double minutesAgo;
      public long bytes;
      public long seconds;
   }
}
