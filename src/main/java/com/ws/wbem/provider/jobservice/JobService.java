/*
 * Keeps job CIMInstances in a static two-level table, keyed by lower-cased class name and then
 * InstanceID. It also keeps a static table from lower-cased class name to JobImplementation
 * registrations. Both tables are shared by every JobService object. createJob, updateJob and
 * completeJob add, replace and remove table entries under the mJobInstances lock, and each then
 * raises a creation, modification or deletion indication if an IndicationManager exists by then.
 * That manager is created only by whichever of activateFilter, authorizeFilter or deActivateFilter
 * runs first, so job changes made before any of those calls send no indication.
 * registerImplementation files one implementation under several class names, and
 * getRegisteredImplementations hands out a copy of one of those lists.
 */
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The actual "job" instances are stored within this class <code>JobService</code>, keyed by lower-cased class name and
 * InstanceID, together with the registered <code>JobImplementation</code>s for each related class name.
 */
public class JobService {
   /**
    * Volatile because completeJob, createJob and updateJob read it without the class monitor,
    * while the synchronized filter methods set it.
    */
   private static volatile IndicationManager mIndicationManager = null;

   // Constants.
   private static final String CPN_INSTANCEID               = "InstanceID";

   // Class variables.
   public  static       Hashtable<String,Hashtable<String,CIMInstance>>  mJobInstances      = new Hashtable<String,Hashtable<String,CIMInstance>>();
   /**
    * The same JobImplementation usually sits under several keys, one per related class name. There
    * is no duplicate check, so registering it twice puts it twice in a list.
    */
   private static       Hashtable<String,ArrayList<JobImplementation>>   mJobCollection     = new Hashtable<String,ArrayList<JobImplementation>>();

   /**
    * Activates an indication filter, creating the shared <code>IndicationManager</code> on first use.
    * 
    * @param ph The provider handle used to create the <code>IndicationManager</code>
    * @param activeFilter The <code>CIMInstance</code> to be activated
    * @param handler The handler <code>CIMInstance</code>
    * @throws WBEMException Thrown if the filter cannot be activated
    */
   protected static synchronized void activateFilter(ProviderHandle ph,  CIMInstance activeFilter, CIMInstance handler) throws WBEMException {
      // Lazy creation: the handle of the first call is kept, and the ph passed to any later call
      // is ignored.
      if (null == mIndicationManager) {
         mIndicationManager = new IndicationManager(ph,  "CIM_ConcreteJob");
         mIndicationManager.registerSupportedFilterQueries(JobServiceIndicationFilters.SUPPORTED_INDICATIONS);
      }

      mIndicationManager.activateFilter(activeFilter, handler);
   }

   /**
    * Authorizes an indication filter, creating the shared <code>IndicationManager</code> on first use.
    *
    * @param ph The provider handle used to create the <code>IndicationManager</code>
    * @param filter The filter to be authorized.
    */
   protected static synchronized void authorizeFilter(ProviderHandle ph,  CIMInstance filter) throws WBEMException {
      // Same lazy creation as in activateFilter, so the first filter call of any kind decides the
      // handle.
      if (null == mIndicationManager) {
         mIndicationManager = new IndicationManager(ph, "CIM_ConcreteJob");
         mIndicationManager.registerSupportedFilterQueries(JobServiceIndicationFilters.SUPPORTED_INDICATIONS);
      }

      mIndicationManager.authorizeFilter(filter);
   }

   /**
    * Deactivates an indication filter, creating the shared <code>IndicationManager</code> on first use.
    * 
    * @param ph The provider handle used to create the <code>IndicationManager</code>
    * @param deActiveFilter The <code>CIMInstance</code> to be deactivated
    * @param filter The <code>CIMInstance</code> corresponding to the deActiveFilter
    * @throws WBEMException Thrown if the filter cannot be deactivated
    */
   protected static synchronized void deActivateFilter(ProviderHandle ph,  CIMInstance deActiveFilter, CIMInstance filter) throws WBEMException {
      // Deactivating before any activation still creates and configures the manager before
      // delegating.
      if (null == mIndicationManager) {
         mIndicationManager = new IndicationManager(ph,  "CIM_ConcreteJob");
         mIndicationManager.registerSupportedFilterQueries(JobServiceIndicationFilters.SUPPORTED_INDICATIONS);
      }

      mIndicationManager.deactivateFilter(deActiveFilter, filter);
   }

   /**
    * Lookup is case-insensitive because keys are lower-cased, so "CIM_ConcreteJob" and
    * "cim_concretejob" give the same list. The result is never null; an unknown class yields an
    * empty list.
    */
   protected static ArrayList<JobImplementation> getRegisteredImplementations(String className) {
      synchronized (mJobCollection) {
         ArrayList<JobImplementation> list = mJobCollection.get(className.toLowerCase());
         // The copy is taken while holding the lock, so callers can iterate it while other threads
         // register or unregister without disturbing them.
         return new ArrayList<JobImplementation>(null != list ? list : Collections.<JobImplementation>emptyList());
      }
   }

   /**
    * The instance must match a stored job by both class name and InstanceID. If the class table or
    * the key is absent, CIM_ERR_FAILED is thrown and nothing changes.
    */
   public void completeJob(CIMInstance instance) throws WBEMException {
      if (null != instance) {
         synchronized (mJobInstances) {
            Hashtable<String,CIMInstance> hash = mJobInstances.get(instance.getClassName().toLowerCase());
            if (null == hash) {
               throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot mark the specified ConcreteJob as completed because it doesn't exists");
            }
            String key = (String)instance.getPropertyValue(CPN_INSTANCEID);
            if (null == key) {
               throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "The ConcreteJob instance doesn't have a valid " + CPN_INSTANCEID + " property value: " + instance);
            }
            CIMInstance preInstance = hash.get(key);
            if (null == preInstance) {
               throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot mark the specified ConcreteJob as completed because it doesn't exists");
            }

            // Remove the Job Instance from the Collection then Deliver the Indication.
            hash.remove(key);
            // Dropping an emptied class table keeps mJobInstances free of empty maps, so a later
            // completeJob for that class fails at the first lookup.
            if (hash.isEmpty()) {
               mJobInstances.remove(instance.getClassName().toLowerCase());
            }

            if (null != mIndicationManager) {
               // The deletion indication carries the stored instance rather than the argument, so
               // it reflects the last recorded state of the job.
               mIndicationManager.deliverInstanceIndication(IndicationType.InstanceDeletion, preInstance, null);
            }
         }
      } else {
         throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Cannot complete a null ConcreteJob!");
      }
   }

   /**
    * Rejects a second job with the same class and InstanceID, so a create never overwrites an
    * existing job.
    */
   public void createJob(CIMInstance instance) throws WBEMException {
      if (null != instance) {
         synchronized (mJobInstances) {
            Hashtable<String,CIMInstance> hash = mJobInstances.get(instance.getClassName().toLowerCase());
            if (null == hash) {
               // The new table is added to mJobInstances only later, after the key checks pass, so
               // a rejected create leaves no empty table behind.
               hash = new Hashtable<String,CIMInstance>();
            }

            String key = (String)instance.getPropertyValue(CPN_INSTANCEID);
            if (null == key) {
               throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "The ConcreteJob instance doesn't have a valid " + CPN_INSTANCEID + " property value: " + instance);
            }

            CIMInstance preInstance = hash.get(key);
            if (null != preInstance) {
               throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Trying to create a ConcreteJob with an instanceID of \"" + key + "\" but a ConcreteJob with that InstanceID already exists");
            }

            hash.put(key, instance);
            // Re-putting an existing table is harmless; the put is only needed when the table was
            // just created.
            mJobInstances.put(instance.getClassName().toLowerCase(), hash);
         }

         // Unlike completeJob and updateJob, the creation indication is sent after the
         // mJobInstances lock is released.
         if (null != mIndicationManager) {
            mIndicationManager.deliverInstanceIndication(IndicationType.InstanceCreation, instance, null);
         }
      } else {
         throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Cannot create a null ConcreteJob!");
      }
   }

   /**
    * jobImpl must be non-null, since its owning class name is read before any registration. The
    * implementation is filed under the job class, the owning class, each affected class, the
    * method-result class and resultImplClassName; optional names that are null are skipped.
    */
   public void registerImplementation(String jobClassName, String resultImplClassName, JobImplementation jobImpl) {
      if ((null == jobClassName) || (null == jobImpl.getOwningJobElementClassName())) {
         throw new IllegalArgumentException("The ConcreteJob and OwningJobElement class names are required");
      } else {
         registerImplForClass(jobClassName, jobImpl);
         registerImplForClass(jobImpl.getOwningJobElementClassName(), jobImpl);

         // Handle the AffectedJobElementClass array.
         String affectedJobElementClassNames[] = jobImpl.getAffectedJobElementClassName();
         if (null != affectedJobElementClassNames) {
            for (String affClass : affectedJobElementClassNames) {
               registerImplForClass(affClass, jobImpl);
            }
         }

         if (null != jobImpl.getAssociatedJobMethodResultClassName()) {
            registerImplForClass(jobImpl.getAssociatedJobMethodResultClassName(), jobImpl);
         }

         if (null != resultImplClassName) {
            registerImplForClass(resultImplClassName, jobImpl);
         }
      }
   }

   /**
    * Appends without checking for duplicates, so the same implementation can end up listed twice
    * under one name.
    */
   private void registerImplForClass(String className, JobImplementation jobImpl) {
      if (null != className) {
         synchronized (mJobCollection) {
            className = className.toLowerCase();
            ArrayList<JobImplementation> list = mJobCollection.get(className);
            if (null != list) {
               list.add(jobImpl);
            } else {
               list = new ArrayList<JobImplementation>();
               list.add(jobImpl);
            }

            // Only needed for a new list; for an existing one it stores the same list again.
            mJobCollection.put(className, list);
         }
      }
   }

   /**
    * Null names need no checks here because unregisterImplForClass ignores them. Emptied lists
    * stay in the map, and getRegisteredImplementations returns an empty copy for them.
    */
   public void unregisterImplementation(String jobClassName, String resultImplClassName, JobImplementation jobImpl) {
      unregisterImplForClass(jobClassName,  jobImpl);
      unregisterImplForClass(jobImpl.getOwningJobElementClassName(),  jobImpl);

      // Handle the AffectedJobElementClass array.
      String affectedJobElementClassNames[] = jobImpl.getAffectedJobElementClassName();
      if (null != affectedJobElementClassNames) {
         for (String affClass : affectedJobElementClassNames) {
            unregisterImplForClass(affClass, jobImpl);
         }
      }

      unregisterImplForClass(jobImpl.getAssociatedJobMethodResultClassName(), jobImpl);
      unregisterImplForClass(resultImplClassName, jobImpl);
   }

   private void unregisterImplForClass(String className, JobImplementation jobImpl) {
      if (null != className) {
         synchronized (mJobCollection) {
            className = className.toLowerCase();
            ArrayList<JobImplementation> list = mJobCollection.get(className);
            if (null != list) {
               Iterator<JobImplementation> itr = list.iterator();
               while (itr.hasNext()) {
                  // Removal uses equals and continues through the whole list, so every duplicate
                  // entry left by repeated registration is removed.
                  if (jobImpl.equals(itr.next())) {
                     itr.remove();
                  }
               }
            }
         }
      }
   }

   /**
    * The lookup uses the argument's class name, so an update must carry the same class and
    * InstanceID the job was created with. The stored instance is replaced whole.
    */
   public void updateJob(CIMInstance instance) throws WBEMException {
      if (null != instance) {
         synchronized (mJobInstances) {
            Hashtable<String,CIMInstance> hash = mJobInstances.get(instance.getClassName().toLowerCase());
            if (null == hash) {
               throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot update the specified ConcreteJob because it doesn't exists");
            }
            String key = (String)instance.getPropertyValue(CPN_INSTANCEID);
            if (null == key) {
               throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "The ConcreteJob instance doesn't have a valid " + CPN_INSTANCEID + " property value: " + instance);
            }
            CIMInstance preInstance = hash.get(key);
            if (null == preInstance) {
               throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Cannot update the specified ConcreteJob because it doesn't exists");
            }

            hash.put(key, instance);
            if (null != mIndicationManager) {
               // The new and previous instances are both passed, so the modification indication
               // can carry the before and after states.
               mIndicationManager.deliverInstanceIndication(IndicationType.InstanceModification, instance, preInstance);
            }
         }
      } else {
         throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Cannot update a null ConcreteJob!");
      }
   }
}
