/*
 * Checks the five job service providers against jobs registered through TestJob. Each test starts
 * one provider on its own server handle and queries it by enumeration, by key, by FQL filter and
 * by association from either end. The answers are compared as text, either their paths or one
 * property's values. setUp builds two jobs, and tearDown unregisters every job the test made.
 */
package com.ws.wbem.provider.jobservice;

import static com.ws.wbem.provider.jobservice.TestJob.assertRefused;
import static com.ws.wbem.provider.jobservice.TestJob.path;
import static com.ws.wbem.provider.jobservice.TestJob.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cimserver.InMemoryProviderHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullInstanceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two jobs, registered as a job-running provider registers them, that share their owning element
 * and one affected element.
 */
public class JobServiceProvidersTest {
   private static final String        FQL  = "DMTF:FQL";
   /**
    * Shared across tests; setUp adds the same three instances to each test's own server handle.
    */
   private static final CIMInstance   HOST = element("Test_ComputerSystem", "Name", "host");
   private static final CIMInstance   VOL1 = element("Test_StorageVolume", "DeviceID", "vol1");
   private static final CIMInstance   VOL2 = element("Test_StorageVolume", "DeviceID", "vol2");

   /**
    * JUnit makes a new test object for each test, so every test gets a fresh server handle.
    */
   private final InMemoryProviderHandle mServer = new InMemoryProviderHandle();
   private final CIMObjectPath          mHost   = HOST.getObjectPath();
   private final CIMObjectPath          mVol1   = VOL1.getObjectPath();
   private final CIMObjectPath          mVol2   = VOL2.getObjectPath();
   /**
    * mNoJob and mNoOwner stay null unless a test calls registerPartial.
    */
   private       TestJob                mA, mB, mNoJob, mNoOwner;

   @Before
   public void setUp() {
      mServer.addInstance(HOST);
      mServer.addInstance(VOL1);
      mServer.addInstance(VOL2);
      // Both jobs are owned by the host; a affects both volumes and b only vol1, so vol1 is the
      // affected element they share.
      mA = new TestJob("a", mHost, mVol1, mVol2);
      mB = new TestJob("b", mHost, mVol1);
   }

   @After
   public void tearDown() {
      // Skips the jobs that are still null, so tests that never call registerPartial still tear
      // down.
      for (TestJob job : new TestJob[] { mA, mB, mNoJob, mNoOwner }) {
         if (null != job) {
            job.unregister();
         }
      }
   }

   /**
    * Registers, after the two jobs, one registration without a job and one whose job has neither
    * an owning element nor a method result; the associations show neither.
    */
   private void registerPartial() {
      // The anonymous subclass keeps an owner and an affected volume but reports no job.
      mNoJob = new TestJob("nojob", mHost, mVol1) {
         public CIM_ConcreteJob getJob() {
            return null;
         }
      };
      // Built with a null owner and overridden to report no method result.
      mNoOwner = new TestJob("noowner", null) {
         public CIM_MethodResult getMethodResult() {
            return null;
         }
      };
   }

   private static CIMInstance element(String className, String keyName, String key) {
      CIMProperty keyProp = prop(keyName, key, true);
      return new CIMInstance(path(className, keyProp), new CIMProperty[] { keyProp, prop("ElementName", "element " + key, false) });
   }

   /**
    * Generic so the caller keeps the provider's own type and can reach its association methods.
    */
   private <P extends PullInstanceProvider> P start(P provider) throws WBEMException {
      provider.initialize(mServer);
      return provider;
   }

   private static List<CIMInstance> all(Iterator<CIMInstance> answer) {
      List<CIMInstance> all = new ArrayList<CIMInstance>();
      while (answer.hasNext()) {
         all.add(answer.next());
      }
      return all;
   }

   /**
    * Each answer's path, or the value of the named property, as text.
    */
   private static List<String> texts(Iterator<CIMInstance> answer, String property) {
      List<String> texts = new ArrayList<String>();
      for (CIMInstance instance : all(answer)) {
         // String.valueOf turns a missing property into "null" instead of throwing.
         texts.add(String.valueOf(null == property ? instance.getObjectPath() : instance.getPropertyValue(property)));
      }
      return texts;
   }

   /**
    * With no paths it gives an empty list, which is the expected text of an empty answer.
    */
   private static List<String> texts(CIMObjectPath... paths) {
      List<String> texts = new ArrayList<String>();
      for (CIMObjectPath path : paths) {
         texts.add(path.toString());
      }
      return texts;
   }

   @Test
   public void concreteJobProvider() throws WBEMException {
      JobServiceConcreteJobProvider jobs = start(new JobServiceConcreteJobProvider());
      // The expected list fixes the order as a then b, the order in which setUp built them.
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(jobs.enumerateInstances(path(TestJob.JOB), null, null, null, false), null));
      assertEquals("job b", jobs.getInstance(mB.jobPath(), null).getPropertyValue("Name"));
      // No registered job has InstanceID "c".
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> jobs.getInstance(path(TestJob.JOB, prop("InstanceID", "c", true)), null));
      mA.unregister();
      assertEquals(texts(mB.jobPath()), texts(jobs.enumerateInstances(path(TestJob.JOB), null, null, null, false), null));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> jobs.getInstance(mA.jobPath(), null));
      // Deleting a job through the provider is expected to be refused rather than to remove it.
      assertRefused(WBEMException.CIM_ERR_NOT_SUPPORTED, () -> jobs.deleteInstance(mB.jobPath()));
   }

   @Test
   public void methodResultProvider() throws WBEMException {
      JobServiceMethodResultProvider results = start(new JobServiceMethodResultProvider());
      assertEquals(texts(mA.resultPath(), mB.resultPath()), texts(results.enumerateInstances(path(TestJob.RESULT), null, null, null, false), null));
      assertEquals("result of a", results.getInstance(mA.resultPath(), null).getPropertyValue("Name"));
      // A job's path given to the method result provider must not match any result.
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> results.getInstance(mA.jobPath(), null));
      mB.unregister();
      assertEquals(texts(mA.resultPath()), texts(results.enumerateInstances(path(TestJob.RESULT), null, null, null, false), null));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> results.getInstance(mB.resultPath(), null));
      // Cancel on a method result is expected to be refused as an unknown method.
      assertRefused(WBEMException.CIM_ERR_METHOD_NOT_FOUND, () -> results.invokeMethod(mA.resultPath(), "Cancel", null, null));
   }

   @Test
   public void owningJobElementProvider() throws WBEMException {
      JobServiceOwningJobElementProvider owning = start(new JobServiceOwningJobElementProvider());
      CIMObjectPath assoc = path(TestJob.OWNING);
      registerPartial();
      // Only a and b appear, although registerPartial added two more registrations.
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(owning.enumerateInstances(assoc, null, null, null, false), "OwnedElement"));
      // The query names job b by the text of its path between quotes.
      String onlyB = "OwnedElement = '" + mB.jobPath() + "'";
      assertEquals(texts(mB.jobPath()), texts(owning.enumerateInstances(assoc, null, FQL, onlyB, false), "OwnedElement"));

      CIMInstance hit = owning.getInstance(path(TestJob.OWNING, prop("OwningElement", mHost, true), prop("OwnedElement", mA.jobPath(), true)), null);
      assertEquals(mHost.toString(), String.valueOf(hit.getPropertyValue("OwningElement")));
      // A volume does not own a, so no row matches.
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> owning.getInstance(path(TestJob.OWNING, prop("OwningElement", mVol1, true), prop("OwnedElement", mA.jobPath(), true)), null));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> owning.getInstance(path(TestJob.OWNING, prop("OwningElement", mHost, true), prop("OwnedElement", mNoOwner.jobPath(), true)), null));
      // Without the OwningElement key the lookup must fail, even though OwnedElement names a.
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> owning.getInstance(path(TestJob.OWNING, prop("OwnedElement", mA.jobPath(), true)), null));

      assertEquals(texts(mHost), texts(owning.associators(assoc, mA.jobPath(), null, null, null, null, null, null, false), null));
      // From the host, the associators are both jobs in registration order.
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(owning.associators(assoc, mHost, null, null, null, null, null, null, false), null));
      assertEquals(texts(mB.jobPath()), texts(owning.references(assoc, mB.jobPath(), null, null, null, null, false), "OwnedElement"));
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(owning.references(assoc, mHost, null, null, null, null, false), "OwnedElement"));
      // noowner has no owning element, so it has neither associators nor references.
      assertEquals(texts(), texts(owning.associators(assoc, mNoOwner.jobPath(), null, null, null, null, null, null, false), null));
      assertEquals(texts(), texts(owning.references(assoc, mNoOwner.jobPath(), null, null, null, null, false), null));
   }

   @Test
   public void affectedJobElementProvider() throws WBEMException {
      JobServiceAffectedJobElementProvider affected = start(new JobServiceAffectedJobElementProvider());
      CIMObjectPath assoc = path(TestJob.AFFECTED);
      registerPartial();
      // One row per job and affected volume: a with vol1 and vol2, then b with vol1; nojob's vol1
      // does not show.
      assertEquals(texts(mVol1, mVol2, mVol1), texts(affected.enumerateInstances(assoc, null, null, null, false), "AffectedElement"));
      String onlyVol2 = "AffectedElement = '" + mVol2 + "'";
      // Only job a affects vol2.
      assertEquals(texts(mA.jobPath()), texts(affected.enumerateInstances(assoc, null, FQL, onlyVol2, false), "AffectingElement"));

      CIMInstance hit = affected.getInstance(path(TestJob.AFFECTED, prop("AffectedElement", mVol2, true), prop("AffectingElement", mA.jobPath(), true)), null);
      assertEquals(mA.jobPath().toString(), String.valueOf(hit.getPropertyValue("AffectingElement")));
      // b does not affect vol2, so this pair matches no row.
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> affected.getInstance(path(TestJob.AFFECTED, prop("AffectedElement", mVol2, true), prop("AffectingElement", mB.jobPath(), true)), null));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> affected.getInstance(path(TestJob.AFFECTED, prop("AffectedElement", mVol1, true), prop("AffectingElement", mNoOwner.jobPath(), true)), null));

      // The property list asks for ElementName only, so the returned volumes lack their key
      // DeviceID.
      List<CIMInstance> volumes = all(affected.associators(assoc, mA.jobPath(), null, null, null, new String[] { "ElementName" }, null, null, false));
      assertEquals(2, volumes.size());
      assertEquals("element vol2", volumes.get(1).getPropertyValue("ElementName"));
      assertNull(volumes.get(1).getPropertyValue("DeviceID"));
      // From vol1 both jobs are associators, since both affect it.
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(affected.associators(assoc, mVol1, null, null, null, null, null, null, false), null));
      assertEquals(texts(mVol1, mVol2), texts(affected.references(assoc, mA.jobPath(), null, null, null, null, false), "AffectedElement"));
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(affected.references(assoc, mVol1, null, null, null, null, false), "AffectingElement"));
   }

   @Test
   public void associatedJobMethodResultProvider() throws WBEMException {
      JobServiceAsssociatedJobMethodResultProvider jobResults = start(new JobServiceAsssociatedJobMethodResultProvider());
      CIMObjectPath assoc = path(TestJob.JOB_RESULT);
      registerPartial();
      // Only a and b have a method result row.
      assertEquals(texts(mA.jobPath(), mB.jobPath()), texts(jobResults.enumerateInstances(assoc, null, null, null, false), "Job"));
      String onlyB = "Job = '" + mB.jobPath() + "'";
      // Filtering on the Job end returns b's result on the other end.
      assertEquals(texts(mB.resultPath()), texts(jobResults.enumerateInstances(assoc, null, FQL, onlyB, false), "JobParameters"));

      CIMInstance hit = jobResults.getInstance(path(TestJob.JOB_RESULT, prop("JobParameters", mA.resultPath(), true), prop("Job", mA.jobPath(), true)), null);
      assertEquals(mA.resultPath().toString(), String.valueOf(hit.getPropertyValue("JobParameters")));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> jobResults.getInstance(path(TestJob.JOB_RESULT, prop("JobParameters", mB.resultPath(), true), prop("Job", mA.jobPath(), true)), null));
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> jobResults.getInstance(path(TestJob.JOB_RESULT, prop("JobParameters", mA.resultPath(), true), prop("Job", mNoOwner.jobPath(), true)), null));
      // Without the Job key the lookup must fail.
      assertRefused(WBEMException.CIM_ERR_NOT_FOUND, () -> jobResults.getInstance(path(TestJob.JOB_RESULT, prop("JobParameters", mA.resultPath(), true)), null));

      assertEquals(texts(mA.resultPath()), texts(jobResults.associators(assoc, mA.jobPath(), null, null, null, null, null, null, false), null));
      String none = "InstanceID = 'none'";
      // The FQL filter applies to the returned results, and none has InstanceID 'none'.
      assertEquals(texts(), texts(jobResults.associators(assoc, mA.jobPath(), null, null, null, null, FQL, none, false), null));
      assertEquals(texts(mB.jobPath()), texts(jobResults.associators(assoc, mB.resultPath(), null, null, null, null, null, null, false), null));
      assertEquals(texts(mA.resultPath()), texts(jobResults.references(assoc, mA.jobPath(), null, null, null, null, false), "JobParameters"));
      assertEquals(texts(mB.jobPath()), texts(jobResults.references(assoc, mB.resultPath(), null, null, null, null, false), "Job"));
      // The noowner job has no method result, so nothing is associated with it.
      assertEquals(texts(), texts(jobResults.associators(assoc, mNoOwner.jobPath(), null, null, null, null, null, null, false), null));
      assertEquals(texts(), texts(jobResults.references(assoc, mNoOwner.jobPath(), null, null, null, null, false), null));
   }
}
