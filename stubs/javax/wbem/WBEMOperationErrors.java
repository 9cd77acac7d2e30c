// Stand-in for the CIM server's API (javax.wbem), written from how src/ calls it.
package javax.wbem;

import javax.cim.CIMObjectPath;

/**
 * Builds the errors a provider answers with, each with its fitting CIM status code.
 */
public class WBEMOperationErrors {
   public static WBEMException getOperationNotSupportedByProviderException(CIMObjectPath path, WBEMOperation operation, String className) {
      return new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, operation + " is not supported for " + className);
   }

   public static WBEMException getInstanceNotFoundException(CIMObjectPath path, WBEMOperation operation, String message) {
      return new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, operation + " found no instance " + path + (null != message ? ": " + message : ""));
   }

   public static WBEMException getNoSuchMethodException(CIMObjectPath path, String methodName, WBEMOperation operation) {
      return new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, "No method " + methodName + " on " + path);
   }

   public static WBEMException getMethodNotSupportedException(CIMObjectPath path, String methodName, WBEMOperation operation) {
      return new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE, "Method " + methodName + " is not supported on " + path);
   }
}
