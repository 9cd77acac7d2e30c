package com.ws.wbem.provider.jobservice;

import javax.cim.CIMObjectPath;

/**
 * What a provider that runs a job hands to <code>JobService.registerImplementation</code>: the job,
 * its method result, the elements it belongs to and affects, and the association classes that
 * show them.
 */
public interface JobImplementation {
   /**
    * May return null; the associations then show nothing for that registration.
    */
   CIM_ConcreteJob getJob();

   CIM_MethodResult getMethodResult();

   /**
    * May return null; the job then has no owning element association.
    */
   CIMObjectPath getOwningElement();

   CIMObjectPath[] getAffectedElements();

   String getOwningJobElementClassName();

   String[] getAffectedJobElementClassName();

   String getAssociatedJobMethodResultClassName();
}
