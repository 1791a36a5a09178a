/*
 * Adapts any Iterable to IteratorFactory by returning its own iterator, or null when given null.
 */
package de.symetix.mappecc.util;

import java.util.Iterator;

public class IterableIteratorFactory<T_Iterable extends Iterable<T_Item>, T_Item> implements IteratorFactory<T_Iterable, T_Item> {

	@Override
	public Iterator<T_Item> createIterator(T_Iterable t) {
		return t == null ? null : t.iterator();
	}

}
