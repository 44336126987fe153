// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationCompilerImpl;

import java.util.concurrent.Executor;

/**
 * The settings of one client: its HTTP configuration, the executor of asynchronous calls and the
 * compiler that turns the HTTP configuration into a connection setup.
 */
public class HttpClientConfiguration {

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   private Executor _executor;
   private HttpConfiguration _httpConfiguration;
   private InvocationInterceptor _invocationInterceptor;
   private RequestRetryCallback _requestRetryCallback;
   private HttpConfigurationCompilerImpl _httpConfigurationCompiler;

   public void setExecutor(Executor executor) {
      _executor = executor;
   }

   public Executor getExecutor() {
      return _executor;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   public HttpConfiguration getHttpConfiguration() {
      return _httpConfiguration;
   }

   public void setInvocationInterceptor(InvocationInterceptor invocationInterceptor) {
      _invocationInterceptor = invocationInterceptor;
   }

   public void setRequestRetryCallback(RequestRetryCallback requestRetryCallback) {
      _requestRetryCallback = requestRetryCallback;
   }

   public void setHttpConfigurationCompiler(HttpConfigurationCompilerImpl compiler) {
      _httpConfigurationCompiler = compiler;
   }

   public HttpConfigurationCompilerImpl getHttpConfigurationCompiler() {
      return _httpConfigurationCompiler;
   }
}
