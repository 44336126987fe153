// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The binding packages that one connection knows, with their types.
 */
public class VmodlContext {
   private final Set<String> _loadedPackages = new HashSet<>();
   private final VmodlTypeMap _typeMap = new VmodlTypeMap();

   /**
    * Creates a context and loads the given packages into it.
    */
   public static VmodlContext createContext(String[] packages, boolean loadDependencies) {
      VmodlContext context = new VmodlContext();
      context.loadVmodlPackages(packages, loadDependencies);
      return context;
   }

   /**
    * Registers the binding types of each package and its subpackages. The stand-in loads exactly
    * the named packages, so loadDependencies has no effect.
    *
    * @throws VmodlAlreadyLoadedException if a package is already loaded
    * @throws IllegalArgumentException if a package holds no binding types
    */
   public synchronized void loadVmodlPackages(String[] packages, boolean loadDependencies) {
      for (String pkg : packages) {
         if (_loadedPackages.contains(pkg)) {
            throw new VmodlAlreadyLoadedException("VMODL package '" + pkg + "' is already loaded.");
         }
         List<Class<?>> types = VmodlTypeMap.findTypes(pkg);
         if (types.isEmpty()) {
            throw new IllegalArgumentException("No VMODL types in package '" + pkg + "'.");
         }
         _typeMap.register(types);
         _loadedPackages.add(pkg);
      }
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return _typeMap;
   }
}
