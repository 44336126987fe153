// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.vmware.vcops.common.l10n;

/**
 * A message shown to the host's users.
 */
public class LocalizedMsg {
   private final String _text;

   public LocalizedMsg(String text) {
      _text = text;
   }

   @Override
   public String toString() {
      return _text;
   }
}
