/*
 * Checks small rules of the connection helpers: timeouts from system properties that may only
 * raise the built-in values, array-aware equality and hashing in HashUtils, how ExceptionUtils
 * turns a throwable into a RuntimeException, and building, cloning and resolving managed object
 * references against a VMODL type map. The static block sets both properties before any test
 * touches ConnectionParams.
 */
package com.vmware.vr.vcops.connections.utils;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vr.vcops.connections.vmodl.connection.ClientUtils;
import com.vmware.vr.vcops.connections.vmodl.connection.ConnectionParams;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConnectionRulesTest
{
   static {
      // Read once when ConnectionParams loads; each test class runs in its own JVM.
      System.setProperty("vrPluginSocketConnectTimeout", "5000");
      System.setProperty("vrPluginSocketReadTimeout", "60000");
   }

   @Test
   public void timeoutsCanOnlyBeRaised()
   {
      // The property asked for 5000, yet 20000 is expected, so a value below the default is
      // ignored and the default stays.
      assertEquals(20000, ConnectionParams.getConnectTimeout());
      // Here the 60000 from the property is expected back, the case where the property is taken.
      assertEquals(60000, ConnectionParams.getSocketTimeout());
   }

   @Test
   public void arraysAreComparedAndHashedByContent()
   {
      // A primitive array equals a boxed one when the elements match one by one.
      assertTrue(HashUtils.areEqual(new int[] { 1, 2 }, new Integer[] { 1, 2 }));
      assertFalse(HashUtils.areEqual(new int[] { 1, 2 }, new int[] { 2, 1 }));
      // An array never equals a lone value, even one holding the same number.
      assertFalse(HashUtils.areEqual(new int[] { 1 }, (Object) 1));
      assertEquals(HashUtils.getHashCode("a", new int[] { 1, 2 }), HashUtils.getHashCode("a", new int[] { 1, 2 }));
      // The hash of (2, 3) is pinned to a fixed number, so changing how HashUtils combines values
      // fails here even while equality still holds.
      assertEquals(1026, HashUtils.getHashCode(2, 3));
   }

   @Test
   public void runtimeExceptionsAreKeptAndCheckedOnesWrapped()
   {
      IllegalStateException runtime = new IllegalStateException();
      assertSame(runtime, ExceptionUtils.getRuntimeException(runtime));
      IOException checked = new IOException("io");
      RuntimeException wrapped = ExceptionUtils.getRuntimeException(checked);
      assertSame(checked, wrapped.getCause());
      // The first frame must name this test class, so ExceptionUtils' own frames may not head the
      // wrapper's stack trace.
      assertEquals(ConnectionRulesTest.class.getName(), wrapped.getStackTrace()[0].getClassName());
   }

   @Test
   public void moRefsAreCreatedAndClonedThroughTheTypeMap()
   {
      // Only the vim binding package is loaded, which is why HMS types are missing from this map
      // below.
      VmodlTypeMap types = VmodlContext.createContext(new String[] { "com.vmware.vim.binding.vim" }, false)
            .getVmodlTypeMap();
      // The type name comes from the map entry for the class; in this four-argument form the
      // server GUID precedes the value.
      ManagedObjectReference ref = ClientUtils.createMoRef(types, ExtensionManager.class, "guid", "em");
      assertEquals("ExtensionManager", ref.getType());
      assertEquals("em", ref.getValue());
      assertEquals("guid", ref.getServerGuid());

      // A separate object that still compares equal.
      ManagedObjectReference clone = ClientUtils.cloneMoRef(ref, types);
      assertNotSame(ref, clone);
      assertEquals(ref, clone);

      try {
         // HmsSiteManager is not in this vim-only map, so resolving it must throw.
         ClientUtils.getType(ClientUtils.createMoRef("HmsSiteManager", "sm", null), types);
         fail("unregistered type accepted");
      } catch (RuntimeException expected) {
      }
      try {
         ClientUtils.createMoRef(types, com.vmware.vim.binding.hms.remote.SiteManager.class, null, "sm");
         fail("unregistered class accepted");
      } catch (IllegalArgumentException expected) {
      }
   }
}
