package de.symetix.mappecc.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {
	private CollectionUtils() {
	}

	/**
	 * @param root
	 *            Iterable to check for loops
	 * @return true if there is a loop in there
	 */
	public static <T_Iterable extends Iterable<T_Item>, T_Item> boolean hasLoop(T_Iterable root) {
		return hasLoop(root, new IterableIteratorFactory<T_Iterable, T_Item>());
	}

	/**
	 * Floyd cycle check using two iterators of the same root. A loop is reported when the faster
	 * iterator returns the very object (==) that the slower one holds. A null root or a sequence
	 * that ends gives false.
	 */
	public static <T_Parent, T_Child> boolean hasLoop(T_Parent root, IteratorFactory<T_Parent, T_Child> iteratorFactory) {
		boolean result = false;
		if (root != null) {
			Iterator<? extends T_Child> turtleIterator = iteratorFactory.createIterator(root);
			Iterator<? extends T_Child> rabbitIterator = iteratorFactory.createIterator(root);
			if (rabbitIterator.hasNext()) {
				// The head start keeps the turtle behind the rabbit, so turtleIterator.next()
				// never runs past the end even without a hasNext check.
				rabbitIterator.next(); // the rabbit starts one step ahead
				while (true) {
					T_Child turtleObj = turtleIterator.next(); // the turtle moves...
					for (int i = 0; i < 2; i++) { // ...and the rabbit moves 2 steps
						if (rabbitIterator.hasNext()) {
							if (rabbitIterator.next() == turtleObj) {
								// rabbit has caught the turtle
								return true;
							}
						} else {
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Calculates which values have to be added to and removed from oldValues to get newValues.
	 * Both arrays get sorted.
	 */
	public static ListDiff calculateListDiff(String[] newValues, String[] oldValues) {
		// Merge walk over both arrays, which are sorted in place, so callers see their arrays
		// reordered. Each occurrence is matched once: new [a,a] against old [a] adds one "a".
		// Example: new [c,b] and old [b,a] give added [c] and removed [a]. If one side is null or
		// empty, the other is copied unsorted. Null elements throw in the merge branch.
		ListDiff listDiff = new ListDiff();

		if (!(isNullOrEmpty(oldValues) && isNullOrEmpty(newValues))) {
			if (isNullOrEmpty(oldValues)) {
				listDiff.getAddedValues().addAll(Arrays.asList(newValues));
			} else if (isNullOrEmpty(newValues)) {
				listDiff.getRemovedValues().addAll(Arrays.asList(oldValues));
			} else {
				Arrays.sort(newValues);
				Arrays.sort(oldValues);

				int oldValId = 0;
				int newValId = 0;
				do {
					String oVal = oldValues[oldValId];
					String nVal = newValues[newValId];
					int diff = oVal.compareTo(nVal);
					if (diff == 0) {
						oldValId++;
						newValId++;
					} else if (diff < 0) {
						listDiff.getRemovedValues().add(oVal);
						oldValId++;
					} else if (diff > 0) {
						listDiff.getAddedValues().add(nVal);
						newValId++;
					}
					// Old side exhausted: every remaining new value is an addition. The break
					// skips the check below.
					if (oldValId >= oldValues.length) {
						listDiff.getAddedValues().addAll(Arrays.asList(newValues).subList(newValId, newValues.length));
						break;
					}
				} while (newValId < newValues.length);
				// New side exhausted: every remaining old value is a removal.
				if (newValId >= newValues.length) {
					listDiff.getRemovedValues().addAll(Arrays.asList(oldValues).subList(oldValId, oldValues.length));
				}

			}
		}
		return listDiff;
	}

	public static <T extends Iterable<T>> boolean isInfiniteTree(T root) {
		return isInfiniteTree(root, new IterableIteratorFactory<T, T>());
	}

	/**
	 * Depth-first search that reports a cycle when a node is the same object (==) as the ancestor
	 * at index depth/2 on the current path. Example a→b→a: at depth 3, node b meets stack[1] = b,
	 * so the result is true. A null child or a null iterator counts as a leaf.
	 */
	public static <T> boolean isInfiniteTree(T root, IteratorFactory<T, T> iteratorFactory) {
		ArrayList<T> stack = new ArrayList<T>();
		return isInfiniteTree(root, iteratorFactory, stack, 0);
	}

	/**
	 * @param stack
	 *            Stack of the parents of the node
	 */
	private static <T> boolean isInfiniteTree(T node, IteratorFactory<T, T> iteratorFactory, ArrayList<T> stack, int recursionLevel) {
		boolean result = false;
		if (node != null) {
			// compare with the ancestor at half the depth to detect a cycle
			if (recursionLevel > 0 && node == stack.get(recursionLevel / 2)) {
				result = true;
			} else {
				Iterator<? extends T> iterator = iteratorFactory.createIterator(node);
				if (iterator != null) {
					stack.add(node);
					try {
						while (iterator.hasNext()) {
							T child = iterator.next();
							if (isInfiniteTree(child, iteratorFactory, stack, recursionLevel + 1)) {
								return true;
							}
						}
					} finally {
						// Pops even on an early return, so the stack always mirrors the path to
						// the current node.
						stack.remove(stack.size() - 1);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The result keeps the collection's order and drops keys that are absent or mapped to null. A
	 * null collection copies the whole map; a null map gives null.
	 */
	public static <K, V> Map<K, V> intersect(Map<K, V> map, Collection<? extends K> collection) {
		Map<K, V> res;
		if (map == null) {
			res = null;
		} else if (collection == null) {
			res = new LinkedHashMap<K, V>(map);
		} else {
			res = new LinkedHashMap<K, V>();
			for (K k : collection) {
				V v = map.get(k);
				if (v != null) {
					res.put(k, v);
				}
			}
		}
		return res;
	}

	/**
	 * Non-null input gives a fixed-size list backed by the array; only null input gives a growable
	 * list.
	 */
	public static <T> List<T> createList(T... values) {
		return (values == null) ? new ArrayList<T>() : Arrays.asList(values);
	}

	public static <T> Set<T> createSet(T... values) {
		// Duplicates collapse, and for non-null input the insertion order is lost.
		return (values == null) ? new LinkedHashSet<T>() : new HashSet<T>(createList(values));
	}

	/**
	 * Null elements stay null in the result.
	 */
	public static String[] toStringArray(Object[] array) {
		String[] res;
		if (array == null) {
			res = null;
		} else {
			res = new String[array.length];
			for (int i = 0; i < array.length; i++) {
				Object v = array[i];
				if (v != null) {
					res[i] = v.toString();
				}
			}
		}
		return res;
	}

	public static <T_Src, T_Trg> List<T_Trg> getConvertingListWrapper(List<T_Src> src, Converter<T_Src, T_Trg> converter) {
		return new ConvertingListWrapper<T_Src, T_Trg>(src, converter);
	}

	public static <T> T[] newArrayInstance(Class<T> componentType, int length) {
		return (T[]) Array.newInstance(componentType, length);
	}

	public static <T, T1 extends T, T2 extends T> T[] concat(T1[] first, T2[] second, Class<T> componentType) {
		T[] res;
		if (first == null || second == null) {
			throw new IllegalArgumentException();
		} else {
			int length = first.length + second.length;
			res = newArrayInstance(componentType, length);
			int idx = 0;
			for (int tmpIdx = 0; tmpIdx < first.length; tmpIdx++) {
				res[idx] = first[tmpIdx];
				idx++;
			}
			for (int tmpIdx = 0; tmpIdx < second.length; tmpIdx++) {
				res[idx] = second[tmpIdx];
				idx++;
			}
		}
		return res;
	}

	/**
	 * Returns a live view over the given collections, not a copy.
	 */
	public static <T> Collection<T> concat(Collection<? extends T>... collections) {
		return new ConcatCollection<T>(collections);
	}

	public static <T> Collection<T> concat(Collection<Collection<? extends T>> collections) {
		return new ConcatCollection<T>(collections);
	}

	public static <T> Iterator<T> createIterator(T... objects) {
		return Arrays.asList(objects).iterator();
	}

	public static List<Integer> toList(int[] array) {
		ArrayList<Integer> res;
		if (array == null) {
			res = null;
		} else {
			res = new ArrayList<Integer>(array.length);
			for (int i : array) {
				res.add(i);
			}
		}
		return res;
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.size() == 0;
	}

	public static boolean isNullOrEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNullOrEmpty(int[] array) {
		return array == null || array.length == 0;
	}
	
	public static int[] toIntArray(Collection<Integer> collection) {
		int[] res;
		if (collection == null) {
			res = null;
		} else {
			int size = collection.size();
			res = new int[size];
			int idx = 0;
			for (Integer val : collection) {
				// A null element throws NullPointerException on unboxing.
				res[idx] = val;
				idx++;
			}
			// Catches iteration yielding fewer elements than size() reported; more elements would
			// already have overflowed res above.
			if (size != idx) {
				throw new IllegalStateException();
			}
		}
		return res;
	}
	
	public static Integer[] toIntegerArray(int[] array) {
		Integer[] res;
		if (array == null) {
			res = null;
		} else {
			res = new Integer[array.length];
			for (int i = 0; i < array.length; i++) {
				res[i] = array[i];
			}
		}
		return res;
	}

	/**
	 * Nullsafe string representation of a list, as given by {@link Arrays#toString(Object[])}
	 * 
	 * @param list
	 *            The list for which to get the string representation or null
	 * @return The string representation or null
	 */
	public static <T> String toString(List<T> list) {
		return list == null ? null : Arrays.toString(list.toArray());
	}

	/**
	 * Create a string array by using the collections current toArray method.
	 * The array length will be the length of the collection.
	 * @param messages Collection holding some Strings
	 * @return A string array or null
	 */
	public static String[] toArray(Collection<String> messages) {
		return messages == null ? null : messages.toArray(new String[messages.size()]);
	}

	public static <T> List<T> toList(Enumeration<T> enumeration) {
		List<T> res;
		if (enumeration == null) {
			res = null;
		} else {
			res = new ArrayList<T>();
			while (enumeration.hasMoreElements()) {
				res.add(enumeration.nextElement());
			}
		}
		return res;
	}

	/**
	 * Convenient check if an {@link java.util.Collection} contains a given item.
	 * 
	 * @param collection The collection to check
	 * @param item The item to search in the collection
	 * @return True if the collection is not null and either contains the item or the item is null.
	 *         False otherwise
	 */
	public static boolean containsItem(Collection<?> collection, Object item) {
		return collection == null ? false : item == null ? true : collection.contains(item);
	}

	/**
	 * Checks if the given collection contains at least one of the elements of "itemsToFind".
	 * NULL "itemsToFind" defaults to "true", a NULL collection gives "false"
	 */
	public static boolean containsAny(Collection<?> collection, Collection<?> itemsToFind) {
		boolean result = false;
		if (collection != null) {
			if (itemsToFind == null) {
				result = true;
			} else {
				for (Object item : itemsToFind) {
					if (collection.contains(item)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Varargs convenience version of {@link #containsAny(Collection, Collection)}
	 */
	public static boolean containsAnyItem(Collection<?> collection, Object... itemsToFind) {
		Collection<Object> itemsToFindCollection = null;
		// A null varargs array gives true for a non-null collection; an empty array gives false.
		if (itemsToFind != null) {
			itemsToFindCollection = Arrays.asList(itemsToFind);
		}
		return containsAny(collection, itemsToFindCollection);
	}

	public static <K, V> void putIfNotEmpty(Map<K, V> map, K key, V value) {
		// Only nulls are skipped; empty strings or empty collections are still stored.
		if (key != null && value != null) {
			map.put(key, value);
		}
	}

	public static <T> void addAll(List<T> res, Collection<? extends T> src) {
		if (src != null) {
			res.addAll(src);
		}
	}

	/**
	 * Adds the item to the list if it is not null
	 */
	public static <T> boolean addIfNotNull(List<? super T> list, T item) {
		return item != null ? list.add(item) : false;
	}

	/**
	 * Result of {@link CollectionUtils#calculateListDiff(String[], String[])}
	 */
	public static class ListDiff {
		/**
		 * Filled through the getters by calculateListDiff; the lists are mutable and returned
		 * without copying.
		 */
		private List<String> addedValues;
		private List<String> removedValues;

		public ListDiff() {
			addedValues = new ArrayList<String>();
			removedValues = new ArrayList<String>();
		}

		public List<String> getAddedValues() {
			return addedValues;
		}

		public List<String> getRemovedValues() {
			return removedValues;
		}

		@Override
		public String toString() {
			StringBuffer builder = new StringBuffer();
			builder.append("addedValues: ");
			builder.append(addedValues.toString());
			builder.append("; removedValues: ");
			builder.append(removedValues.toString());
			return builder.toString();
		}
	}
}
