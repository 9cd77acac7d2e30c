// Stand-in for the CIM server's API (javax.wbem.provider), written from how src/ calls it.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * What the server calls to follow an association class from the object at one of its ends.
 */
public interface PullAssociatorProvider {
   CloseableIterator<CIMInstance> associators(CIMObjectPath associationClassPath, CIMObjectPath objectPath, String resultClass, String role, String resultRole, String[] propertyList, String queryLanguage, String query, boolean queryResultClassOnly) throws WBEMException;

   CloseableIterator<CIMInstance> references(CIMObjectPath associationClassPath, CIMObjectPath objectPath, String role, String[] propertyList, String queryLanguage, String query, boolean queryResultClassOnly) throws WBEMException;
}
