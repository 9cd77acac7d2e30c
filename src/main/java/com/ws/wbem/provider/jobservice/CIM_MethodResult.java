package com.ws.wbem.provider.jobservice;

import javax.cim.CIMInstance;

/**
 * A job's method result as the job service shows it, built from its <code>CIMInstance</code>.
 */
public class CIM_MethodResult extends CIM_ManagedElement {
   /**
    * Held as given; a result's path is built from its key properties alone.
    */
   public CIM_MethodResult(CIMInstance instance) {
      super(instance);
   }
}
