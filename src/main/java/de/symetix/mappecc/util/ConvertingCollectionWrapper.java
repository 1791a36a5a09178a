/*
 * Collection view whose elements are the inner collection's elements passed through the converter.
 * Conversion happens during iteration, and size is read from the inner collection.
 */
package de.symetix.mappecc.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class ConvertingCollectionWrapper<T_Src, T_Trg> extends AbstractCollection<T_Trg> {
	
	private Collection<T_Src> innerCollection;
	private Converter<T_Src, T_Trg> converter;
	
	public ConvertingCollectionWrapper(Collection<T_Src> innerList, Converter<T_Src, T_Trg> converter) {
		this.innerCollection = innerList;
		this.converter = converter;
	}

	protected Collection<T_Src> getInnerCollection() {
		return innerCollection;
	}

	protected Converter<T_Src, T_Trg> getConverter() {
		return converter;
	}

	@Override
	public Iterator<T_Trg> iterator() {
		// A fresh wrapper per call means the converter runs again on every pass over the elements.
		return new ConvertingIteratorWrapper<T_Src, T_Trg>(innerCollection.iterator(), converter);
	}

	@Override
	public int size() {
		return innerCollection.size();
	}

}
