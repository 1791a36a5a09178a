/*
 * Stores a value under a key.
 */
package de.symetix.mappecc.util;

public interface Setter<K, V> {

	public void put(K key, V value);

}
