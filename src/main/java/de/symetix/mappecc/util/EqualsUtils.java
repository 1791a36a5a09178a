package de.symetix.mappecc.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper methods for object equals.
 * 
 */
public final class EqualsUtils {

	private EqualsUtils() {
		/* private Utility class */
	}

	/**
	 * Null-tolerant equality: two nulls are equal, null and non-null are not, and otherwise
	 * o1.equals(o2) decides.
	 */
	public static boolean equals(Object o1, Object o2) {
		boolean result;
		if (o1 == o2) {
			// if belong both to null or if they are same object
			result = true;
		} else {
			if ((o1 == null) || (o2 == null)) {
				// if either one of them only is null
				result = false;
			} else {
				// neither one of them is null
				result = o1.equals(o2);
			}
		}
		return result;
	}

	/**
	 * Each null argument is replaced by nullReplacement before comparing, so with replacement 0 a
	 * null equals 0.
	 */
	public static boolean equalsNVL(Object o1, Object o2, Object nullReplacement) {
		boolean result = equals((o1 == null) ? nullReplacement : o1, (o2 == null) ? nullReplacement : o2);
		return result;
	}

	/**
	 * True if o equals at least one of others. A null varargs array yields false, while a null
	 * element in others matches a null o.
	 */
	public static boolean equalsAny(Object o, Object... others) {
		boolean result = false;
		if (others != null) {
			for (Object other : others) {
				if (equals(o, other)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Compares the specified object a1 with the specified object a2 for equalness in terms of their respective arrays.
	 * If a2 is not an array this method simply returns <code>false</code>
	 * 
	 * @param a1
	 * @param a2
	 */
	public static boolean arrayContentEquals(Object[] a1, Object a2) {
		// Depth 0 means nested arrays are compared with equals, which for arrays is identity.
		boolean result = arrayContentEquals(a1, a2, 0);
		return result;
	}

	/**
	 * Compares the specified arrays a1 and a2 for equalness in terms of their content.
	 * 
	 * @param a1
	 * @param a2
	 */
	public static boolean arrayContentEquals(Object[] a1, Object[] a2) {
		boolean result = arrayContentEquals(a1, a2, 0);
		return result;
	}

	/**
	 * Compares the specified object a1 with the specified object a2 for equalness in terms of their respective arrays.
	 * If any of the given objects is not an array, this method simply returns <code>false</code>
	 * 
	 * @param a1
	 * @param a2
	 * @param maxRecursionLevels
	 *            represents the maximum recursion-levels to use for compare multi-dimensional arrays
	 */
	public static boolean arrayContentEquals(Object[] a1, Object a2, int maxRecursionLevels) {
		boolean result;
		// Also true when both are null.
		if (a1 == a2) {
			result = true;
		} else if (!(a2 instanceof Object[])) {
			result = false;
		} else {
			result = arrayContentEquals(a1, (Object[]) (a2), maxRecursionLevels);
		}
		return result;
	}

	/**
	 * Compares the specified arrays a1 and a2 for equalness in terms of their content.
	 * 
	 * @param a1
	 * @param a2
	 * @param maxRecursionLevels
	 *            represents the maximum recursion-levels to use for compare multi-dimensional arrays
	 * @return <code>true</code> iff both arrays have the same length and their elements are equal
	 */
	public static boolean arrayContentEquals(Object[] a1, Object[] a2, int maxRecursionLevels) {
		boolean result;
		if (a1 == a2) {
			result = true;
		} else if ((a1 == null) || (a2 == null)) {
			result = false;
		} else {
			// Starts as true so that two empty arrays compare equal.
			result = true;
			int length = a1.length;
			if (a2.length != length) {
				result = false;
			} else {
				for (int i = 0; i < length; i++) {
					Object o1 = a1[i];
					Object o2 = a2[i];
					// A depth of 0 stops descending. A negative depth is never decremented and so
					// recurses without limit. Only o1 is checked for being an array; if o2 is not
					// one, the overload returns false.
					if ((maxRecursionLevels != 0) && (o1 instanceof Object[])) {
						result = arrayContentEquals((Object[]) o1, o2, (maxRecursionLevels > 0) ? (maxRecursionLevels - 1) : maxRecursionLevels);
						if (!result) {
							break;
						}
					} else {
						result = equals(o1, o2);
						if (!result) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

	public static int hashCode(Object o) {
		return (o == null) ? 0 : o.hashCode();
	}

	public static String toStringDefaultNotation(Object o) {
		// Gives Object.toString's class@hex form even when toString is overridden; null stays
		// null.
		return o == null ? null : o.getClass().getName() + '@' + Integer.toHexString(o.hashCode());
	}

	/**
	 * Generates a hashCode for the content of the specified array
	 * 
	 * @param array
	 * @param maxRecursionLevels
	 *            represents the maximum recursion-levels to use for hashCode multi-dimensional arrays
	 * @return a hashCode for the content of the specified array
	 */
	public static int arrayContentHashCode(Object[] array, int maxRecursionLevels) {
		int hashCode;
		if (array == null) {
			hashCode = 0;
		} else {
			// Nested arrays are hashed by content at every depth, whatever maxRecursionLevels is.
			// For example, an empty array gives 101, and {null} gives 101*31+0 = 3131.
			hashCode = 101; // an arbitrary initial value
			for (int i = 0; i < array.length; i++) {
				Object o = array[i];

				int curHashCode;
				if (o instanceof Object[]) {
					curHashCode = arrayContentHashCode((Object[]) o, (maxRecursionLevels > 0) ? (maxRecursionLevels - 1) : maxRecursionLevels);
				} else {
					curHashCode = hashCode(o);
				}
				hashCode = 31 * hashCode + curHashCode;
			}
		}
		return hashCode;
	}

	/**
	 * Compares the specified collections c1 and c2 for equalness in terms of their content. <br>
	 * I.e <code>true</code> is returned iff <br>
	 * both collections have the same size and each element with eachindex i in the collections c1 and c2 is also equal.
	 * 
	 * @param c1
	 * @param c2
	 */
	public static boolean collectionContentEquals(Collection<?> c1, Collection<?> c2) {
		boolean result = collectionContentEquals(c1, c2, false);
		return result;
	}

	/**
	 * With ignoreOrder false, elements are compared in iteration order, so two LinkedHashSets with
	 * the same elements added in different orders are unequal.
	 */
	public static boolean collectionSetEquals(Set<?> c1, Set<?> c2, boolean treatNullCollectionAsEmpty, boolean ignoreOrder) {
		boolean result;
		if (!ignoreOrder) {
			result = collectionContentEquals(c1, c2, treatNullCollectionAsEmpty);
		} else {
			result = collectionSetEqualsIgnoreOrder(c1, c2, treatNullCollectionAsEmpty);
		}
		return result;
	}

	// IMPORTANT: do not call without check on parameters !
	private static boolean collectionSetEqualsIgnoreOrder(Set<?> c1, Set<?> c2, boolean treatNullCollectionAsEmpty) {
		boolean result;
		Boolean collectionSimpleEquals = tryCollectionSimpleEquals(c1, c2, treatNullCollectionAsEmpty);
		if (collectionSimpleEquals == null) {
			result = true;
			// Reached only with equal, non-zero sizes and both sets non-null. For sets, checking
			// that c2 contains every element of c1 is therefore enough.
			for (Object o1 : c1) {
				if (!c2.contains(o1)) {
					result = false;
					break;
				}
			}
		} else {
			result = collectionSimpleEquals;
		}
		return result;
	}

	public static boolean collectionContentEquals(Collection<?> c1, Collection<?> c2, boolean treatNullCollectionAsEmpty) {
		boolean result;
		Boolean collectionSimpleEquals = tryCollectionSimpleEquals(c1, c2, treatNullCollectionAsEmpty);
		if (collectionSimpleEquals == null) {
			result = true; // can safely be set up front.
			Iterator<?> iterator1 = c1.iterator();
			Iterator<?> iterator2 = c2.iterator();
			while (iterator1.hasNext() && iterator2.hasNext()) {
				if (!equals(iterator1.next(), iterator2.next())) {
					result = false;
					break;
				}
			}
			// Sizes were already equal, so leftover elements mean size() disagreed with the
			// iterators. That case throws instead of returning false.
			if (result) {
				if (iterator1.hasNext() || iterator2.hasNext()) {
					throw new IllegalStateException();
				}
			}
		} else {
			result = collectionSimpleEquals;
		}
		return result;
	}

	/**
	 * Tries to evaluate a simple equals function, make sure that those steps are performed in this method independent of ordering of the elements (if a collection
	 * has an order in it's definition)
	 * 
	 * @param c1
	 * @param c2
	 * @return <code>null</code>, if no decision could yet be made
	 */
	private static Boolean tryCollectionSimpleEquals(Collection<?> c1, Collection<?> c2, boolean treatNullCollectionAsEmpty) {
		Boolean result;
		if (c1 == c2) {
			result = true;
		} else {
			// Null counts as size 0 here. Without treatNullCollectionAsEmpty, a null and an empty
			// collection still reach the null check below and are unequal.
			int size1 = (c1 == null) ? 0 : c1.size();
			int size2 = (c2 == null) ? 0 : c2.size();
			if (size1 != size2) {
				result = false;
			} else {
				if (treatNullCollectionAsEmpty) {
					if (size1 == 0) {
						result = true;
					} else {
						result = null;
					}
				} else if ((c1 == null) || (c2 == null)) {
					result = false;
				} else {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Order-sensitive; null hashes to 19, the same as an empty collection. For example, [a] gives
	 * 19*19 + a.hashCode().
	 */
	public static int collectionHashcode(Collection c) {
		int res = 19;
		if (c != null) {
			for (Object o : c) {
				res = res * 19 + hashCode(o);
			}
		}
		return res;
	}

	/**
	 * Compares the specified object o1 with the specified object o2 by comparison.
	 * 
	 * @param <T>
	 * @param <T1>
	 * @param <T2>
	 * @param o1
	 * @param o2
	 * @return 0 if o1 and o2 are identical, -1 if only o1 is null, 1 if only o2 is null, otherwise the result of
	 *         {@link Comparable#compareTo(Object)}
	 */
	public static <T extends Comparable<? super T>, T1 extends T, T2 extends T> int compare(T1 o1, T2 o2) {
		return o1 == o2 ? 0 : (o1 == null ? -1 : (o2 == null ? 1 : o1.compareTo(o2)));
	}
}
