/*
 * Iterates over several iterators in turn as if they were one. moveToFrontOfNext skips exhausted
 * or empty iterators so that hasNext only needs to check the current one.
 */
package de.symetix.mappecc.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ConcatIterator<T> implements Iterator<T> {

	private Iterator<? extends T> currentIterator;
	private Iterator<Iterator<? extends T>> innerIterators;

	public ConcatIterator(Iterator<? extends T>... innerIterators) {
		this(Arrays.asList(innerIterators));
	}

	public ConcatIterator(Collection<Iterator<? extends T>> innerIterators) {
		this.innerIterators = innerIterators.iterator();
		// Called here so hasNext is correct before the first next, even when leading iterators are
		// empty.
		moveToFrontOfNext();
	}

	private void moveToFrontOfNext() {
		if (innerIterators != null) {
			while ((currentIterator == null || !currentIterator.hasNext()) && innerIterators.hasNext()) {
				currentIterator = innerIterators.next();
			}
		}
	}

	@Override
	public boolean hasNext() {
		return currentIterator != null && currentIterator.hasNext();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		T res = currentIterator.next();
		// Advances past empty iterators right away so the next hasNext call reflects the following
		// element.
		moveToFrontOfNext();
		return res;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
