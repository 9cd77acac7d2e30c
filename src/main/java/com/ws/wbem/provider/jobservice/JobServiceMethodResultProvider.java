/*
 * Serves method result instances from the implementations registered with JobService under the
 * requested class name. Enumeration adds the method result of every implementation that has one,
 * and getInstance returns the first one whose path, built against the request, equals the request
 * as a model path. Indication filter calls are refused with CIM_ERR_NOT_SUPPORTED, and create,
 * modify, delete, query and method calls end in exceptions, so instances can only be read.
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

/**
 * Job Service implementation of the CIM_MethodResult provider
 */
public class JobServiceMethodResultProvider
    implements IndicationProvider, PullInstanceProvider {

    private ProviderHandle mHandle;

    /*
     * @see javax.wbem.provider.IndicationProvider#activateFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void activateFilter(CIMInstance filter, CIMInstance handler,
	    CIMInstance subscription) throws WBEMException {
	// Activation, authorization and deactivation are all refused, so no subscription on method
	// results can be set up through this provider.
	throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*
     * @see javax.wbem.provider.IndicationProvider#authorizeFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void authorizeFilter(CIMInstance filter, CIMInstance handler,
	    CIMInstance subscription) throws WBEMException {
	throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*
     * @see javax.wbem.provider.ProviderBase#close()
     */
    public void close() throws WBEMException {
    }

    /*
     * @see javax.wbem.provider.CreateProvider#createInstance(javax.cim.CIMInstance)
     */
    public CIMObjectPath createInstance(CIMInstance inst) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(
		inst.getObjectPath(), WBEMOperation.CREATEINSTANCE, inst
		.getClassName());
    }

    /*
     * @see javax.wbem.provider.IndicationProvider#deActivateFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void deActivateFilter(CIMInstance filter, CIMInstance handler,
	    CIMInstance subscription) throws WBEMException {
	throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*
     * @see javax.wbem.provider.DeleteProvider#deleteInstance(javax.cim.CIMObjectPath)
     */
    public void deleteInstance(CIMObjectPath objectPath) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(
		objectPath, WBEMOperation.DELETEINSTANCE, objectPath.getObjectName());
    }

    /*
     * @see javax.wbem.provider.InstanceProvider#enumerateInstances(javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> enumerateInstances(
	    CIMObjectPath classPath, String[] propertyList, String queryLanguage,
	    String query, boolean queryResultClassOnly) throws WBEMException {

	// The class name is passed unchanged, whereas JobServiceConcreteJobProvider lowercases it
	// first; a null list means nothing is registered for this class and leads to an empty
	// iterator.
	ArrayList<JobImplementation> jobImpls = 
	    JobService.getRegisteredImplementations(classPath.getObjectName());
	
	CloseableAddableIterator<CIMInstance> iter = 
	    new CloseableAddableIterator<CIMInstance>();
	
	if (null != jobImpls) {
	    // Okay, iterate through all the registered implementations
	    for (JobImplementation jobImpl : jobImpls) {
		CIM_MethodResult methodResult = jobImpl.getMethodResult();
		// Implementations without a method result are skipped; each remaining instance is added
		// whole, with propertyList and the query left unapplied.
		if (null != methodResult) {
		    iter.add(methodResult.getCIMInstance(classPath));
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
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectPath,
	    String queryLanguage, String query) throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(
		objectPath, WBEMOperation.EXECUTEQUERY, objectPath
		    .getObjectName());
    }

    /*
     * @see javax.wbem.provider.InstanceProvider#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
     */
    public CIMInstance getInstance(CIMObjectPath objectPath,
	    String[] propertyList) throws WBEMException {
	// A null list here means no implementation is registered for this class, which goes straight
	// to the not-found exception.
	ArrayList<JobImplementation> jobImpls = JobService.getRegisteredImplementations(objectPath.getObjectName());
	
	// Iterate through only registered implementations of the type requested
	if (null != jobImpls) { 
	    for (JobImplementation jobImpl : jobImpls) {
		CIM_MethodResult mr = jobImpl.getMethodResult();
		// Each method result path is built against the request path and compared as a model path;
		// the first match in list order is returned, so if two implementations yield the same path
		// the later one is never reached.
		if ((null != mr) && ((mr.getCIMObjectPath(objectPath)).equalsModelPath(objectPath))) {
		    return mr.getCIMInstance(objectPath);
		}
	    }
	}
	
	// Thrown both when nothing is registered for the class and when no method result path matches.
	throw WBEMOperationErrors.getInstanceNotFoundException(objectPath,
		WBEMOperation.GETINSTANCE, null);
    }

    /*
     * @see javax.wbem.provider.ProviderBase#initialize(javax.wbem.provider.ProviderHandle)
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
	this.mHandle = handle;
    }

    /*
     * @see javax.wbem.provider.InvokeMethodProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
     */
    public Object invokeMethod(CIMObjectPath objectPath, String methodName,
	    CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
    throws WBEMException {
	// Every method name is rejected with a no-such-method error, whereas the job provider reports
	// method-not-supported instead.
	throw WBEMOperationErrors.getNoSuchMethodException(objectPath,
		methodName, WBEMOperation.INVOKEMETHOD);
    }

    /*
     * @see javax.wbem.provider.ModifyProvider#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
     */
    public void modifyInstance(CIMInstance inst, String[] propertyList)
    throws WBEMException {
	// Modification is refused with operation-not-supported, like create and delete.
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(
		inst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, inst
		.getClassName());
    }
}
