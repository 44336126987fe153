/*
 * Checks which VMODL type packages VmodlContextInitializer adds for a given version annotation
 * class: an HMS version brings in vim, pbm and HMS types, a pbm version brings in vim as well, and
 * a vim version leaves HMS types out. Each test starts from a context created with no packages, so
 * every type found was added by the initializer.
 */
package com.vmware.vr.vcops.connections.vmodl.loader;

import com.vmware.vim.binding.hms.version.internal.version14;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VmodlContextInitializerTest
{
   private static VmodlTypeMap load(Class<? extends java.lang.annotation.Annotation> version)
         throws Exception
   {
      VmodlContextInitializer initializer = new VmodlContextInitializer(
            VmodlContext.createContext(new String[0], false), version);
      // Called before the map is read, so the checks see every package the initializer loads.
      initializer.waitToComplete();
      return initializer.getVmodlContext().getVmodlTypeMap();
   }

   @Test
   public void hmsVersionLoadsVimPbmAndHms() throws Exception
   {
      VmodlTypeMap types = load(version14.class);
      assertTrue(types.getVmodlType("HmsServiceInstance") instanceof ManagedObjectType);
      assertTrue(types.getVmodlType("HmsSiteManager") instanceof ManagedObjectType);
      assertTrue(types.getVmodlType("ServiceInstance") instanceof ManagedObjectType);
      // The pbm package is checked through its version class rather than through a type name.
      assertTrue(types.getVmodlType(com.vmware.vim.binding.pbm.version.version1.class) != null);
   }

   @Test
   public void pbmVersionThatNamesTheVimVersionLoadsBoth() throws Exception
   {
      VmodlTypeMap types = load(com.vmware.vim.binding.pbm.version.version1.class);
      assertTrue(types.getVmodlType(com.vmware.vim.binding.pbm.version.version1.class) != null);
      assertTrue(types.getVmodlType("ServiceInstance") instanceof ManagedObjectType);
   }

   @Test
   public void vimVersionLeavesHmsTypesUnresolved() throws Exception
   {
      VmodlTypeMap types = load(version10.class);
      assertTrue(types.getVmodlType("ExtensionManager") instanceof ManagedObjectType);
      // An unknown name gives null from the type map instead of throwing.
      assertNull(types.getVmodlType("HmsServiceInstance"));
   }
}
