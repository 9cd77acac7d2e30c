/*
 * Serves job instances to a WBEM server from the implementations registered with JobService under
 * the requested class name, and hands indication filter activation, authorization and deactivation
 * over to JobService. initialize stores the provider handle that those three filter calls pass
 * along, so it has to run before any of them; until then they pass null. Enumeration lists the job
 * of every implementation that has one, while getInstance returns the first job whose path matches
 * the request. Create, modify, delete, query and method calls all end in an exception.
 */
package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

public class JobServiceConcreteJobProvider implements IndicationProvider, PullInstanceProvider {

    /**
     * Handle supplied by initialize and passed on by each filter call; it stays null until
     * initialize has run.
     */
    private ProviderHandle mHandle;

    /*
     * @see javax.wbem.provider.IndicationProvider#activateFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void activateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
	// Only the filter and the subscription go to JobService; the handler instance is not passed
	// on.
	JobService.activateFilter(mHandle, filter, subscription);
    }

    /*
     * @see javax.wbem.provider.IndicationProvider#authorizeFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void authorizeFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
	// Authorization passes the filter alone, without the handler or the subscription.
	JobService.authorizeFilter(mHandle, filter);
    }

    /*
     * @see javax.wbem.provider.ProviderBase#close()
     */
    public void close() throws WBEMException {}

    /*
     * @see javax.wbem.provider.CreateProvider#createInstance(javax.cim.CIMInstance)
     */
    public CIMObjectPath createInstance(CIMInstance inst) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(inst.getObjectPath(), WBEMOperation.CREATEINSTANCE,
		inst.getClassName());
    }

    /*
     * @see javax.wbem.provider.IndicationProvider#deActivateFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void deActivateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException {
	JobService.deActivateFilter(mHandle, filter, subscription);
    }

    /*
     * @see javax.wbem.provider.DeleteProvider#deleteInstance(javax.cim.CIMObjectPath)
     */
    public void deleteInstance(CIMObjectPath objectPath) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(objectPath, WBEMOperation.DELETEINSTANCE, objectPath
		.getObjectName());
    }

    /*
     * @see javax.wbem.provider.InstanceProvider#enumerateInstances(javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList, String queryLanguage,
	    String query, boolean queryResultClassOnly) throws WBEMException {

	// The class name is lowercased before the lookup, so a request for "CIM_ConcreteJob" looks up
	// "cim_concretejob"; a null list means nothing is registered and leads to an empty iterator.
	ArrayList<JobImplementation> jobImpls = JobService
		.getRegisteredImplementations(classPath.getObjectName().toLowerCase());
	CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

	if (null != jobImpls) {
	    for (JobImplementation jobImpl : jobImpls) {
		CIM_ConcreteJob job = jobImpl.getJob();
		// Implementations without a job contribute nothing; each remaining job is added as
		// returned, with propertyList and the query left unapplied.
		if (null != job) {
		    iter.add(job.getCIMInstance(classPath));
		}
	    }
	}

	// done() is called after the last add and before the iterator is handed back.
	iter.done();
	return iter;
    }

    /*
     * @see javax.wbem.provider.ExecuteQueryProvider#execQuery(javax.cim.CIMObjectPath, java.lang.String, java.lang.String)
     */
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectPath, String queryLanguage, String query)
    throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(objectPath, WBEMOperation.EXECUTEQUERY, objectPath
		.getObjectName());
    }

    /*
     * @see javax.wbem.provider.InstanceProvider#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    public CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList) throws WBEMException {
	// The same lowercased lookup as enumerateInstances, so both find the same registrations.
	ArrayList<JobImplementation> jobImpls = JobService.getRegisteredImplementations(objectPath.getObjectName().toLowerCase());
	if (null != jobImpls) {
	    for (JobImplementation jobImpl : jobImpls) {
		CIM_ConcreteJob job = jobImpl.getJob();
		// Each job's path is built against the request path and compared as a model path; the
		// first match wins, so if two implementations yield the same path only the earlier one in
		// the list is returned.
		if (null != job && (job.getCIMObjectPath(objectPath).equalsModelPath(objectPath))) {
		    return job.getCIMInstance(objectPath);
		}
	    }
	}

	// Reached both when nothing is registered for the class and when no job path matches.
	throw WBEMOperationErrors.getInstanceNotFoundException(objectPath, WBEMOperation.GETINSTANCE, null);
    }

    /*
     * @see javax.wbem.provider.ProviderBase#initialize(javax.wbem.provider.ProviderHandle)
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
	// Must run before activateFilter, authorizeFilter or deActivateFilter, because each of them
	// passes this handle to JobService.
	this.mHandle = handle;
    }

    /*
     * @see javax.wbem.provider.InvokeMethodProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
     */
    public Object invokeMethod(CIMObjectPath objectPath, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
    throws WBEMException {
	throw WBEMOperationErrors.getMethodNotSupportedException(objectPath, methodName, WBEMOperation.INVOKEMETHOD);
    }

    /*
     * @see javax.wbem.provider.ModifyProvider#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
     */
    public void modifyInstance(CIMInstance inst, String[] propertyList) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(inst.getObjectPath(), WBEMOperation.MODIFYINSTANCE,
		inst.getClassName());
    }
}
