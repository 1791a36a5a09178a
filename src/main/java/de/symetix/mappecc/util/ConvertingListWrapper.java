package de.symetix.mappecc.util;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list for which all elements are converted upon accessing them.
 * 
 * @param <T_Src>
 *            element type of the wrapped list
 * @param <T_Trg>
 *            element type after conversion
 */
public class ConvertingListWrapper<T_Src, T_Trg> extends AbstractList<T_Trg> {

	/**
	 * Stays null unless caching is enabled. Keys are list indexes and entries are never removed,
	 * so a cached value is returned for its index even after the wrapped list changes.
	 */
	private Map<Integer, T_Trg> innerCache = null;

	private List<T_Src> innerCollection;
	private Converter<T_Src, T_Trg> converter;

	/**
	 * 
	 * @param innerList
	 * @param converter
	 * @param enableCaching
	 *            iff true, the objects which have been converted so far are additionally cached in an internal map
	 */
	public ConvertingListWrapper(List<T_Src> innerList, Converter<T_Src, T_Trg> converter, boolean enableCaching) {
		super();
		this.innerCollection = innerList;
		this.converter = converter;
		if (enableCaching) {
			this.innerCache = new HashMap<Integer, T_Trg>();
		}
	}

	public ConvertingListWrapper(List<T_Src> innerList, Converter<T_Src, T_Trg> converter) {
		this(innerList, converter, false);
	}

	public Converter<T_Src, T_Trg> getConverter() {
		return this.converter;
	}

	/**
	 * Converts on every call unless caching is on. An out-of-range index fails in the wrapped
	 * list's get.
	 */
	@Override
	public T_Trg get(int index) {
		T_Trg trgVal;
		// Uses containsKey rather than a null check, so a null result from the converter is cached
		// too.
		if ((this.innerCache != null) && (this.innerCache.containsKey(index))) {
			// get from cache
			trgVal = this.innerCache.get(index);
		} else {
			T_Src srcVal = getInnerCollection().get(index);
			trgVal = this.converter.convert(srcVal);
			if (this.innerCache != null) {
				// add to cache
				this.innerCache.put(index, trgVal);
			}
		}
		return trgVal;
	}

	public List<T_Src> getInnerCollection() {
		return this.innerCollection;
	}

	@Override
	public int size() {
		return getInnerCollection().size();
	}

}
