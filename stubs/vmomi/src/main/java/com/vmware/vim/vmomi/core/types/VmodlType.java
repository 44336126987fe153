// Stand-in for the VMOMI client library, which no registry serves.
package com.vmware.vim.vmomi.core.types;

/**
 * A registered binding type and its WSDL name.
 */
public class VmodlType {
   private final Class<?> _typeClass;
   private final String _wsdlName;

   VmodlType(Class<?> typeClass, String wsdlName) {
      _typeClass = typeClass;
      _wsdlName = wsdlName;
   }

   public Class<?> getTypeClass() {
      return _typeClass;
   }

   public String getWsdlName() {
      return _wsdlName;
   }
}
