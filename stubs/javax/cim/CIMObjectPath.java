// Stand-in for the CIM server's API (javax.cim), written from how src/ calls it.
package javax.cim;

/**
 * The name of a CIM instance: where it lives (scheme, host, port, namespace), its class and its
 * key properties.
 */
public class CIMObjectPath {
   private final String        mScheme;
   private final String        mHost;
   private final String        mPort;
   private final String        mNamespace;
   private final String        mObjectName;
   private final CIMProperty[] mKeys;

   public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName, CIMProperty[] keys) {
      mScheme = scheme;
      mHost = host;
      mPort = port;
      mNamespace = namespace;
      mObjectName = objectName;
      mKeys = (null != keys) ? keys.clone() : new CIMProperty[0];
   }

   public String getScheme() {
      return mScheme;
   }

   public String getHost() {
      return mHost;
   }

   public String getPort() {
      return mPort;
   }

   public String getNamespace() {
      return mNamespace;
   }

   public String getObjectName() {
      return mObjectName;
   }

   /**
    * The key of that name, ignoring case, or null.
    */
   public CIMProperty getKey(String name) {
      for (CIMProperty key : mKeys) {
         if (key.getName().equalsIgnoreCase(name)) {
            return key;
         }
      }
      return null;
   }

   /**
    * The value of the named key, or null when the path has no such key.
    */
   public Object getKeyValue(String name) {
      CIMProperty key = getKey(name);
      return null == key ? null : key.getValue();
   }

   /**
    * True when the class name and every key are the same; scheme, host, port and namespace are
    * ignored, and reference keys are compared by their own model path.
    */
   public boolean equalsModelPath(CIMObjectPath other) {
      if ((null == other) || !mObjectName.equalsIgnoreCase(other.mObjectName) || (mKeys.length != other.mKeys.length)) {
         return false;
      }
      for (CIMProperty key : mKeys) {
         CIMProperty otherKey = other.getKey(key.getName());
         if (null == otherKey) {
            return false;
         }
         Object value = key.getValue();
         Object otherValue = otherKey.getValue();
         if (value instanceof CIMObjectPath) {
            if (!((CIMObjectPath)value).equalsModelPath(otherValue instanceof CIMObjectPath ? (CIMObjectPath)otherValue : null)) {
               return false;
            }
         } else if ((null == value) ? (null != otherValue) : !value.equals(otherValue)) {
            return false;
         }
      }
      return true;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder();
      if (null != mHost) {
         sb.append(null != mScheme ? mScheme + ":" : "").append("//").append(mHost).append(null != mPort ? ":" + mPort : "").append('/');
      }
      if (null != mNamespace) {
         sb.append(mNamespace).append(':');
      }
      sb.append(mObjectName);
      for (int i = 0; i < mKeys.length; i++) {
         sb.append(0 == i ? '.' : ',').append(mKeys[i]);
      }
      return sb.toString();
   }
}
