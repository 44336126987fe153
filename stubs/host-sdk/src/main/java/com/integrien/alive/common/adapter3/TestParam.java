// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

/**
 * What the host hands to a connection test, and the error message the test leaves.
 */
public class TestParam {
   private final AdapterConfig _adapterConfig;
   private String _errorMsg;

   public TestParam(AdapterConfig adapterConfig) {
      _adapterConfig = adapterConfig;
   }

   public AdapterConfig getAdapterConfig() {
      return _adapterConfig;
   }

   public void setErrorMsg(String errorMsg) {
      _errorMsg = errorMsg;
   }

   public String getErrorMsg() {
      return _errorMsg;
   }
}
