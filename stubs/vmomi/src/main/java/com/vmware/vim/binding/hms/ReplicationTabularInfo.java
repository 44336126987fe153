// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * One row of a replication listing.
 */
public class ReplicationTabularInfo extends DataObject {

   /**
    * One page of a listing.
    */
   public static class Page extends DataObject {
      private final ReplicationTabularInfo[] _info;

      public Page(ReplicationTabularInfo[] info) {
         _info = info;
      }

      public ReplicationTabularInfo[] getInfo() {
         return _info;
      }
   }

   /**
    * The replicated virtual machine.
    */
   public static class Vm extends DataObject {
      private final String _name;
      private final ManagedObjectReference _vm;

      public Vm(String name, ManagedObjectReference vm) {
         _name = name;
         _vm = vm;
      }

      public String getName() {
         return _name;
      }

      public ManagedObjectReference getVm() {
         return _vm;
      }
   }

   /**
    * A source or target site that is not a vCenter site.
    */
   public static class Site extends DataObject {
   }

   /**
    * A site of a vCenter: the vCenter's reference and the site's name.
    */
   public static class VcSite extends Site {
      private final ManagedObjectReference _vc;
      private final String _siteName;

      public VcSite(ManagedObjectReference vc, String siteName) {
         _vc = vc;
         _siteName = siteName;
      }

      public ManagedObjectReference getVc() {
         return _vc;
      }

      public String getSiteName() {
         return _siteName;
      }
   }

   /**
    * Only these four properties are public fields that can be changed after construction, and
    * testRecoveryState and peerHealthy have no getter here. The VMOMI bindings instead give each
    * property a getter and a setter.
    */
   public String status;
   public String testRecoveryState;
   public String hbrServerName;
   public boolean peerHealthy;
   private final String _name;
   private final long _currentRpoViolation;
   private final ManagedObjectReference _replication;
   private final Vm _vm;
   private final Site _sourceSite;
   private final Site _targetSite;

   public ReplicationTabularInfo(String name, ManagedObjectReference replication, Vm vm,
         Site sourceSite, Site targetSite, long currentRpoViolation) {
      _name = name;
      _replication = replication;
      _vm = vm;
      _sourceSite = sourceSite;
      _targetSite = targetSite;
      _currentRpoViolation = currentRpoViolation;
   }

   public String getName() {
      return _name;
   }

   public String getStatus() {
      return status;
   }

   public String getHbrServerName() {
      return hbrServerName;
   }

   public long getCurrentRpoViolation() {
      return _currentRpoViolation;
   }

   public ManagedObjectReference getReplication() {
      return _replication;
   }

   public Vm getVm() {
      return _vm;
   }

   public Site getSourceSite() {
      return _sourceSite;
   }

   public Site getTargetSite() {
      return _targetSite;
   }
}
