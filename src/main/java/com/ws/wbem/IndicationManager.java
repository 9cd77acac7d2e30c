package com.ws.wbem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Keeps the indication filters that clients activated for one source class and hands the
 * server an indication whenever an active filter selects it.
 */
public class IndicationManager {
   // Constants.
   private static final String  CPN_QUERY            = "Query";
   private static final String  CPN_SOURCEINSTANCE   = "SourceInstance";
   private static final String  CPN_PREVIOUSINSTANCE = "PreviousInstance";
   /**
    * Lowercase "from" is enough because queries are normalized to lower case before matching;
    * "select * from cim_instcreation where ..." yields "cim_instcreation".
    */
   private static final Pattern FROM_CLASS           = Pattern.compile("\\bfrom\\s+(\\w+)");

   // Instance variables.
   private final ProviderHandle    mHandle;
   private final String            mSourceClassName;
   private final ArrayList<String> mSupportedQueries = new ArrayList<String>();
   /**
    * Holds normalized queries; activating one twice keeps two copies, and one deactivation removes
    * one copy.
    */
   private final ArrayList<String> mActiveQueries    = new ArrayList<String>();

   public IndicationManager(ProviderHandle handle, String sourceClassName) {
      mHandle = handle;
      mSourceClassName = sourceClassName;
   }

   public synchronized void registerSupportedFilterQueries(String[] queries) {
      for (String query : queries) {
         mSupportedQueries.add(normalize(query));
      }
   }

   /**
    * Refuses with CIM_ERR_NOT_SUPPORTED a filter whose query is not one of the supported ones.
    */
   public synchronized void authorizeFilter(CIMInstance filter) throws WBEMException {
      // Only checks; nothing is stored until the filter is activated.
      supportedQuery(filter);
   }

   public synchronized void activateFilter(CIMInstance filter, CIMInstance handler) throws WBEMException {
      mActiveQueries.add(supportedQuery(filter));
   }

   public synchronized void deactivateFilter(CIMInstance filter, CIMInstance handler) throws WBEMException {
      // Not checked against the supported queries; deactivating a query that is not active changes
      // nothing.
      mActiveQueries.remove(normalize((String)filter.getPropertyValue(CPN_QUERY)));
   }

   /**
    * Hands the server an indication of the type's class carrying the source (and, when given, the
    * previous) instance, if an active filter selects that class.
    */
   public synchronized void deliverInstanceIndication(IndicationType type, CIMInstance source, CIMInstance previous) throws WBEMException {
      for (String query : mActiveQueries) {
         Matcher from = FROM_CLASS.matcher(query);
         if (from.find() && from.group(1).equalsIgnoreCase(type.getClassName())) {
            CIMProperty sourceProp = new CIMProperty(CPN_SOURCEINSTANCE, CIMDataType.OBJECT_T, source, false);
            CIMProperty[] props = (null == previous) ? new CIMProperty[] { sourceProp }
                  : new CIMProperty[] { sourceProp, new CIMProperty(CPN_PREVIOUSINSTANCE, CIMDataType.OBJECT_T, previous, false) };
            // The indication takes the source instance's namespace, so source must not be null.
            CIMObjectPath path = new CIMObjectPath(null, null, null, source.getObjectPath().getNamespace(), type.getClassName(), null);
            mHandle.deliverIndication(new CIMInstance(path, props));
            // Stops at the first matching filter: at most one indication per call, however many
            // filters name the class.
            return;
         }
      }
   }

   private String supportedQuery(CIMInstance filter) throws WBEMException {
      String query = normalize((String)filter.getPropertyValue(CPN_QUERY));
      // A filter without a Query is refused as well, unless a null query was registered.
      if (!mSupportedQueries.contains(query)) {
         throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Filter query not supported for " + mSourceClassName + ": " + filter.getPropertyValue(CPN_QUERY));
      }
      return query;
   }

   // Case and runs of white space make no difference between two queries.
   private static String normalize(String query) {
      // For example "  SELECT  *  FROM X " becomes "select * from x".
      return (null == query) ? null : query.trim().replaceAll("\\s+", " ").toLowerCase();
   }
}
