// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3.config;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's record of a resource: its key, the id the host gave it, its credentials, its
 * collection interval in minutes, and the state and status reported for it.
 */
public class ResourceConfig {
   private final ResourceKey _resourceKey;
   private final Map<String, String> _credentials = new HashMap<>();
   private Integer _resourceId;
   private Integer _interval;
   private CommonConstants.ResourceStateEnum _state;
   private CommonConstants.ResourceStatusEnum _status;
   private LocalizedMsg _statusMessage;
   private Long _downSince;

   public ResourceConfig(ResourceKey resourceKey) {
      _resourceKey = resourceKey;
   }

   public ResourceKey getResourceKey() {
      return _resourceKey;
   }

   public String getResourceName() {
      return _resourceKey.getResourceName();
   }

   public Integer getResourceId() {
      return _resourceId;
   }

   public void setResourceId(Integer resourceId) {
      _resourceId = resourceId;
   }

   public Integer getInterval() {
      return _interval;
   }

   public void setInterval(Integer interval) {
      _interval = interval;
   }

   public String getCredential(String key) {
      return _credentials.get(key);
   }

   public void setCredential(String key, String value) {
      _credentials.put(key, value);
   }

   public CommonConstants.ResourceStateEnum getState() {
      return _state;
   }

   public void setState(CommonConstants.ResourceStateEnum state) {
      _state = state;
   }

   public CommonConstants.ResourceStatusEnum getStatus() {
      return _status;
   }

   public LocalizedMsg getStatusMessage() {
      return _statusMessage;
   }

   public void setStatus(CommonConstants.ResourceStatusEnum status, LocalizedMsg message) {
      _status = status;
      _statusMessage = message;
   }

   public Long getDownSince() {
      return _downSince;
   }

   public void setDownSince(Long downSince) {
      _downSince = downSince;
   }
}
