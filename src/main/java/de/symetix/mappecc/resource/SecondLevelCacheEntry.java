/*
 * Per-file record that SecondLevelCache mutates only while holding cacheMutex.
 */
package de.symetix.mappecc.resource;

public class SecondLevelCacheEntry<T> {
	public long fileTimestamp;
	public long checkTimestamp;
	public T value;
}
