/*
 * Supplies a small JobImplementation for job-service tests, plus static helpers that build paths,
 * properties and instances in namespace root/test. Building a TestJob registers it with JobService
 * under CIM_ConcreteJob and CIM_MethodResult, and unregister removes it. Both calls go through a
 * newly built JobService object. getJob and getMethodResult build fresh instances from the job id
 * on every call, and jobPath and resultPath turn those into object paths.
 */
package com.ws.wbem.provider.jobservice;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

import org.junit.Assert;
import org.junit.function.ThrowingRunnable;

/**
 * A job-running provider's small <code>JobImplementation</code>, registered with
 * <code>JobService</code> the way such a provider registers it.
 */
class TestJob implements JobImplementation {
   static final String NS           = "root/test";
   static final String JOB          = "CIM_ConcreteJob";
   static final String RESULT       = "CIM_MethodResult";
   static final String OWNING       = "CIM_OwningJobElement";
   static final String AFFECTED     = "CIM_AffectedJobElement";
   static final String JOB_RESULT   = "CIM_AssociatedJobMethodResult";

   private final String          mId;
   private final CIMObjectPath   mOwner;
   private final CIMObjectPath[] mAffected;

   /**
    * Registers during construction, so the job is registered as soon as it exists. The affected
    * array is kept as given, not copied, and getAffectedElements hands that same array out.
    */
   TestJob(String id, CIMObjectPath owner, CIMObjectPath... affected) {
      mId = id;
      mOwner = owner;
      mAffected = affected;
      new JobService().registerImplementation(JOB, RESULT, this);
   }

   void unregister() {
      new JobService().unregisterImplementation(JOB, RESULT, this);
   }

   /**
    * Passes only if call throws a WBEMException whose status code equals code. Any other exception
    * type, or no exception, fails the assertion.
    */
   static void assertRefused(int code, ThrowingRunnable call) {
      Assert.assertEquals(code, Assert.assertThrows(WBEMException.class, call).getID());
   }

   /**
    * Has no scheme, host or port. With no keys given, the path names the class itself.
    */
   static CIMObjectPath path(String className, CIMProperty... keys) {
      return new CIMObjectPath(null, null, null, NS, className, keys);
   }

   static CIMProperty prop(String name, Object value, boolean key) {
      // A path value gets a reference type to its class; for example, a path to Test_Volume yields
      // new CIMDataType("Test_Volume"). Any other value, null included, is typed as a string.
      return new CIMProperty(name, value instanceof CIMObjectPath ? new CIMDataType(((CIMObjectPath)value).getObjectName()) : CIMDataType.STRING_T, value, key);
   }

   /**
    * An instance of the class keyed by InstanceID, with one more property, Name.
    */
   static CIMInstance instance(String className, String id, String name) {
      return new CIMInstance(path(className), new CIMProperty[] { prop("InstanceID", id, true), prop("Name", name, false) });
   }

   CIMObjectPath jobPath() {
      // Asks the job wrapper for its path, handing it a keyless CIM_ConcreteJob path in root/test.
      return getJob().getCIMObjectPath(path(JOB));
   }

   CIMObjectPath resultPath() {
      return getMethodResult().getCIMObjectPath(path(RESULT));
   }

   public CIM_ConcreteJob getJob() {
      // Built anew on each call, so two calls give equal but distinct objects. For example, id j1
      // gives InstanceID j1 and Name "job j1".
      return new CIM_ConcreteJob(instance(JOB, mId, "job " + mId));
   }

   public CIM_MethodResult getMethodResult() {
      // For id j1 this gives InstanceID j1-result, so the result's key never equals the job's.
      return new CIM_MethodResult(instance(RESULT, mId + "-result", "result of " + mId));
   }

   public CIMObjectPath getOwningElement() {
      return mOwner;
   }

   public CIMObjectPath[] getAffectedElements() {
      return mAffected;
   }

   public String getOwningJobElementClassName() {
      return OWNING;
   }

   public String[] getAffectedJobElementClassName() {
      // Returns a new one-element array on each call.
      return new String[] { AFFECTED };
   }

   public String getAssociatedJobMethodResultClassName() {
      return JOB_RESULT;
   }
}
