// Plain stand-in for the CIM server's handle, which is not available here: it serves the
// instances put into it and keeps the indications the providers hand to it.
package cimserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class InMemoryProviderHandle implements ProviderHandle {
   private final List<CIMInstance> mInstances   = Collections.synchronizedList(new ArrayList<CIMInstance>());
   private final List<CIMInstance> mIndications = Collections.synchronizedList(new ArrayList<CIMInstance>());

   public void addInstance(CIMInstance instance) {
      mInstances.add(instance);
   }

   public CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList) throws WBEMException {
      synchronized (mInstances) {
         for (CIMInstance instance : mInstances) {
            if (instance.getObjectPath().equalsModelPath(objectPath)) {
               return instance.filterProperties(propertyList);
            }
         }
      }
      throw WBEMOperationErrors.getInstanceNotFoundException(objectPath, WBEMOperation.GETINSTANCE, null);
   }

   public void deliverIndication(CIMInstance indication) {
      mIndications.add(indication);
   }

   /**
    * The indications handed to this handle, oldest first; a caller may clear it.
    */
   public List<CIMInstance> getIndications() {
      return mIndications;
   }
}
