// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Maps WSDL names and binding classes to the registered types of the packages loaded so far.
 */
public class VmodlTypeMap {
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding";
   private static final String HMS_PACKAGE = BINDING_PACKAGE + ".hms";
   private static final String HMS_PREFIX = "Hms";

   /**
    * The type map of every binding package.
    */
   public static class Factory {
      private static volatile VmodlTypeMap _all;

      public static VmodlTypeMap getTypeMap() {
         if (_all == null) {
            VmodlTypeMap all = new VmodlTypeMap();
            all.register(findTypes(BINDING_PACKAGE));
            _all = all;
         }
         return _all;
      }
   }

   private final Map<String, VmodlType> _byName = new ConcurrentHashMap<>();
   private final Map<Class<?>, VmodlType> _byClass = new ConcurrentHashMap<>();

   public VmodlType getVmodlType(String wsdlName) {
      return wsdlName == null ? null : _byName.get(wsdlName);
   }

   public VmodlType getVmodlType(Class<?> typeClass) {
      return typeClass == null ? null : _byClass.get(typeClass);
   }

   void register(List<Class<?>> types) {
      for (Class<?> type : types) {
         VmodlType vmodlType = ManagedObject.class.isAssignableFrom(type)
               ? new ManagedObjectType(type, wsdlName(type)) : new VmodlType(type, wsdlName(type));
         _byName.put(vmodlType.getWsdlName(), vmodlType);
         _byClass.put(type, vmodlType);
      }
   }

   /**
    * vim types go by their simple name, hms types by "Hms" and their simple name. A nested type
    * carries the names of its enclosing types.
    */
   private static String wsdlName(Class<?> type) {
      String pkg = type.getPackage().getName();
      String name = type.getName().substring(pkg.length() + 1).replace("$", "");
      return (pkg.equals(HMS_PACKAGE) || pkg.startsWith(HMS_PACKAGE + ".")) ? HMS_PREFIX + name : name;
   }

   /**
    * Finds the binding types of a package and its subpackages on the class path: managed object
    * interfaces, data object classes and version annotations.
    */
   static List<Class<?>> findTypes(String pkg) {
      String path = pkg.replace('.', '/');
      ClassLoader loader = VmodlTypeMap.class.getClassLoader();
      TreeSet<String> classNames = new TreeSet<>();
      try {
         Enumeration<URL> roots = loader.getResources(path);
         while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("jar".equals(root.getProtocol())) {
               JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
               for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                  String entry = e.nextElement().getName();
                  if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                     classNames.add(entry);
                  }
               }
            } else {
               File dir = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8));
               collect(dir, path, classNames);
            }
         }
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read VMODL package " + pkg, e);
      }

      List<Class<?>> types = new ArrayList<>();
      for (String entry : classNames) {
         String className = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
         try {
            Class<?> type = Class.forName(className, false, loader);
            boolean managed = type.isInterface() && ManagedObject.class.isAssignableFrom(type)
                  && type != ManagedObject.class;
            boolean data = DataObject.class.isAssignableFrom(type) && type != DataObject.class;
            if (managed || data || type.isAnnotation()) {
               types.add(type);
            }
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load " + className, e);
         }
      }
      return types;
   }

   private static void collect(File dir, String path, TreeSet<String> classNames) {
      File[] files = dir.listFiles();
      if (files == null) {
         return;
      }
      for (File file : files) {
         if (file.isDirectory()) {
            collect(file, path + "/" + file.getName(), classNames);
         } else if (file.getName().endsWith(".class")) {
            classNames.add(path + "/" + file.getName());
         }
      }
   }
}
