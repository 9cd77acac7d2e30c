// Stand-in for the CIM server's API (javax.wbem.provider), written from how src/ calls it.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * The server as a provider sees it: where it reads other classes' instances and hands on its
 * indications.
 */
public interface ProviderHandle {
   CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList) throws WBEMException;

   void deliverIndication(CIMInstance indication) throws WBEMException;
}
