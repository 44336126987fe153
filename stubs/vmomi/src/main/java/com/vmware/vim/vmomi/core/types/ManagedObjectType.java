// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.types;

/**
 * A registered managed object type.
 */
public class ManagedObjectType extends VmodlType {
   ManagedObjectType(Class<?> typeClass, String wsdlName) {
      super(typeClass, wsdlName);
   }
}
