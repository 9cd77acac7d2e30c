/*
 * Serves read-only CIM_AffectedJobElement associations, linking each registered implementation's
 * job (AffectingElement) to its affected elements (AffectedElement). Every lookup starts from
 * JobService.getRegisteredImplementations with the requested class name, so only implementations
 * filed under that association class are seen. enumerateInstances, getInstance and references
 * build association instances in memory through generateInstance. associators fetches the affected
 * element instances through the handle stored by initialize, so initialize must run before
 * associators. Create, modify, delete, query, method and indication-filter calls all throw.
 */
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.Iterator;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Provides CIM_AffectedJobElement association instances built from the registered <code>JobImplementation</code>s.
 */
public class JobServiceAffectedJobElementProvider implements IndicationProvider, PullInstanceProvider, PullAssociatorProvider {
   // Constants.
   protected static final String CIM_AFFECTED_JOB_ELEMENT           = "CIM_AffectedJobElement";
   /**
    * Used both as key names in the association path and as property names in the instance.
    */
   private   static final String CPN_AFFECTED_ELEMENT               = "AffectedElement";
   private   static final String CPN_AFFECTING_ELEMENT              = "AffectingElement";

   // Instance variables.
   private ProviderHandle mHandle;

   /**
    * All three filter calls throw, so subscriptions to this association cannot be set up.
    */
   public void activateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
      throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
   }

   /**
    * Works in both directions. If obj is the job, its affected element instances are returned; if
    * obj is an affected element, the job instance of each implementation listing it is returned.
    * Each result must pass the filter and is trimmed to rqProps.
    */
   public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath obj, String resultClass, String role, String resultRole, String[] rqProps, String queryLang, String filterString, boolean queryResultClassOnly) throws WBEMException {
      CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();

      // Each impl could actually have a list of AffectedElement(s), the ObjectPaths themselves AND the entire list DOES need to be returned
      // as part of the returning iterator.  So we must iterate over all of the AffectedElements for all of this "JobElement"'s
      // JobImplementations.

      ArrayList<JobImplementation> impls = JobService.getRegisteredImplementations(assocName.getObjectName());
      if (null != impls) {
         // The filter is built once from queryLang and filterString, then evaluated against each
         // candidate instance.
         FQLParser filter = FQLParser.getFQLParser(queryLang, filterString, assocName, WBEMOperation.OPENASSOCIATORS);

         Iterator<JobImplementation> itr = impls.iterator();
         while (itr.hasNext()) {
            JobImplementation curImpl = itr.next();
            // Only implementations that have a job and declared the association class among
            // their affected element classes take part.
            if (null != curImpl.getJob() && isImplMatch(assocName.getObjectName(), curImpl.getAffectedJobElementClassName())) {
               CIM_ConcreteJob job = curImpl.getJob();
               // The job path is derived with obj passed in, then compared with obj to choose the
               // direction.
               CIMObjectPath jobEle = job.getCIMObjectPath(obj);

               CIMObjectPath[] affElems = curImpl.getAffectedElements();
               if (obj.equalsModelPath(jobEle)) {
                  // Get the value for each and add it to the Iterator.
                  if (null != affElems) {
                     for (CIMObjectPath curElem : affElems) {
                        try {
                           // Each element is fetched through the provider handle. An element that
                           // cannot be read is skipped instead of failing the whole request.
                           CIMInstance classInst = mHandle.getInstance(curElem, null);
                           if (filter.evaluate(classInst)) {
                              cai.add(classInst.filterProperties(rqProps));
                           }
                        } catch (Exception e) {
                           // Blindly gut the Exception here, if it doesn't exist, we'll just continue...
                        }
                     }
                  }

                  // Break out of the loop, we have what we are looking for.
                  break;
               }

               // Otherwise look for the object among the affected elements and return the job.
               if (null != affElems) {
                  // The inner break stops after the first match within one implementation, but the
                  // outer loop continues, so every job affecting obj is returned.
                  for (CIMObjectPath curAffElem : affElems) {
                     if (obj.equalsModelPath(curAffElem)) {
                        CIMInstance theJob = job.getCIMInstance(obj);
                        if (filter.evaluate(theJob)) {
                           cai.add(theJob.filterProperties(rqProps));
                        }

                        // Break out of the loop, we have what we are looking for.
                        break;
                     }
                  }
               }
            }
         }
      }

      // Results are gathered eagerly. The iterator is closed off with done() before it is
      // returned, and it is empty when nothing matched.
      cai.done();
      return cai;
   }

   public void authorizeFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
      throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
   }

   /**
    * No state is held, so there is nothing to release.
    */
   public void close() throws WBEMException {
      // Do Nothing for now.
   }

   /**
    * The association instances are derived from registrations and cannot be created directly.
    */
   public CIMObjectPath createInstance(CIMInstance newInst) throws WBEMException {
      throw WBEMOperationErrors.getOperationNotSupportedByProviderException(newInst.getObjectPath(),
            WBEMOperation.CREATEINSTANCE,
            newInst.getClassName());
   }

   public void deActivateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
      throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
   }

   public void deleteInstance(CIMObjectPath inst) throws WBEMException {
      throw WBEMOperationErrors.getOperationNotSupportedByProviderException(inst,
            WBEMOperation.DELETEINSTANCE,
            inst.getObjectName());
   }

   /**
    * Unlike associators and references, this method skips the isImplMatch check. Any
    * implementation filed under this class name that has both a job and affected elements
    * contributes. For example, job J with affected elements A and B yields (A, J) and (B, J).
    */
   public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] rqProps, String queryLang, String filterString, boolean ck) throws WBEMException {
      CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();
      ArrayList<JobImplementation> impls = JobService.getRegisteredImplementations(classPath.getObjectName());
      if (null != impls) {
         // Build the query string helper.
         FQLParser filter = FQLParser.getFQLParser(queryLang, filterString, classPath, WBEMOperation.ENUMERATEINSTANCES);

         // One association instance per affected element of each job.
         Iterator<JobImplementation> itr = impls.iterator();
         while (itr.hasNext()) {
            JobImplementation curImpl = itr.next();
            CIM_ConcreteJob job = curImpl.getJob();

            CIMObjectPath[] affElems = curImpl.getAffectedElements();
            // A registration without a job or affected elements contributes nothing.
            if (null != job && null != affElems) {
               // Computed once per implementation and reused for each of its affected elements.
               CIMObjectPath theJob = job.getCIMObjectPath(classPath);
               for (CIMObjectPath curAffElem : affElems) {
                  CIMInstance assocInst = generateInstance(classPath, curAffElem, theJob);
                  if (filter.evaluate(assocInst)) {
                     cai.add(assocInst.filterProperties(rqProps));
                  }
               }
            }
         }
      }

      cai.done();
      return cai;
   }

   /**
    * Queries are refused. Filtering is only available through the filterString arguments of the
    * other calls.
    */
   public CloseableIterator<CIMInstance> execQuery(CIMObjectPath obj, String queryLang, String query) throws WBEMException {
      throw WBEMOperationErrors.getOperationNotSupportedByProviderException(obj, WBEMOperation.EXECUTEQUERY, obj.getObjectName());
   }

   /**
    * The instance's path and its two properties carry the same two references. Each property's
    * type is a reference to the class of the object it points to.
    */
   private CIMInstance generateInstance(CIMObjectPath ref, CIMObjectPath affectedElem, CIMObjectPath affectingElem) {
      CIMObjectPath refPath = generateObjectPath(ref, affectedElem, affectingElem);

      // Now finally, create the instance.
      CIMProperty props[] = new CIMProperty[] {
            new CIMProperty(CPN_AFFECTED_ELEMENT,
                            new CIMDataType(affectedElem.getObjectName()),
                            affectedElem,
                            true),
                            new CIMProperty(CPN_AFFECTING_ELEMENT,
                                  new CIMDataType(affectingElem.getObjectName()),
                                  affectingElem,
                                  true) };

      return new CIMInstance(refPath, props);
   }

   private CIMObjectPath generateObjectPath(CIMObjectPath ref, CIMObjectPath affectedElem, CIMObjectPath affectingElem) {
      // <ref class>.AffectedElement=<affectedElem>,AffectingElement=<affectingElem>
      CIMProperty props[] = new CIMProperty[] {
            new CIMProperty(CPN_AFFECTED_ELEMENT,
                            new CIMDataType(affectedElem.getObjectName()),
                            affectedElem,
                            true),
                            new CIMProperty(CPN_AFFECTING_ELEMENT,
                                  new CIMDataType(affectingElem.getObjectName()),
                                  affectingElem,
                                  true) };
      // Scheme, host, port, namespace and class name all come from ref, so the association stays
      // in the caller's namespace and class. Only the keys are new.
      return new CIMObjectPath(ref.getScheme(), ref.getHost(), ref.getPort(), ref.getNamespace(), ref.getObjectName(), props);
   }

   /**
    * Both keys must be present and non-null, with AffectingElement holding a CIMObjectPath. Only
    * the first implementation whose job path equals AffectingElement is checked. If its affected
    * elements lack AffectedElement, the instance is reported as not found, even when a later
    * implementation would match.
    */
   public CIMInstance getInstance(CIMObjectPath inst, String[] localProps) throws WBEMException {
      CIMProperty prop = inst.getKey(CPN_AFFECTING_ELEMENT);
      if (null != prop) {
         CIMObjectPath affectingElem = (CIMObjectPath)prop.getValue();
         if (null != affectingElem) {
            ArrayList<JobImplementation> impls = JobService.getRegisteredImplementations(inst.getObjectName());
            if (null != impls) {
               prop = inst.getKey(CPN_AFFECTED_ELEMENT);
               if (null != prop) {
                  CIMObjectPath affectedElem = (CIMObjectPath)prop.getValue();

                  // Only the first implementation whose job matches the AffectingElement is checked.
                  Iterator<JobImplementation> itr = impls.iterator();
                  boolean found = false;
                  while (itr.hasNext() && !found) {
                     JobImplementation curJob = itr.next();
                     if (null != curJob.getJob() && affectingElem.equalsModelPath(curJob.getJob().getCIMObjectPath(inst))) {
                        found = true;
                        CIMObjectPath[] affElems = curJob.getAffectedElements();

                        if (null != affElems) {
                           for (CIMObjectPath curAffElem : affElems) {
                              if (curAffElem.equalsModelPath(affectedElem)) {
                                 return generateInstance(inst, affectedElem, affectingElem).filterProperties(localProps);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      throw WBEMOperationErrors.getInstanceNotFoundException(inst, WBEMOperation.GETINSTANCE, null);
   }

   /**
    * The handle is kept for the getInstance calls in associators.
    */
   public void initialize(ProviderHandle ph) throws WBEMException {
      mHandle = ph;
   }

   /**
    * The association defines no methods, so every method name is reported as unknown.
    */
   public Object invokeMethod(CIMObjectPath objectName, String methodName, CIMArgument<?>[] ip, CIMArgument<?>[] op) throws WBEMException {
      throw WBEMOperationErrors.getNoSuchMethodException(objectName, methodName, WBEMOperation.INVOKEMETHOD);
   }

   /**
    * Case-insensitive, and null entries are skipped. A null array never matches. For example,
    * "cim_affectedjobelement" matches {null, "CIM_AffectedJobElement"}.
    */
   private boolean isImplMatch(String checkClazz, String implClazz[]) {
      if (null != implClazz) {
         for (String className : implClazz) {
            if ((null != className) && className.equalsIgnoreCase(checkClazz)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Changes are refused because each instance is rebuilt from registrations on every read.
    */
   public void modifyInstance(CIMInstance modifiedInst, String[] rqProps) throws WBEMException {
      throw WBEMOperationErrors.getOperationNotSupportedByProviderException(modifiedInst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, modifiedInst.getClassName());
   }

   /**
    * Given the job, the scan ends after the first implementation whose affected element classes
    * match; given an affected element, every job that affects it is returned, as in associators.
    */
   public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath toRef, String role, String[] rqProps, String queryLang, String filterString, boolean queryResultClassOnly) throws WBEMException {
      CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();
      ArrayList<JobImplementation> impls = JobService.getRegisteredImplementations(assocName.getObjectName());
      if (null != impls) {
         FQLParser filter = FQLParser.getFQLParser(queryLang, filterString, assocName, WBEMOperation.OPENREFERENCES);

         Iterator<JobImplementation> itr = impls.iterator();
         while (itr.hasNext()) {
            JobImplementation curImpl = itr.next();
            if (null != curImpl.getJob() && isImplMatch(assocName.getObjectName(), curImpl.getAffectedJobElementClassName())) {
               CIM_ConcreteJob job = curImpl.getJob();
               // jobep is used both to decide the direction and as the AffectingElement of every
               // association built below.
               CIMObjectPath jobep = job.getCIMObjectPath(toRef);
               CIMObjectPath[] aes = curImpl.getAffectedElements();

               if (toRef.equalsModelPath(jobep)) {
                  // Add ALL AEs
                  if (null != aes) {
                     for (CIMObjectPath ae : aes) {
                        // The association path is built on assocName, not toRef, so the result path's
                        // class is the requested association class.
                        CIMInstance assocInst = generateInstance(assocName, ae, jobep);
                        if (filter.evaluate(assocInst)) {
                           cai.add(assocInst.filterProperties(rqProps));
                        }
                     }
                  }

                  // End the Loop
                  break;
               } else if (null != aes) {
                  for (CIMObjectPath ae : aes) {
                     if (toRef.equalsModelPath(ae)) {
                        // No break here, so an affected element listed twice produces two
                        // identical association instances.
                        CIMInstance assocInst = generateInstance(assocName, ae, jobep);
                        if (filter.evaluate(assocInst)) {
                           cai.add(assocInst.filterProperties(rqProps));
                        }
                     }
                  }
               }
            }
         }
      }

      // The iterator is closed off with done() before it is returned, and it is empty when no
      // implementation matched.
      cai.done();
      return cai;
   }
}
