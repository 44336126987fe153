// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.net.URI;

/**
 * A connection to one VMOMI server. Its stubs send every call to that server.
 */
public interface Client {

   public static class Factory {
      /**
       * The stand-in speaks one wire format for every VMODL version.
       */
      public static Client createClient(URI uri, Class<? extends Annotation> version,
            VmodlContext context, HttpClientConfiguration config) {
         return new HttpClientImpl(uri, context, config);
      }
   }

   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   void shutdown();
}
