// Stand-in for the CIM server's API (javax.wbem), written from how src/ calls it.
package javax.wbem;

import java.util.Iterator;

/**
 * An iterator over a provider's results that the reader closes when it stops early.
 */
public interface CloseableIterator<E> extends Iterator<E> {
   /**
    * Lacks javax.wbem's getWBEMException().
    */
   void close();
}
