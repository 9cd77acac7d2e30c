// The start: this example does the CIM server's part for the job service's five providers,
// through the stand-in server handle in stubs/, and the part of a provider that runs a job.
import cimserver.InMemoryProviderHandle;

import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;
import com.ws.wbem.provider.jobservice.CIM_MethodResult;
import com.ws.wbem.provider.jobservice.JobImplementation;
import com.ws.wbem.provider.jobservice.JobService;
import com.ws.wbem.provider.jobservice.JobServiceAffectedJobElementProvider;
import com.ws.wbem.provider.jobservice.JobServiceAsssociatedJobMethodResultProvider;
import com.ws.wbem.provider.jobservice.JobServiceConcreteJobProvider;
import com.ws.wbem.provider.jobservice.JobServiceIndicationFilters;
import com.ws.wbem.provider.jobservice.JobServiceMethodResultProvider;
import com.ws.wbem.provider.jobservice.JobServiceOwningJobElementProvider;

import java.util.Iterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Builds instances as a CIM server would and calls the five job service providers with them, then
 * changes the job's state and prints what each request returns.
 */
public class JobServiceExample {
   /**
    * Every path the example builds, for elements, filters, jobs and requests alike, uses this one
    * namespace.
    */
   private static final String NS = "root/cimv2";

   /**
    * The job-running provider's own record of its job, as it hands it to JobService.
    */
   private static class BackupJob implements JobImplementation {
      /**
       * Not final because run() replaces it with the finished job before updating the service;
       * getJob wraps whatever it holds at the moment of the call.
       */
      private CIMInstance           mJob;
      private final CIMInstance     mResult;
      private final CIMObjectPath   mOwner;
      private final CIMObjectPath[] mAffected;

      BackupJob(CIMInstance job, CIMInstance result, CIMObjectPath owner, CIMObjectPath[] affected) {
         mJob = job;
         mResult = result;
         mOwner = owner;
         mAffected = affected;
      }

      /**
       * A new wrapper on each call, so a later change to mJob shows in the next request that reads
       * the job.
       */
      public CIM_ConcreteJob getJob() { return new CIM_ConcreteJob(mJob); }
      public CIM_MethodResult getMethodResult() { return new CIM_MethodResult(mResult); }
      public CIMObjectPath getOwningElement() { return mOwner; }
      public CIMObjectPath[] getAffectedElements() { return mAffected; }
      /**
       * These three methods return the same class names that the association requests in run() ask
       * for, one per association provider.
       */
      public String getOwningJobElementClassName() { return "CIM_OwningJobElement"; }
      public String[] getAffectedJobElementClassName() { return new String[] { "CIM_AffectedJobElement" }; }
      public String getAssociatedJobMethodResultClassName() { return "CIM_AssociatedJobMethodResult"; }
   }

   /**
    * A WBEMException ends the run with its message on standard error and its CIM error ID as the
    * process exit status.
    */
   public static void main(String[] args) {
      try {
         run();
      } catch (WBEMException e) {
         System.err.println("WBEMException " + e.getID() + ": " + e.getMessage());
         System.exit(e.getID());
      }
   }

   private static void run() throws WBEMException {
      // The server's part: the elements the job belongs to and affects, and the five providers.
      InMemoryProviderHandle server = new InMemoryProviderHandle();
      // The computer system owns the job and the two volumes are the elements it affects;
      // element() gives each one a single key in its path.
      CIMInstance system = element("CIM_ComputerSystem", "Name", "server1");
      CIMInstance volume1 = element("CIM_StorageVolume", "DeviceID", "vol1");
      CIMInstance volume2 = element("CIM_StorageVolume", "DeviceID", "vol2");
      // Added to the server handle so it holds the elements that the job's owning and affected
      // paths name.
      server.addInstance(system);
      server.addInstance(volume1);
      server.addInstance(volume2);

      JobServiceConcreteJobProvider jobs = new JobServiceConcreteJobProvider();
      JobServiceMethodResultProvider results = new JobServiceMethodResultProvider();
      JobServiceOwningJobElementProvider owning = new JobServiceOwningJobElementProvider();
      JobServiceAffectedJobElementProvider affected = new JobServiceAffectedJobElementProvider();
      JobServiceAsssociatedJobMethodResultProvider jobResults = new JobServiceAsssociatedJobMethodResultProvider();
      // Order matters here: the classes array in the request loop lists the five class names in
      // this same order, and index i pairs each provider with its class.
      PullInstanceProvider[] providers = { jobs, results, owning, affected, jobResults };
      // Every provider gets the same server handle before any request reaches it.
      for (PullInstanceProvider provider : providers) {
         provider.initialize(server);
      }
      // One filter per supported query, with the query text passed through unchanged; each filter
      // is authorized first and then activated, so later job changes have active filters to match.
      for (String query : JobServiceIndicationFilters.SUPPORTED_INDICATIONS) {
         CIMInstance filter = new CIMInstance(new CIMObjectPath(null, null, null, NS, "CIM_IndicationFilter", null),
               new CIMProperty[] { new CIMProperty("Query", CIMDataType.STRING_T, query, false) });
         jobs.authorizeFilter(filter, null, null);
         jobs.activateFilter(filter, null, null);
      }

      // The part of a provider that runs a job.
      JobService service = new JobService();
      // The job first appears with PercentComplete 0; job() fixes its only key, InstanceID
      // "backup-1".
      CIMInstance job = job(4, 0);
      // The job instance goes to the service before the implementation that reports it is
      // registered.
      service.createJob(job);
      // The method result has its own key, InstanceID "backup-1-result", so its path differs from
      // the job's.
      CIMInstance result = new CIMInstance(new CIMObjectPath(null, null, null, NS, "CIM_MethodResult", null), new CIMProperty[] {
            new CIMProperty("InstanceID", CIMDataType.STRING_T, "backup-1-result", true),
            new CIMProperty("Description", CIMDataType.STRING_T, "Result of Backup", false) });
      // The owner is the computer system's path, and the affected elements are both volume paths,
      // in that order.
      BackupJob backup = new BackupJob(job, result, system.getObjectPath(),
            new CIMObjectPath[] { volume1.getObjectPath(), volume2.getObjectPath() });
      // The same two class names and the same object are passed again to unregisterImplementation
      // at the end of run().
      service.registerImplementation("CIM_ConcreteJob", "CIM_MethodResult", backup);

      // Client requests, as the server passes them on.
      String[] classes = { "CIM_ConcreteJob", "CIM_MethodResult", "CIM_OwningJobElement", "CIM_AffectedJobElement", "CIM_AssociatedJobMethodResult" };
      // classes[i] names the class that providers[i] serves, so the two arrays must stay in step.
      for (int i = 0; i < classes.length; i++) {
         // classPath gives a request path with namespace and class but no keys, which is what an
         // enumeration request carries.
         print("enumerate " + classes[i], providers[i].enumerateInstances(classPath(classes[i]), null, null, null, false));
      }
      // The job's path takes the request's namespace and adds the job's key, and then serves as
      // one end of every association request below.
      CIMObjectPath jobPath = backup.getJob().getCIMObjectPath(classPath("CIM_ConcreteJob"));
      System.out.println("get " + jobPath + ": " + jobs.getInstance(jobPath, null));

      CIMObjectPath resultPath = backup.getMethodResult().getCIMObjectPath(classPath("CIM_MethodResult"));
      // Each row holds an association provider, its class name, and the element at the job's far
      // end: the owning system, the second volume, and the job's method result.
      Object[][] ends = { { owning, "CIM_OwningJobElement", system.getObjectPath() },
            { affected, "CIM_AffectedJobElement", volume2.getObjectPath() },
            { jobResults, "CIM_AssociatedJobMethodResult", resultPath } };
      for (Object[] end : ends) {
         PullAssociatorProvider provider = (PullAssociatorProvider)end[0];
         // Each association is walked from both ends, first from the job and then from the row's
         // other element.
         for (CIMObjectPath from : new CIMObjectPath[] { jobPath, (CIMObjectPath)end[2] }) {
            print("associators " + end[1] + " of " + from, provider.associators(classPath((String)end[1]), from, null, null, null, null, null, null, false));
            print("references " + end[1] + " of " + from, provider.references(classPath((String)end[1]), from, null, null, null, null, false));
         }
      }
      // The quoted literal is the text of volume1's path, so the request asks only for
      // affected-element rows whose AffectedElement reads the same as that path.
      String query = "AffectedElement = '" + volume1.getObjectPath() + "'";
      print("enumerate CIM_AffectedJobElement where " + query,
            affected.enumerateInstances(classPath("CIM_AffectedJobElement"), null, "DMTF:FQL", query, false));

      // BackupJob is nested in this class, so run() can write its private mJob directly; job(7,
      // 100) keeps the same key and sets PercentComplete to 100.
      backup.mJob = job(7, 100);
      // The new state is reported first as an update and then as completion, both times with the
      // same instance.
      service.updateJob(backup.mJob);
      service.completeJob(backup.mJob);
      // Prints each indication the server handle holds after the update and the completion.
      for (CIMInstance indication : server.getIndications()) {
         System.out.println("indication " + indication);
      }
      // Unregisters with the same class names and object used to register, then enumerates the
      // jobs once more.
      service.unregisterImplementation("CIM_ConcreteJob", "CIM_MethodResult", backup);
      print("enumerate CIM_ConcreteJob after unregister", jobs.enumerateInstances(classPath("CIM_ConcreteJob"), null, null, null, false));
   }

   /**
    * One key property serves both as the path's key and as a property of the instance, and
    * ElementName repeats the key value.
    */
   private static CIMInstance element(String className, String keyName, String key) {
      CIMProperty[] keys = { new CIMProperty(keyName, CIMDataType.STRING_T, key, true) };
      return new CIMInstance(new CIMObjectPath(null, null, null, NS, className, keys),
            new CIMProperty[] { keys[0], new CIMProperty("ElementName", CIMDataType.STRING_T, key, false) });
   }

   /**
    * Every call yields the same identity, InstanceID "backup-1", so the running and the finished
    * job are one job with different JobState and PercentComplete.
    */
   private static CIMInstance job(int jobState, int percentComplete) {
      return new CIMInstance(new CIMObjectPath(null, null, null, NS, "CIM_ConcreteJob", null), new CIMProperty[] {
            new CIMProperty("InstanceID", CIMDataType.STRING_T, "backup-1", true),
            new CIMProperty("Name", CIMDataType.STRING_T, "Backup", false),
            new CIMProperty("JobState", CIMDataType.UINT16_T, jobState, false),
            new CIMProperty("PercentComplete", CIMDataType.UINT16_T, percentComplete, false) });
   }

   private static CIMObjectPath classPath(String className) {
      return new CIMObjectPath(null, null, null, NS, className, null);
   }

   /**
    * Drains the iterator and prints each instance indented under the request text.
    */
   private static void print(String request, Iterator<CIMInstance> answer) {
      System.out.println(request + ":");
      while (answer.hasNext()) {
         System.out.println("  " + answer.next());
      }
   }
}
