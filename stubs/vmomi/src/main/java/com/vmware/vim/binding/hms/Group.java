// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * A replication, as a managed object of the replication server.
 */
public interface Group extends ManagedObject {

   /**
    * The settings and last transfer of a replication.
    */
   class ExtendedInfo extends DataObject {
      /**
       * Every property here is final and set only by the constructor. The VMOMI bindings' data
       * objects also have setters. The same holds for Settings, RetentionPolicy and Tier below.
       */
      private final String _recoverySolution;
      private final Settings _settings;
      private final GroupInstance _instance;

      public ExtendedInfo(String recoverySolution, Settings settings, GroupInstance instance) {
         _recoverySolution = recoverySolution;
         _settings = settings;
         _instance = instance;
      }

      public String getRecoverySolution() {
         return _recoverySolution;
      }

      public Settings getSettings() {
         return _settings;
      }

      public GroupInstance getInstance() {
         return _instance;
      }
   }

   /**
    * The settings of a replication.
    */
   class Settings extends DataObject {
      private final long _rpo;
      private final boolean _quiesceGuestEnabled;
      private final boolean _networkCompressionEnabled;
      private final Boolean _lwdEncryptionEnabled;
      private final RetentionPolicy _retentionPolicy;
      private final Boolean _autoReplicateNewDisks;
      private final Boolean _dataSetsReplicationEnabled;

      public Settings(long rpo, boolean quiesceGuestEnabled, boolean networkCompressionEnabled,
            Boolean lwdEncryptionEnabled, RetentionPolicy retentionPolicy,
            Boolean autoReplicateNewDisks, Boolean dataSetsReplicationEnabled) {
         _rpo = rpo;
         _quiesceGuestEnabled = quiesceGuestEnabled;
         _networkCompressionEnabled = networkCompressionEnabled;
         _lwdEncryptionEnabled = lwdEncryptionEnabled;
         _retentionPolicy = retentionPolicy;
         _autoReplicateNewDisks = autoReplicateNewDisks;
         _dataSetsReplicationEnabled = dataSetsReplicationEnabled;
      }

      public long getRpo() {
         return _rpo;
      }

      public boolean isQuiesceGuestEnabled() {
         return _quiesceGuestEnabled;
      }

      public boolean isNetworkCompressionEnabled() {
         return _networkCompressionEnabled;
      }

      public Boolean getLwdEncryptionEnabled() {
         return _lwdEncryptionEnabled;
      }

      public RetentionPolicy getRetentionPolicy() {
         return _retentionPolicy;
      }

      public Boolean getAutoReplicateNewDisks() {
         return _autoReplicateNewDisks;
      }

      public Boolean getDataSetsReplicationEnabled() {
         return _dataSetsReplicationEnabled;
      }
   }

   /**
    * How many point-in-time instances a replication keeps.
    */
   class RetentionPolicy extends DataObject {

      /**
       * One tier: instances every so many minutes, in so many slots.
       */
      public static class Tier extends DataObject {
         private final int _granularityMinutes;
         private final int _numSlots;

         public Tier(int granularityMinutes, int numSlots) {
            _granularityMinutes = granularityMinutes;
            _numSlots = numSlots;
         }

         public int getGranularityMinutes() {
            return _granularityMinutes;
         }

         public int getNumSlots() {
            return _numSlots;
         }
      }

      private final Tier[] _tiers;

      public RetentionPolicy(Tier[] tiers) {
         _tiers = tiers;
      }

      public Tier[] getTiers() {
         return _tiers;
      }
   }

   ExtendedInfo getExtendedInfo();
}
