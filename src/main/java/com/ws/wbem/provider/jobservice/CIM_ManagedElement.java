package com.ws.wbem.provider.jobservice;

import java.util.ArrayList;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * An instance that the job service shows to clients under the path of their request.
 */
public abstract class CIM_ManagedElement {
   private final CIMInstance mInstance;

   protected CIM_ManagedElement(CIMInstance instance) {
      mInstance = instance;
   }

   /**
    * The request's scheme, host, port and namespace with the instance's class and key properties.
    */
   public CIMObjectPath getCIMObjectPath(CIMObjectPath requestPath) {
      ArrayList<CIMProperty> keys = new ArrayList<CIMProperty>();
      // Only key properties go into the path; an instance with none gives a path without keys.
      for (CIMProperty prop : mInstance.getProperties()) {
         if (prop.isKey()) {
            keys.add(prop);
         }
      }
      // Of the instance's own path only the class name is used; location and namespace come from
      // the request.
      return new CIMObjectPath(requestPath.getScheme(), requestPath.getHost(), requestPath.getPort(), requestPath.getNamespace(),
            mInstance.getClassName(), keys.toArray(new CIMProperty[keys.size()]));
   }

   /**
    * The instance's properties under <code>getCIMObjectPath(requestPath)</code>.
    */
   public CIMInstance getCIMInstance(CIMObjectPath requestPath) {
      return new CIMInstance(getCIMObjectPath(requestPath), mInstance.getProperties());
   }
}
