// Stand-in for the CIM server's API (javax.cim), written from how src/ calls it.
package javax.cim;

/**
 * A named, typed property value, which may be one of its class's keys.
 */
public class CIMProperty {
   private final String      mName;
   private final Object      mValue;
   private final boolean     mKey;

   /**
    * The type is dropped here; javax.cim keeps it on the property.
    */
   public CIMProperty(String name, CIMDataType type, Object value, boolean key) {
      mName = name;
      mValue = value;
      mKey = key;
   }

   public String getName() {
      return mName;
   }

   public Object getValue() {
      return mValue;
   }

   public boolean isKey() {
      return mKey;
   }

   public String toString() {
      return mName + "=" + (mValue instanceof String ? "\"" + mValue + "\"" : String.valueOf(mValue));
   }
}
