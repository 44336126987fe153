// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

/**
 * The name of a registered VMODL type.
 */
public class TypeNameImpl implements TypeName {
   private final VmodlType _type;

   public TypeNameImpl(VmodlType type) {
      if (type == null) {
         throw new IllegalArgumentException("type");
      }
      _type = type;
   }

   @Override
   public String toString() {
      return _type.getWsdlName();
   }
}
