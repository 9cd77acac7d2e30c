package com.ws.wbem.provider.jobservice;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;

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
 * Job Service implementation of the CIM_AssociatedJobMethodResult provider
 */
public class JobServiceAsssociatedJobMethodResultProvider
    implements IndicationProvider, PullInstanceProvider, PullAssociatorProvider {

    /**
     * Property names of the association's two reference keys; the same names are used to build
     * object paths and to read keys back in getInstance.
     */
    private static final String CPN_JOB = "Job";
    private static final String CPN_JOBPARAMETERS = "JobParameters";

    /*
     * @see javax.wbem.provider.IndicationProvider#activateFilter(javax.cim.CIMInstance, javax.cim.CIMInstance, javax.cim.CIMInstance)
     */
    public void activateFilter(CIMInstance filter, CIMInstance handler,
	    CIMInstance subscription) throws WBEMException {
	throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    /*
     * @see javax.wbem.provider.PullAssociatorProvider#associators(javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> associators(
	    CIMObjectPath associationPath, CIMObjectPath objectPath,
	    String resultClass, String role, String resultRole,
	    String[] propertyList, String queryLanguage, String query,
	    boolean queryResultClassOnly) throws WBEMException {

	// Results are collected up front and then closed, so the caller gets a finished iterator even
	// when nothing matches.
	CloseableAddableIterator<CIMInstance> iter =
		new CloseableAddableIterator<CIMInstance>();

	// Implementations are looked up by the passed object's class, so only jobs registered under
	// that class are considered.
	ArrayList<JobImplementation> jobImpls = JobService
	    .getRegisteredImplementations(objectPath.getObjectName());

	if (null != jobImpls) {
	    // The query filter is applied to the instance at the other end, job or method result.
	    FQLParser parser = FQLParser.getFQLParser(queryLanguage, query,
		    associationPath, WBEMOperation.OPENASSOCIATORS);

	    for (JobImplementation jobImpl : jobImpls) {
		String jobMethodResultClassName = jobImpl.getAssociatedJobMethodResultClassName();
		// Implementations without a job or method result have no association and are skipped.
		if (jobMethodResultClassName != null && null != jobImpl.getJob() && null != jobImpl.getMethodResult()) {
		    // The requested association class must equal the implementation's association class name,
		    // ignoring case; otherwise the implementation is skipped.
		    if (jobMethodResultClassName.equalsIgnoreCase(associationPath.getObjectName())) {

			CIM_ConcreteJob job = jobImpl.getJob();
			CIMObjectPath jobObjPath = job.getCIMObjectPath(objectPath);
			CIM_MethodResult methodResult = jobImpl.getMethodResult();

			// Match is by model path, so host and namespace differences do not prevent a match.
			if (objectPath.equalsModelPath(jobObjPath)) {
			    // We were passed in a job model path
			    CIMInstance mrInst = methodResult.getCIMInstance(objectPath);
			    // Given the job, the associated method result is returned only if it passes the query.
			    if (parser.evaluate(mrInst)) {
				iter.add(mrInst.filterProperties(propertyList));
			    }
			    // Stops at the first implementation whose job matches; later implementations are
			    // never checked.
			    break;

			} else if (objectPath.equalsModelPath(methodResult
				.getCIMObjectPath(objectPath))) {
			    // We were passed an method result object path
			    CIMInstance jobInst = job.getCIMInstance(objectPath);
			    // Given the method result, the job is returned only if it passes the query.
			    if (parser.evaluate(jobInst)) {
				iter.add(jobInst.filterProperties(propertyList));
			    }
			    // Only the first implementation whose method result matches contributes a result.
			    break;
			}
		    }
		}
	    }
	}

	// done() must run on every path, including when no implementation is registered, so the
	// iterator ends cleanly.
	iter.done();
	return iter;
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
		objectPath, WBEMOperation.DELETEINSTANCE, objectPath
		    .getObjectName());
    }

    /*
     * @see javax.wbem.provider.InstanceProvider#enumerateInstances(javax.cim.CIMObjectPath, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> enumerateInstances(
	    CIMObjectPath classPath, String[] propertyList, String queryLanguage,
	    String query, boolean queryResultClassOnly) throws WBEMException {

	// A null list means no implementations are registered for this class, and an empty iterator is
	// returned.
	ArrayList<JobImplementation> jobImpls = JobService
	    .getRegisteredImplementations(classPath.getObjectName());

	CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

	if (null != jobImpls) {

	    FQLParser parser = FQLParser.getFQLParser(queryLanguage, query,
		    classPath, WBEMOperation.ENUMERATEINSTANCES);

	    for (JobImplementation jobImpl : jobImpls) {
		CIM_ConcreteJob job = jobImpl.getJob();
		CIM_MethodResult methodResult = jobImpl.getMethodResult();
		// Implementations without a job or method result produce no association instance.
		if (null != job && null != methodResult) {
		    CIMObjectPath jobObjectPath = job.getCIMObjectPath(classPath);
		    // Each instance is built from paths only; the job and method result instances
		    // themselves are not fetched.
		    CIMInstance inst = this.generateInstance(jobImpl.getAssociatedJobMethodResultClassName(), classPath, methodResult
			    .getCIMObjectPath(classPath), jobObjectPath);
		    if (parser.evaluate(inst)) {
			iter.add(inst.filterProperties(propertyList));
		    }
		}
	    }
	}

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
     * Generates an instance of AssociatedJobMethodResult
     * from a method result object path and a job object path.
     */
    private CIMInstance generateInstance(String associationClassName, CIMObjectPath associationClassPath, CIMObjectPath methodResult, CIMObjectPath job) {
	// Key properties are duplicated into both the object path and the instance, so the instance
	// matches its own path.
	CIMObjectPath objectPath = this.generateObjectPath(associationClassName, associationClassPath, methodResult, job);

	CIMProperty[] propArr = new CIMProperty[] {
		new CIMProperty(CPN_JOBPARAMETERS, new CIMDataType(methodResult.getObjectName()),
			methodResult, true),
			new CIMProperty(CPN_JOB, new CIMDataType(job.getObjectName()),
				job, true) 
	};

	return new CIMInstance(objectPath, propArr);
    }

    /*
     * Generates a CIMObjectPath for AssociatedJobMethodResult.
     */
    private CIMObjectPath generateObjectPath(String associationClassName,
	    CIMObjectPath associationClassPath, CIMObjectPath methodResult, CIMObjectPath job) {
	// Both references are keys, so two association instances are equal only when job and method
	// result both match.
	CIMProperty[] properties = new CIMProperty[] {
		new CIMProperty(CPN_JOBPARAMETERS, new CIMDataType(methodResult
		    .getObjectName()), methodResult, true),
		    new CIMProperty(CPN_JOB, new CIMDataType(job.getObjectName()),
			    job, true) };

	// Scheme, host, port and namespace come from the request path; only the class name comes from
	// the implementation.
	return new CIMObjectPath(associationClassPath.getScheme(), 
		associationClassPath.getHost(),
		associationClassPath.getPort(),
		associationClassPath.getNamespace(), 
		associationClassName,
		properties);
    }


    /*
     * Retrieves an instance of a AssociatedJobMethodResult
     * from an object path.
     */
    public CIMInstance getInstance(CIMObjectPath objectPath,
	    String[] propertyList) throws WBEMException {
	
	// Reads the Job key from the requested path.
	CIMObjectPath jobPath = (CIMObjectPath)objectPath.getKeyValue(CPN_JOB);
	
	if (null != jobPath) {
	    ArrayList<JobImplementation> jobImpls = JobService.getRegisteredImplementations(objectPath.getObjectName());
	    if (null != jobImpls) {
		for (JobImplementation jobImpl : jobImpls) {
		    // The job is located first; the JobParameters key is checked only against that job's
		    // method result.
		    if (null != jobImpl.getJob() && jobPath.equalsModelPath(jobImpl.getJob().getCIMObjectPath(objectPath))) { 
			CIM_MethodResult methodResult = jobImpl.getMethodResult();
			CIMObjectPath inParam = (CIMObjectPath) objectPath.getKeyValue(CPN_JOBPARAMETERS);
			// A missing JobParameters key or method result, or a key naming a different method
			// result, ends the search with not found.
			if (null != inParam && null != methodResult && inParam.equalsModelPath(methodResult.getCIMObjectPath(objectPath))) {
			    // It's a match!
			    return generateInstance(jobImpl.getAssociatedJobMethodResultClassName(), objectPath, inParam, jobPath).filterProperties(propertyList);
			}
			// Only the first implementation owning the job is considered
			break;
		    }
		}
	    }
	}

	// Reached when no key, registration or match is found.
	throw WBEMOperationErrors.getInstanceNotFoundException(objectPath,
		WBEMOperation.GETINSTANCE, null);
    }

    /*
     * @see javax.wbem.provider.ProviderBase#initialize(javax.wbem.provider.ProviderHandle)
     */
    public void initialize(ProviderHandle handle) throws WBEMException {
    }

    /*
     * @see javax.wbem.provider.InvokeMethodProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
     */
    public Object invokeMethod(CIMObjectPath objectPath, String methodName,
	    CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
    throws WBEMException {
	throw WBEMOperationErrors.getNoSuchMethodException(objectPath,
		methodName, WBEMOperation.INVOKEMETHOD);
    }

    /*
     * @see javax.wbem.provider.ModifyProvider#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
     */
    public void modifyInstance(CIMInstance inst, String[] propertyList)
    throws WBEMException {
	throw WBEMOperationErrors.getOperationNotSupportedByProviderException(
		inst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, inst
		    .getClassName());
    }

    /*
     * @see javax.wbem.provider.PullAssociatorProvider#references(javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean)
     */
    public CloseableIterator<CIMInstance> references(CIMObjectPath associationPath,
	    CIMObjectPath objectPath, String role,
	    String[] propertyList, String queryLanguage, String query,
	    boolean queryResultClassOnly) throws WBEMException {

	CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

	// Same lookup as associators, but each result here is a generated association instance, not
	// the far-end object.
	ArrayList<JobImplementation> jobImpls = JobService.getRegisteredImplementations(objectPath.getObjectName());
	if (null != jobImpls) {
	    FQLParser parser = FQLParser.getFQLParser(queryLanguage, query, associationPath, WBEMOperation.OPENREFERENCES);
	    for (JobImplementation jobImpl : jobImpls) {
		String jobMethodResultClassName = jobImpl.getAssociatedJobMethodResultClassName();
		if (jobMethodResultClassName != null && null != jobImpl.getJob() && null != jobImpl.getMethodResult()) { 
		    if (jobMethodResultClassName.equalsIgnoreCase(associationPath.getObjectName())) {

			CIMObjectPath jobObjPath = jobImpl.getJob().getCIMObjectPath(objectPath);
			CIMObjectPath methodResultPath = jobImpl.getMethodResult().getCIMObjectPath(objectPath);

			// Both branches build the same instance with both references filled, so the side that
			// was passed in does not change the result.
			if (objectPath.equalsModelPath(jobObjPath)) {
			    // We were passed a job object path
			    CIMInstance inst = generateInstance(jobImpl.getAssociatedJobMethodResultClassName(), objectPath, methodResultPath, jobObjPath);
			    if (parser.evaluate(inst)) {
				iter.add(inst.filterProperties(propertyList));
			    }
			    // Only the first matching implementation contributes; the breaks keep one result
			    // per call.
			    break;

			} else if (objectPath.equalsModelPath(methodResultPath)) {
			    // We were passed a method result object path
			    // We just generate the instance with job object path populated
			    CIMInstance inst = generateInstance(jobImpl.getAssociatedJobMethodResultClassName(), objectPath, methodResultPath, jobObjPath);
			    if (parser.evaluate(inst)) {
				iter.add(inst.filterProperties(propertyList));
			    }
			    break;
			}
		    }
		}
	    }
	}

	iter.done();
	return iter;
    }
}
