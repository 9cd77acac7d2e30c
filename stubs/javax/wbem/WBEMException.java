// Stand-in for the CIM server's API (javax.wbem), written from how src/ calls it.
package javax.wbem;

/**
 * An error carrying one of the DMTF CIM status codes.
 */
public class WBEMException extends Exception {
   private static final long serialVersionUID = 1L;

   public static final int CIM_ERR_FAILED                        = 1;
   public static final int CIM_ERR_INVALID_PARAMETER             = 4;
   public static final int CIM_ERR_NOT_FOUND                     = 6;
   public static final int CIM_ERR_NOT_SUPPORTED                 = 7;
   public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED  = 14;
   public static final int CIM_ERR_INVALID_QUERY                 = 15;
   public static final int CIM_ERR_METHOD_NOT_AVAILABLE          = 16;
   public static final int CIM_ERR_METHOD_NOT_FOUND              = 17;

   private final int mID;

   public WBEMException(int id) {
      this(id, null);
   }

   public WBEMException(int id, String message) {
      super("CIM error " + id + (null != message ? ": " + message : ""));
      mID = id;
   }

   public int getID() {
      return mID;
   }
}
