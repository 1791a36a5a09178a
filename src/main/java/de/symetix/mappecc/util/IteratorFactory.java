/*
 * Creates an iterator over the children of a given parent object.
 */
package de.symetix.mappecc.util;

import java.util.Iterator;

public interface IteratorFactory<T_Parent, T_Child> {

	Iterator<? extends T_Child> createIterator(T_Parent t);

}
