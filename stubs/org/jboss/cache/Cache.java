// Stand-in for JBoss Cache 3.x's Cache (not served by the registry): an in-memory map of nodes, each a map of keys to values.
package org.jboss.cache;

import java.util.HashMap;
import java.util.Map;

public class Cache<K, V> {

	private final Map<Fqn<?>, Map<K, V>> nodes = new HashMap<Fqn<?>, Map<K, V>>();

	public synchronized V get(Fqn<?> fqn, K key) {
		Map<K, V> node = nodes.get(fqn);
		return node == null ? null : node.get(key);
	}

	public synchronized V put(Fqn<?> fqn, K key, V value) {
		Map<K, V> node = nodes.get(fqn);
		if (node == null) {
			node = new HashMap<K, V>();
			nodes.put(fqn, node);
		}
		return node.put(key, value);
	}

	public synchronized V remove(Fqn<?> fqn, K key) {
		Map<K, V> node = nodes.get(fqn);
		return node == null ? null : node.remove(key);
	}

	/** Drops the node with all its data. */
	public synchronized void evict(Fqn<?> fqn) {
		nodes.remove(fqn);
	}
}
