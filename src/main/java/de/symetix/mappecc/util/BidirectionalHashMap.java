/*
 * Keeps two HashMaps in step so that each key is paired with exactly one value and each value with
 * exactly one key, giving lookup in both directions. put removes any older pairing on either side
 * before it stores the new pair in both maps, and remove and clear also update both maps. The Map
 * view methods (get, size, keySet, entrySet, values) read only the forward map.
 */
package de.symetix.mappecc.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * HashMap which maintains a bidirectional mapping of keys.
 */
public class BidirectionalHashMap<K1, K2> implements BidirectionalMap<K1, K2> {

	/**
	 * Forward map from key to value; it always holds exactly the inverse pairs of mapByK2.
	 */
	private HashMap<K1, K2> mapByK1;
	/**
	 * Reverse map from value to key, kept as the inverse of mapByK1.
	 */
	private HashMap<K2, K1> mapByK2;

	public BidirectionalHashMap() {
		mapByK1 = new HashMap<K1, K2>();
		mapByK2 = new HashMap<K2, K1>();
	}

	private K2 getByKey1Untyped(Object key) {
		return mapByK1.get(key);
	}

	@Override
	public K2 getByKey1(K1 key) {
		return getByKey1Untyped(key);
	}

	@Override
	public K1 getByKey2(K2 key) {
		return mapByK2.get(key);
	}

	@Override
	public void clear() {
		mapByK1.clear();
		mapByK2.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mapByK1.containsKey(key);
	}

	@Override
	public boolean containsValue(Object val) {
		// Answered from the reverse map's keys, so this is a hash lookup rather than a scan of all
		// values.
		return mapByK2.containsKey(val);
	}

	@Override
	public Set<Map.Entry<K1, K2>> entrySet() {
		return Collections.unmodifiableSet(mapByK1.entrySet());
	}

	@Override
	public K2 get(Object key) {
		return getByKey1Untyped(key);
	}

	@Override
	public boolean isEmpty() {
		return mapByK1.isEmpty();
	}

	@Override
	public Set<K1> keySet() {
		return Collections.unmodifiableSet(mapByK1.keySet());
	}

	@Override
	public K2 put(K1 key, K2 val) {
		// Nulls are rejected because put treats a null lookup result as "no earlier pairing".
		if (key == null || val == null) {
			throw new NullPointerException();
		}
		// With pairs a↔1 and b↔2, put(a, 2) finds oldK2 = 1 and oldK1 = b. It removes 1 from the
		// reverse map and b from the forward map, then stores a↔2, so only a↔2 remains and 1 is
		// returned.
		K2 oldK2 = getByKey1(key);
		K1 oldK1 = getByKey2(val);

		// remove old single entries

		if (oldK2 != null) {
			mapByK2.remove(oldK2);
		}
		if (oldK1 != null) {
			mapByK1.remove(oldK1);
		}

		// add new bidirectional entry
		mapByK1.put(key, val);
		mapByK2.put(val, key);

		return oldK2;
	}

	@Override
	public void putAll(Map<? extends K1, ? extends K2> map) {
		if (map == null) {
			throw new NullPointerException();
		}

		for (Map.Entry<? extends K1, ? extends K2> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public K2 remove(Object key) {
		K2 res;
		// Checking first means an absent key removes nothing from the reverse map.
		if (!mapByK1.containsKey(key)) {
			res = null;
		} else {
			res = get(key);
			mapByK2.remove(res);
			mapByK1.remove(key);
		}
		return res;
	}

	@Override
	public int size() {
		return mapByK1.size();
	}

	@Override
	public Collection<K2> values() {
		return Collections.unmodifiableCollection(mapByK1.values());
	}
}
