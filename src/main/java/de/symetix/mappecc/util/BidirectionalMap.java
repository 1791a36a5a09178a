/*
 * Map that can also be looked up from value back to key.
 */
package de.symetix.mappecc.util;

import java.util.Map;

public interface BidirectionalMap<K1, K2> extends Map<K1, K2> {
	K2 getByKey1(K1 key);
	
	K1 getByKey2(K2 key);
}
