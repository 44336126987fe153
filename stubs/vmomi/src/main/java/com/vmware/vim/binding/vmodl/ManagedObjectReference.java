// Stand-in for the VMODL bindings of the VMOMI client library, which no registry serves.
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

/**
 * Names a managed object on a server: its WSDL type, its id and the GUID of the server that owns it.
 */
public class ManagedObjectReference extends DataObject {
   private static final long serialVersionUID = 1L;

   private String _type;
   private String _value;
   private String _serverGuid;

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) o;
      return Objects.equals(_type, other._type) && Objects.equals(_value, other._value)
            && Objects.equals(_serverGuid, other._serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _value, _serverGuid);
   }

   @Override
   public String toString() {
      return _type + ":" + _value + (_serverGuid == null ? "" : "@" + _serverGuid);
   }
}
