/*
 * Orders values by their position in a given list, turning the list once at construction into a
 * value-to-index map and comparing the looked-up indexes.
 */
package de.symetix.mappecc.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListOrderComparator<T> implements Comparator<T> {

	private static final Object NULL_SUBST = new Object();

	private final Map<Object, Integer> orderSpecMap;

	public ListOrderComparator(List<T> orderSpecification) {
		super();
		this.orderSpecMap = toOrderMap(orderSpecification);
	}

	private static <T> Map<Object, Integer> toOrderMap(List<T> orderSpecification) {
		Map<Object, Integer> res = new HashMap<Object, Integer>();
		int i = 0;
		for (T v : orderSpecification) {
			// If a value appears twice, put overwrites the earlier entry, so its last position
			// counts.
			res.put(wrapNull(v), i);
			i++;
		}
		return res;
	}

	private static Object wrapNull(Object v) {
		return v == null ? NULL_SUBST : v;
	}

	@Override
	public int compare(T x, T y) {
		// With specification [b, a], compare(a, b) compares 1 with 0 and is positive; unlisted
		// values all get -1 and so tie with one another.
		Integer iX = findOrder(x);
		Integer iY = findOrder(y);
		return iX.compareTo(iY);
	}

	private Integer findOrder(T x) {
		Integer res = orderSpecMap.get(wrapNull(x));
		if (res == null) {
			res = Integer.valueOf(-1); // sorts before everything
		}
		return res;
	}

}
