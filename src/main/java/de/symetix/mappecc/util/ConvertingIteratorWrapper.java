/*
 * Iterator that returns each inner element after passing it through the converter.
 */
package de.symetix.mappecc.util;

import java.util.Iterator;

public class ConvertingIteratorWrapper<T_Src, T_Trg> implements Iterator<T_Trg> {

	private Iterator<T_Src> innerIterator;
	private Converter<T_Src, T_Trg> converter;

	public ConvertingIteratorWrapper(Iterator<T_Src> innerIterator, Converter<T_Src, T_Trg> converter) {
		this.innerIterator = innerIterator;
		this.converter = converter;
	}

	@Override
	public boolean hasNext() {
		return innerIterator.hasNext();
	}

	@Override
	public T_Trg next() {
		return converter.convert(innerIterator.next());
	}

	@Override
	public void remove() {
		// Delegates to the inner iterator, so the source element is removed from the underlying
		// collection.
		innerIterator.remove();
	}

}
