// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.DataObject;

/**
 * Traffic counters of one protocol of an HBR server.
 */
public class NetworkStats extends DataObject {
   private final long _errors;
   private final long _inbound;
   private final long _outbound;
   private final Long _inboundTp;
   private final Long _outboundTp;

   public NetworkStats(long errors, long inbound, long outbound, Long inboundTp, Long outboundTp) {
      _errors = errors;
      _inbound = inbound;
      _outbound = outbound;
      _inboundTp = inboundTp;
      _outboundTp = outboundTp;
   }

   public long getErrors() {
      return _errors;
   }

   public long getInbound() {
      return _inbound;
   }

   public long getOutbound() {
      return _outbound;
   }

   public Long getInboundTp() {
      return _inboundTp;
   }

   public Long getOutboundTp() {
      return _outboundTp;
   }
}
