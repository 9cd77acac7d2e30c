// Stand-in for the CIM server's API (javax.cim), written from how src/ calls it.
package javax.cim;

/**
 * The type of a property: a simple type, or a reference to instances of a class. Nothing here
 * reads a property's type, so a type holds no more than its identity.
 */
public class CIMDataType {
   public static final CIMDataType STRING_T = new CIMDataType(null);
   public static final CIMDataType UINT16_T = new CIMDataType(null);
   public static final CIMDataType OBJECT_T = new CIMDataType(null);

   /**
    * A reference type to instances of the named class.
    */
   public CIMDataType(String refClassName) {
   }
}
