// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The identity of a replication site and references to its managers.
 */
public class ServiceInstanceContent extends DataObject {
   private final String _instanceUuid;
   private final String _siteName;
   private final String _vcSiteName;
   private final ManagedObjectReference[] _managers;

   /**
    * @param managers session, site, statistics, replica and replication manager, in this order
    */
   public ServiceInstanceContent(String instanceUuid, String siteName, String vcSiteName,
         ManagedObjectReference... managers) {
      _instanceUuid = instanceUuid;
      _siteName = siteName;
      _vcSiteName = vcSiteName;
      _managers = managers;
   }

   public String getInstanceUuid() {
      return _instanceUuid;
   }

   public String getSiteName() {
      return _siteName;
   }

   public String getVcSiteName() {
      return _vcSiteName;
   }

   public ManagedObjectReference getSessionManager() {
      return _managers[0];
   }

   public ManagedObjectReference getSiteManager() {
      return _managers[1];
   }

   public ManagedObjectReference getStatisticsManager() {
      return _managers[2];
   }

   public ManagedObjectReference getReplicaManager() {
      return _managers[3];
   }

   public ManagedObjectReference getReplicationManager() {
      return _managers[4];
   }
}
