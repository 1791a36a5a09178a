/*
 * Looks up a value for a key; MemberComparator uses it to read compared members.
 */
package de.symetix.mappecc.util;

public interface Getter<K, V> {

	public V get(K key);

}
