package de.symetix.mappecc.resource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Second level cache for specifying a custom way for caching objects of type T.
 * <br/>
 * If the underlying data of T is found within files, (i.e. has a File-handle attached),
 * then this cache is appropriate. After {@link #forceUpdate()} an entry is reloaded on its next access;
 * in {@link CacheMode#FileBased} mode only if its file was actually modified.
 * <br/>
 * As it will store data in memory of heap size, you may want to limit the
 * number of objects to be cached.
 */
public class SecondLevelCache<T> {
	/**
	 * Static, so creating or updating entries in any cache instance blocks all others.
	 */
	protected static final Object cacheMutex = new Object();
	public enum CacheMode {
		DirectoryBased,
		FileBased
	}

	private ConcurrentHashMap<File, SecondLevelCacheEntry<T>> cache;
	private SecondLevelCacheDataProvider<T> cacheDataProvider;
	/**
	 * Volatile so that the unlocked check in getCachedData sees the latest forceUpdate.
	 */
	protected volatile long lastUpdateTimestamp;
	private CacheMode cacheMode;

	public SecondLevelCache(CacheMode cacheMode) {
		if (cacheMode == null) {
			throw new RuntimeException("parameter 'cacheMode' is mandatory!");
		}
		// Entries created later have checkTimestamp at or after this value, so they are not
		// reloaded until forceUpdate. A forceUpdate in the same millisecond as a check does not
		// trigger a reload.
		this.lastUpdateTimestamp = System.currentTimeMillis();
		this.cache = new ConcurrentHashMap<File, SecondLevelCacheEntry<T>>();
		this.cacheMode = cacheMode;
	}

	public void setCacheDataProvider(SecondLevelCacheDataProvider<T> cacheDataProvider) {
		if (cacheDataProvider == null) {
			throw new RuntimeException("parameter 'cacheDataProvider' is mandatory!");
		}
		this.cacheDataProvider = cacheDataProvider;
	}

	public void forceUpdate() {
		synchronized(cacheMutex) {
			this.lastUpdateTimestamp = System.currentTimeMillis();
		}
	}

	/**
	 * The map is checked again under the mutex so that only one thread loads a new key. If the
	 * provider throws, nothing is stored.
	 */
	private SecondLevelCacheEntry<T> createSecondLevelCacheEntry(File key) throws IOException {
		synchronized(cacheMutex) {
			SecondLevelCacheEntry<T> cachedValue = cache.get(key);
			if (cachedValue == null) {
				cachedValue = new SecondLevelCacheEntry<T>();
				cachedValue.value = this.cacheDataProvider.getDataToBeCached(key);
				cachedValue.checkTimestamp = System.currentTimeMillis();
				cachedValue.fileTimestamp = key.lastModified();
				cache.put(key, cachedValue);
			}
			return cachedValue;
		}
	}

	private void updateSecondLevelCacheEntry(File key, SecondLevelCacheEntry<T> cachedValue) throws IOException {
		synchronized(cacheMutex) {
			// Checked again under the mutex so that concurrent callers reload at most once per
			// forceUpdate.
			if (cachedValue.checkTimestamp < this.lastUpdateTimestamp) {
				// Set before loading, so a failing provider keeps the old value until the next
				// forceUpdate.
				cachedValue.checkTimestamp = System.currentTimeMillis();

				long fileLastModified = key.lastModified();
				// DirectoryBased reloads on every forced update. FileBased reloads only when
				// lastModified is newer, so a deleted file (lastModified 0) is not reloaded.
				if ((this.cacheMode == CacheMode.DirectoryBased) || (cachedValue.fileTimestamp < fileLastModified)) {
					cachedValue.value = this.cacheDataProvider.getDataToBeCached(key);
				}
				cachedValue.fileTimestamp = fileLastModified;
			}
		}
	}

	/**
	 * Entries are never evicted.
	 */
	public T getCachedData(File key) throws IOException {
		SecondLevelCacheEntry<T> cachedValue = cache.get(key);
		if (cachedValue == null) {
			cachedValue = createSecondLevelCacheEntry(key);
		} else {
			if (cachedValue.checkTimestamp < this.lastUpdateTimestamp) {
				updateSecondLevelCacheEntry(key, cachedValue);
			}
		}
		return cachedValue.value;
	}
}
