/*
 * Presents several collections as one, without copying. Iteration walks them in order through a
 * ConcatIterator, and size adds up the current inner sizes on each call, so later changes to the
 * inner collections show through.
 */
package de.symetix.mappecc.util;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ConcatCollection<T> extends AbstractCollection<T> {

	private Collection<Collection<? extends T>> innerCollections;

	public ConcatCollection(Collection<? extends T>... innerCollections) {
		this(Arrays.asList(innerCollections));
	}

	public ConcatCollection(Collection<Collection<? extends T>> innerCollections) {
		this.innerCollections = innerCollections;
	}

	@Override
	public Iterator<T> iterator() {
		// Each inner collection is turned into its iterator only when the ConcatIterator reaches
		// it, through the converting wrapper.
		return new ConcatIterator<T>(new ConvertingCollectionWrapper<Collection<? extends T>, Iterator<? extends T>>(innerCollections,
				new Converter<Collection<? extends T>, Iterator<? extends T>>() {
					@Override
					public Iterator<? extends T> convert(Collection<? extends T> src) {
						return src.iterator();
					}
				}));
	}

	@Override
	public int size() {
		int res = 0;
		for (Collection<? extends T> innerCollection : innerCollections) {
			res += innerCollection.size();
		}
		return res;
	}

}
