package com.ws.wbem;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;

/**
 * A <code>CloseableIterator</code> that a provider fills with <code>add</code> and finishes with
 * <code>done()</code>. A reader's <code>hasNext()</code> waits until an element is there or
 * <code>done()</code> was called; elements come out in the order they were added.
 */
public class CloseableAddableIterator<E> implements CloseableIterator<E> {
   private final LinkedList<E> mElements = new LinkedList<E>();
   private       boolean       mDone     = false;

   public synchronized void add(E element) {
      mElements.add(element);
      notifyAll();
   }

   public synchronized void done() {
      mDone = true;
      notifyAll();
   }

   public synchronized boolean hasNext() {
      // A loop, since notifyAll wakes every waiting reader and another may take the element first.
      while (mElements.isEmpty() && !mDone) {
         try {
            wait();
         } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait ends; an empty list then reads as the
            // end.
            Thread.currentThread().interrupt();
            break;
         }
      }
      return !mElements.isEmpty();
   }

   public synchronized E next() {
      if (!hasNext()) {
         throw new NoSuchElementException();
      }
      return mElements.removeFirst();
   }

   /**
    * Drops what the reader has not taken; nothing more comes out.
    */
   public synchronized void close() {
      // Cleared before done() wakes the readers, so they find nothing left and stop.
      mElements.clear();
      done();
   }
}
