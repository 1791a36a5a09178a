/*
 * Gathers the resource keys of every plain file directly inside a directory, asking the subclass's
 * findAllKeys for each file, and caches the union per directory in a SecondLevelCache. On a miss
 * the cache's provider calls back into getAllResourceKeys on the owning loader, and
 * findAllResourceKeys appends the cached set into the caller's collection.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Caches the list of all resource keys.
 * 
 */
public abstract class CachingAllResourceKeysValueLoader {

	// cache invalidation for all keys per directory
	private SecondLevelCache<Collection<ResourceKey>> allKeysCache = new SecondLevelCache<Collection<ResourceKey>>(
			SecondLevelCache.CacheMode.DirectoryBased);

	public CachingAllResourceKeysValueLoader() {
		// The provider is wired here so cache misses are filled by calling getAllResourceKeys on
		// this instance.
		allKeysCache.setCacheDataProvider(new AllKeysCacheDataProvider(this));
	}

	public void forceUpdate() {
		allKeysCache.forceUpdate();
	}

	public void findAllResourceKeys(File directory, Collection<ResourceKey> result) {
		try {
			final Collection<ResourceKey> cachedResult = allKeysCache
					.getCachedData(directory);
			// A null cache result adds nothing to the caller's collection; an IOException from the
			// cache is rethrown unchecked.
			if (cachedResult != null) {
				result.addAll(cachedResult);
			}
		} catch (IOException exc) {
			throw new RuntimeException(exc);
		}

	}
	protected abstract Collection<ResourceKey> findAllKeys(File f);

	protected HashSet<ResourceKey> getAllResourceKeys(File directory) {
		HashSet<ResourceKey> result = new HashSet<ResourceKey>();

		// listFiles returns null for a path that is not a readable directory, which yields an
		// empty set; subdirectories are skipped, and keys found in several files collapse into one
		// entry in the HashSet.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					Collection<ResourceKey> keys = findAllKeys(f);
					if (keys != null) {
						result.addAll(keys);
					}
				}
			}
		}
		return result;
	}

	private static class AllKeysCacheDataProvider implements
			SecondLevelCacheDataProvider<Collection<ResourceKey>> {

		private CachingAllResourceKeysValueLoader owner;

		public AllKeysCacheDataProvider(CachingAllResourceKeysValueLoader owner) {
			this.owner = owner;
		}

		@Override
		public Collection<ResourceKey> getDataToBeCached(
				File key) throws IOException {
			return owner.getAllResourceKeys(key);
		}

	}
}
