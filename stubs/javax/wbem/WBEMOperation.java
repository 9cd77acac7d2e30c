// Stand-in for the CIM server's API (javax.wbem), written from how src/ calls it.
package javax.wbem;

/**
 * The client operations that the providers name in their errors and queries.
 */
public enum WBEMOperation {
   CREATEINSTANCE, DELETEINSTANCE, ENUMERATEINSTANCES, EXECUTEQUERY, GETINSTANCE, INVOKEMETHOD, MODIFYINSTANCE, OPENASSOCIATORS, OPENREFERENCES
}
