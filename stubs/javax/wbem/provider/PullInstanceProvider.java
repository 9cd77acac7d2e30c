// Stand-in for the CIM server's API (javax.wbem.provider), written from how src/ calls it.
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * What the server calls to start and stop a provider and to serve its class's instances.
 */
public interface PullInstanceProvider {
   void initialize(ProviderHandle handle) throws WBEMException;

   void close() throws WBEMException;

   CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath classPath, String[] propertyList, String queryLanguage, String query, boolean queryResultClassOnly) throws WBEMException;

   CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList) throws WBEMException;

   CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectPath, String queryLanguage, String query) throws WBEMException;

   CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

   void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;

   void deleteInstance(CIMObjectPath objectPath) throws WBEMException;

   Object invokeMethod(CIMObjectPath objectPath, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException;
}
