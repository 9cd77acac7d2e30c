package com.ws.wbem.provider.jobservice;

/**
 * The indication filter queries that clients may subscribe to for jobs.
 */
public class JobServiceIndicationFilters {
   /**
    * Each query names after FROM one IndicationType class, so jobs have a filter for creation,
    * modification and deletion.
    */
   public static final String[] SUPPORTED_INDICATIONS = {
      "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ConcreteJob",
      "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ConcreteJob",
      "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ConcreteJob"
   };
}
