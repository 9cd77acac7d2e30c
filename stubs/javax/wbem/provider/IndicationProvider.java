// Stand-in for the CIM server's API (javax.wbem.provider), written from how src/ calls it.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * What the server calls when a client subscribes to, or drops, indications of a provider's class.
 */
public interface IndicationProvider {
   void authorizeFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException;

   void activateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException;

   void deActivateFilter(CIMInstance filter, CIMInstance handler, CIMInstance subscription) throws WBEMException;
}
