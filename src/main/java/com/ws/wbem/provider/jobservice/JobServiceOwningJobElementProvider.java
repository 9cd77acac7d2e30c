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
 * Provides OwningJobElement association instances linking the jobs registered
 * with the JobService to their owning elements.
 */
public class JobServiceOwningJobElementProvider
	implements IndicationProvider,PullInstanceProvider,PullAssociatorProvider
{
	/* Property name for OwningElement */
	private static final String CPN_OWNINGELEMENT="OwningElement";

	/* Property name for OwnedElement */
	private static final String CPN_OWNEDELEMENT="OwnedElement";

	/* The ProviderHandle object */
	private ProviderHandle mHandle;

	/* Filters are not supported */
	public void activateFilter(CIMInstance filter,CIMInstance handler,CIMInstance subscription)
	throws WBEMException
	{
		// Indication filters are refused outright, so no indications are ever raised for this
		// class.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * Returns the association only when both key references match one registered job and its
	 * owning element; any mismatch raises instance-not-found.
	 */
	public CIMInstance getInstance(CIMObjectPath instanceName,String[] propList)
	throws WBEMException
	{
		//Compare to the registered "OwnedElement" information
		CIMObjectPath owner,ownerInst;
		ArrayList<JobImplementation> al;
		Iterator<JobImplementation> iter;

		//Grab 'OwnedElement' objectpath
		owner=(CIMObjectPath)instanceName.getKeyValue(CPN_OWNEDELEMENT);
		// A missing OwnedElement key or value goes straight to the not-found error instead of
		// scanning the registrations.
		if (null!=owner)
		{
			//Retrieve registered objects
			al=JobService.getRegisteredImplementations(instanceName.getObjectName());

			// A class with no registrations yields not-found rather than an empty result.
			if (null!=al)
			{
				for (iter=al.iterator(); iter.hasNext();)
				{
					JobImplementation impl=iter.next();
					//Compare to owned element
					if (null!=impl.getJob() && owner.equalsModelPath(impl.getJob().getCIMObjectPath(instanceName)))
					{
						CIMObjectPath owningElement=impl.getOwningElement();
						ownerInst=(CIMObjectPath)instanceName.getKeyValue(CPN_OWNINGELEMENT);
						// A key whose OwningElement differs from the registered one is not found,
						// and a job registered without an owning element can never be looked up.
						if (null!=owningElement && owningElement.equalsModelPath(ownerInst))
						{
							//Generate new instance and return it
							return generateInstance(impl.getOwningJobElementClassName(),instanceName,owningElement,owner)
								.filterProperties(propList);
						}
						//Only the first matching job is considered
						break;
					}
				}
			}
		}

		throw WBEMOperationErrors
			.getInstanceNotFoundException(instanceName,WBEMOperation.GETINSTANCE,null);
	}
	
	/**
	 * The handle is kept for associators, which reads owning-element instances back through it.
	 */
	public void initialize(ProviderHandle handle)
		throws WBEMException
	{
		this.mHandle=handle;
	}

	/**
	 * Modification is not supported.
	 */
	public void modifyInstance(CIMInstance inst,String[] propList)
	throws WBEMException
	{
		// Modification, creation and deletion all raise operation-not-supported, so this
		// association can be read but never changed through this provider.
		throw WBEMOperationErrors
			.getOperationNotSupportedByProviderException(inst.getObjectPath(),WBEMOperation.MODIFYINSTANCE,inst.getClassName());
	}
	
	public CIMObjectPath createInstance(CIMInstance inst)
		throws WBEMException
	{
		throw WBEMOperationErrors
			.getOperationNotSupportedByProviderException(inst.getObjectPath(),WBEMOperation.CREATEINSTANCE,inst.getClassName());
	}
	
	public void deleteInstance(CIMObjectPath instanceName)
		throws WBEMException
	{
		throw WBEMOperationErrors
			.getOperationNotSupportedByProviderException(instanceName,WBEMOperation.DELETEINSTANCE,instanceName.getObjectName());
	}

	/**
	 * Builds one association instance per registered job that has both a job and an owning
	 * element, keeps those the FQL query accepts, and trims each to propList.
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath,String[] propList,String lang,String filter,boolean queryResultClassOnly)
		throws WBEMException
	{
		CloseableAddableIterator<CIMInstance> cai;
		ArrayList<JobImplementation> al;
		Iterator<JobImplementation> iter;
		FQLParser parser;
		CIMObjectPath owningObjectPath,ownerPath;
		CIMInstance ci;

		//Create closeable addable iterator
		cai=new CloseableAddableIterator<CIMInstance>();
		
		al=JobService.getRegisteredImplementations(classPath.getObjectName());

		// A class with no registrations yields an empty, completed iterator, and the query parser
		// is never built.
		if (null!=al)
		{
			//Create FQL parser
			parser = FQLParser.getFQLParser(lang,filter,classPath,WBEMOperation.ENUMERATEINSTANCES);
	
			//Loop through all registered Jobs
			for (iter=al.iterator(); iter.hasNext();)
			{
				JobImplementation impl=iter.next();

				CIM_ConcreteJob job=impl.getJob();
				// Registrations with no job or no owning element have no association to report and
				// are silently skipped.
				if (null!=job)
				{
					//Grab owning element
					owningObjectPath=impl.getOwningElement();
					if (null!=owningObjectPath)
					{
						//Grab owned element
						ownerPath=job.getCIMObjectPath(classPath);
						//Generate CIMInstance representing the association
						ci = generateInstance(impl.getOwningJobElementClassName(),classPath,owningObjectPath,ownerPath);

						//Match against FQL
						if (parser.evaluate(ci))
						{
							//Add filtered property version
							cai.add(ci.filterProperties(propList));
						}
					}
				}
			}
		}
		
		//Finalize iterator
		cai.done();
		
		// The iterator is already marked done, so the caller only drains results that are fully
		// built.
		return cai;
	}
	
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath classPath,String lang,String query)
		throws WBEMException
	{
		// Queries are only accepted as filters on enumeration or association calls, never as a
		// standalone request.
		throw WBEMOperationErrors
			.getOperationNotSupportedByProviderException(classPath,WBEMOperation.EXECUTEQUERY,classPath.getObjectName());
	}

	/* Filters are not supported */
	public void deActivateFilter(CIMInstance filter,CIMInstance handler,CIMInstance subscription)
	throws WBEMException
	{
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/* Filters are not supported */
	public void authorizeFilter(CIMInstance filter,CIMInstance handler,CIMInstance subscription)
	throws WBEMException
	{
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	public Object invokeMethod(CIMObjectPath instanceName,String methodName,CIMArgument<?>[] inArgs,CIMArgument<?>[] outArgs)
	throws WBEMException
	{
		// No extrinsic methods exist on this association, so every invocation reports
		// no-such-method.
		throw WBEMOperationErrors.getNoSuchMethodException(instanceName,methodName,WBEMOperation.INVOKEMETHOD);
	}

	/**
	 * Given either end of the association, returns the instances at the other end: the owning
	 * element for a job, or each job of an owning element.
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocClassPath,CIMObjectPath objPath,String resultClass,String role,String resultRole,String[] propList,String lang,String filter,boolean queryResultClassOnly)
	throws WBEMException
	{
		//Parameter to return
		CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();

		//Grab class name, assume it is valid
		String className=assocClassPath.getObjectName();

		//Grab implementations to work with
		ArrayList<JobImplementation> al=JobService.getRegisteredImplementations(className);

		//Check if null
		if (null!=al)
		{
			//Create query parser
			FQLParser parser=FQLParser.getFQLParser(lang,filter,assocClassPath,WBEMOperation.OPENASSOCIATORS);
			//Grab owner object path as in object path representing actual Job
			CIM_ConcreteJob job;
			CIMObjectPath ownerObjectPath,references;
			CIMInstance ci;
			// Given the job, the loop stops at the first implementation whose job matches; given the
			// owning element, every job that it owns is returned.
			for (Iterator<JobImplementation> iter=al.iterator();
				iter.hasNext();)
			{
				JobImplementation impl=iter.next();
				//Compare desired class name with owner's class name
				String refClass=impl.getOwningJobElementClassName();
				// The association class match ignores case, and registrations with a null
				// association class name, job or owning element are skipped rather than failing.
				if ((null!=refClass)&&(refClass.equalsIgnoreCase(assocClassPath.getObjectName()))&&(null!=impl.getJob())&&(null!=impl.getOwningElement()))
				{
					//Grab job
					job=impl.getJob();
					//Grab job object path
					ownerObjectPath=job.getCIMObjectPath(objPath);
					//Grab owning element
					references=impl.getOwningElement();
					//Check which end of the association the object is
					if (objPath.equalsModelPath(ownerObjectPath))
					{
						//We are looking for owning element
						ci=mHandle.getInstance(references,propList);

						//Apply parser
						if (parser.evaluate(ci))
						{
							//Add filtered instance
							cai.add(ci.filterProperties(propList));
						}

						//Break loop
						break;
					}
					else if (objPath.equalsModelPath(references))
					{
						//Return Job object given reference for OWNING ELEMEMNT
						ci=job.getCIMInstance(objPath);

						//Apply parser
						if (parser.evaluate(ci))
						{
							//Add filtered instance
							cai.add(ci.filterProperties(propList));
						}
					}
				}
			}
		}

		//Complete iterator
		cai.done();

		//Return iterator
		return cai;
	}

	/**
	 * Given either end of the association, returns the association instance itself; both branches
	 * build the same instance and differ only in which end matched.
	 */
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocClassPath,CIMObjectPath objPath,String role,String[] propList,String lang,String filter,boolean queryResultClassOnly)
	throws WBEMException
	{
		//Parameter to return
		CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();

		//Grab class name, assume it is valid
		String className=assocClassPath.getObjectName();

		//Grab implementations to work with
		ArrayList<JobImplementation> al=JobService.getRegisteredImplementations(className);

		//Check if null
		if (null!=al)
		{
			//Create query parser
			FQLParser parser=FQLParser.getFQLParser(lang,filter,assocClassPath,WBEMOperation.OPENREFERENCES);
			//Grab owner object path as in object path representing actual Job
			CIM_ConcreteJob job;
			CIMObjectPath ownerObjectPath,references;
			CIMInstance ci;
			// Given the job, only the first registration whose job equals objPath yields a result;
			// the loop breaks after it even if the filter rejects the instance. Given the owning
			// element, every registration that names it yields its association.
			for (Iterator<JobImplementation> iter=al.iterator();
				iter.hasNext();)
			{
				JobImplementation impl=iter.next();
				//Compare desired class name with owner's class name
				String refClass=impl.getOwningJobElementClassName();
				if ((null!=refClass)&&(refClass.equalsIgnoreCase(assocClassPath.getObjectName()))&&(null!=impl.getJob())&&(null!=impl.getOwningElement()))
				{
					//Grab job
					job=impl.getJob();
					//Grab job object path
					ownerObjectPath=job.getCIMObjectPath(objPath);
					//Grab owning element
					references=impl.getOwningElement();
					//Check which end of the association the object is
					if (objPath.equalsModelPath(ownerObjectPath))
					{
						//Generate new instance
						ci=generateInstance(impl.getOwningJobElementClassName(),objPath,references,ownerObjectPath);

						//Apply parser
						if (parser.evaluate(ci))
						{
							//Add filtered instance
							cai.add(ci.filterProperties(propList));
						}

						//Break loop over all instances
						break;
					}
					else if (objPath.equalsModelPath(references))
					{
						//Generate new instance
						ci=generateInstance(impl.getOwningJobElementClassName(),objPath,references,ownerObjectPath);

						//Apply parser
						if (parser.evaluate(ci))
						{
							//Add filtered instance
							cai.add(ci.filterProperties(propList));
						}
					}
				}
			}
		}

		//Complete iterator
		cai.done();

		//Return iterator
		return cai;
	}

	//Generates CIMInstance
	private CIMInstance generateInstance(String className,CIMObjectPath objectPath,CIMObjectPath owningElement,CIMObjectPath ownedElement)
	{
		//Generate target object path
		CIMObjectPath target = generateObjectPath(className,objectPath,owningElement,ownedElement);
		
		//Create new instance
		CIMProperty[] properties = new CIMProperty[]
 		{
			new CIMProperty(
				CPN_OWNINGELEMENT,
				new CIMDataType(owningElement.getObjectName()),
				owningElement,
				true
			),
			new CIMProperty(
				CPN_OWNEDELEMENT,
				new CIMDataType(ownedElement.getObjectName()),
				ownedElement,
				true
			)
		};

		// The instance carries the same two references as its key properties, so each property
		// also appears in the object path.
		return new CIMInstance(target,properties);
	}
	
	/**
	 * Both key properties are references typed by their target's class name, and the path reuses
	 * the request's scheme, host, port and namespace so results stay within the requested
	 * namespace.
	 */
	private CIMObjectPath generateObjectPath(String className,CIMObjectPath objectPath,CIMObjectPath owningElement,CIMObjectPath ownedElement)
	{
		CIMProperty[] properties=new CIMProperty[]
		{
			new CIMProperty(
				CPN_OWNINGELEMENT,
				new CIMDataType(owningElement.getObjectName()),
				owningElement,
				true
			),
			new CIMProperty(
				CPN_OWNEDELEMENT,
				new CIMDataType(ownedElement.getObjectName()),
				ownedElement,
				true
			)
		};

		return new CIMObjectPath(objectPath.getScheme(),objectPath.getHost(),objectPath.getPort(),objectPath.getNamespace(),className,properties);
	}

	public void close()
	throws WBEMException
	{
		return;
	}
}
