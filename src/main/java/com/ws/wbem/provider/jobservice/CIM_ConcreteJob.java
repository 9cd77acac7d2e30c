package com.ws.wbem.provider.jobservice;

import javax.cim.CIMInstance;

/**
 * A job as the job service shows it, built from the job's <code>CIMInstance</code>.
 */
public class CIM_ConcreteJob extends CIM_ManagedElement {
   /**
    * The instance is held, not copied; its key properties give the job's path.
    */
   public CIM_ConcreteJob(CIMInstance instance) {
      super(instance);
   }
}
