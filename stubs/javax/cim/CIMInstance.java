// Stand-in for the CIM server's API (javax.cim), written from how src/ calls it.
package javax.cim;

import java.util.ArrayList;

/**
 * An instance: its object path and its properties.
 */
public class CIMInstance {
   private final CIMObjectPath mPath;
   private final CIMProperty[] mProperties;

   public CIMInstance(CIMObjectPath path, CIMProperty[] properties) {
      mPath = path;
      mProperties = (null != properties) ? properties.clone() : new CIMProperty[0];
   }

   public String getClassName() {
      return mPath.getObjectName();
   }

   public CIMObjectPath getObjectPath() {
      return mPath;
   }

   public CIMProperty[] getProperties() {
      return mProperties.clone();
   }

   /**
    * The value of the property of that name, ignoring case, or null when there is none.
    */
   public Object getPropertyValue(String name) {
      for (CIMProperty prop : mProperties) {
         if (prop.getName().equalsIgnoreCase(name)) {
            return prop.getValue();
         }
      }
      return null;
   }

   /**
    * A copy under the same path holding only the listed properties; a null list keeps them all.
    */
   public CIMInstance filterProperties(String[] propertyList) {
      if (null == propertyList) {
         return this;
      }
      ArrayList<CIMProperty> kept = new ArrayList<CIMProperty>();
      for (CIMProperty prop : mProperties) {
         for (String name : propertyList) {
            if (prop.getName().equalsIgnoreCase(name)) {
               kept.add(prop);
               break;
            }
         }
      }
      return new CIMInstance(mPath, kept.toArray(new CIMProperty[kept.size()]));
   }

   public String toString() {
      StringBuilder sb = new StringBuilder(mPath.toString()).append(" {");
      for (int i = 0; i < mProperties.length; i++) {
         sb.append(0 == i ? " " : ", ").append(mProperties[i]);
      }
      return sb.append(" }").toString();
   }
}
