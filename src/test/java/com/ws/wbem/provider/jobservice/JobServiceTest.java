/*
 * Tests JobService's job store and the indications it sends through JobServiceConcreteJobProvider.
 * Each test drives createJob, updateJob and completeJob, then reads the store directly through the
 * static mJobInstances map. That map outlives any one JobService, so a job left behind would show
 * up in later tests; each test completes every job it creates. Indications land in the shared
 * static in-memory handle, and the indication test clears its list before counting.
 */
package com.ws.wbem.provider.jobservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static com.ws.wbem.provider.jobservice.TestJob.assertRefused;

import cimserver.InMemoryProviderHandle;

import java.util.Hashtable;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.Test;

public class JobServiceTest {
   // JobService keeps the first handle a filter call gives it for the whole process.
   private static final InMemoryProviderHandle SERVER  = new InMemoryProviderHandle();
   /**
    * JUnit builds a new test object for each test, so each test gets its own JobService, yet the
    * store it reaches is the static mJobInstances and is shared.
    */
   private final        JobService             mService = new JobService();

   /**
    * Looks up a job by InstanceID in the bucket stored under the lower-case class name. Returns
    * null when that bucket does not exist yet or holds no such id.
    */
   private static CIMInstance stored(String id) {
      Hashtable<String,CIMInstance> bucket = JobService.mJobInstances.get("cim_concretejob");
      return (null != bucket) ? bucket.get(id) : null;
   }

   @Test
   public void createUpdateCompleteKeepTheLatestJob() throws WBEMException {
      CIMInstance created = TestJob.instance("CIM_ConcreteJob", "life", "created");
      mService.createJob(created);
      assertSame(created, stored("life"));
      // The lower-case class name must still reach the job created as CIM_ConcreteJob. assertSame
      // checks that the store now holds this very object, not a copy.
      CIMInstance updated = TestJob.instance("cim_concretejob", "life", "updated");
      mService.updateJob(updated);
      assertSame(updated, stored("life"));
      // Completing takes the job out of the store, so the lookup after it finds nothing.
      mService.completeJob(updated);
      assertNull(stored("life"));
   }

   @Test
   public void refusals() throws WBEMException {
      CIMInstance job = TestJob.instance("CIM_ConcreteJob", "twice", "first");
      mService.createJob(job);
      // A second create with the same class and InstanceID is refused with code 4, and the next
      // line shows the first job stayed in place.
      assertRefused(WBEMException.CIM_ERR_INVALID_PARAMETER, () -> mService.createJob(TestJob.instance("CIM_ConcreteJob", "twice", "second")));
      assertEquals("first", stored("twice").getPropertyValue("Name"));
      // The same InstanceID in another class is another job.
      CIMInstance other = TestJob.instance("Test_ConcreteJob", "twice", "other");
      // Completing both jobs shows they were stored apart. It also leaves no job behind for the
      // refusals below.
      mService.createJob(other);
      mService.completeJob(other);
      mService.completeJob(job);

      // With no InstanceID property the instance has no key for the store, so create refuses it.
      CIMInstance noId = new CIMInstance(TestJob.path("CIM_ConcreteJob"), new CIMProperty[] { TestJob.prop("Name", "x", false) });
      assertRefused(WBEMException.CIM_ERR_INVALID_PARAMETER, () -> mService.createJob(noId));
      // job was completed above, so updating or completing it now fails with CIM_ERR_FAILED rather
      // than an invalid-parameter error.
      assertRefused(WBEMException.CIM_ERR_FAILED, () -> mService.updateJob(job));
      assertRefused(WBEMException.CIM_ERR_FAILED, () -> mService.completeJob(job));
      // A null instance is refused the same way by all three calls.
      assertRefused(WBEMException.CIM_ERR_INVALID_PARAMETER, () -> mService.createJob(null));
      assertRefused(WBEMException.CIM_ERR_INVALID_PARAMETER, () -> mService.updateJob(null));
      assertRefused(WBEMException.CIM_ERR_INVALID_PARAMETER, () -> mService.completeJob(null));
   }

   @Test
   public void indicationsFollowActiveFilters() throws WBEMException {
      JobServiceConcreteJobProvider provider = new JobServiceConcreteJobProvider();
      provider.initialize(SERVER);
      // A query outside the supported set is refused at both authorize and activate with
      // CIM_ERR_NOT_SUPPORTED.
      CIMInstance unsupported = filter("SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageVolume");
      assertRefused(WBEMException.CIM_ERR_NOT_SUPPORTED, () -> provider.authorizeFilter(unsupported, null, null));
      assertRefused(WBEMException.CIM_ERR_NOT_SUPPORTED, () -> provider.activateFilter(unsupported, null, null));

      // Takes the first three supported queries, so SUPPORTED_INDICATIONS must hold at least
      // three. The deliveries checked below show they cover creation, modification and deletion.
      CIMInstance[] filters = new CIMInstance[3];
      for (int i = 0; i < filters.length; i++) {
         // Case and runs of white space make no difference.
         filters[i] = filter(JobServiceIndicationFilters.SUPPORTED_INDICATIONS[i].toLowerCase().replace(" ", "  "));
         provider.authorizeFilter(filters[i], null, null);
         provider.activateFilter(filters[i], null, null);
      }
      // This is the handle's live list, so clearing it drops whatever earlier tests delivered, and
      // the size checks count only the events below.
      List<CIMInstance> delivered = SERVER.getIndications();
      delivered.clear();
      CIMInstance created = TestJob.instance("CIM_ConcreteJob", "watched", "created");
      CIMInstance updated = TestJob.instance("CIM_ConcreteJob", "watched", "updated");
      mService.createJob(created);
      mService.updateJob(updated);
      mService.completeJob(updated);
      assertEquals(3, delivered.size());
      assertIndication(delivered.get(0), "CIM_InstCreation", created, null);
      // A modification carries the new job as SourceInstance and the one it replaced, here
      // created, as PreviousInstance. The deletion's source is updated, which is both the stored
      // job and the one passed to completeJob.
      assertIndication(delivered.get(1), "CIM_InstModification", updated, created);
      assertIndication(delivered.get(2), "CIM_InstDeletion", updated, null);

      // After deactivation the create and complete below deliver nothing, so the count stays at 3.
      for (CIMInstance filter : filters) {
         provider.deActivateFilter(filter, null, null);
      }
      mService.createJob(created);
      mService.completeJob(created);
      assertEquals(3, delivered.size());
   }

   /**
    * Builds a filter instance whose path has no keys and whose only property is a non-key Query.
    */
   private static CIMInstance filter(String query) {
      return new CIMInstance(TestJob.path("CIM_IndicationFilter"), new CIMProperty[] { TestJob.prop("Query", query, false) });
   }

   /**
    * Uses assertSame, so each indication must carry the very instances given to JobService. A null
    * previous also passes when the indication has no PreviousInstance property at all, since
    * getPropertyValue then returns null.
    */
   private static void assertIndication(CIMInstance indication, String className, CIMInstance source, CIMInstance previous) {
      assertEquals(className, indication.getClassName());
      assertSame(source, indication.getPropertyValue("SourceInstance"));
      assertSame(previous, indication.getPropertyValue("PreviousInstance"));
   }
}
