// Stand-in for the CIM server's API (javax.cim), written from how src/ calls it.
package javax.cim;

/**
 * A method argument. The providers only name it in their invokeMethod signatures.
 */
public class CIMArgument<E> {
}
