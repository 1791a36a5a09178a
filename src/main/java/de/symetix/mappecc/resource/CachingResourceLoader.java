package de.symetix.mappecc.resource;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.Cache;
import org.jboss.cache.Fqn;

public class CachingResourceLoader implements ParameterizedResourceLoader {

	/**
	 * The default Fully Qualified Name (FQN) representing the region to cache
	 * resources
	 */
	public final static String RESOURCE_CACHING_REGION = "/Internal/ResourceCache";
	private static final Log LOG = LogFactory.getLog(CachingResourceLoader.class);
	
	private Cache<Object, Object> cache;

	/** We delegate to this resource loader when the cache gets invalidated */
	private ParameterizedResourceLoader innerResourceLoader;

	/**
	 * The region to cache resources. Expects that the resources of multiple
	 * ResourceLoaders are to be stored in the same cache so having different
	 * regions help avoid having to design the resource keys across different
	 * resource types.
	 */
	private Fqn<String> regionFqn = Fqn.fromString(RESOURCE_CACHING_REGION);

	private long lastCheck = System.currentTimeMillis();
	private long checkForUpdateInterval = 60000;

	public CachingResourceLoader() {

	}

	public void setCheckForUpdateInterval(long checkForUpdateInterval) {
		this.checkForUpdateInterval = checkForUpdateInterval;
	}

	@Override
	public boolean checkForUpdate() {
		boolean result = false;
		long now = System.currentTimeMillis();
		long interval = now - lastCheck;
		if (interval > checkForUpdateInterval) {
			synchronized (cache) {
				interval = now - lastCheck;
				if (interval > checkForUpdateInterval) {
					lastCheck = now;
					result = innerResourceLoader.checkForUpdate();
					if (LOG.isTraceEnabled()) {
						LOG.trace("checkForUpdate: " + result);
					}
					if (result) {
						// Assume that ALL resources have been updated.
						cache.evict(regionFqn);	// clear this regions cache
					}

				}
			}
		}
		return result;
	}

	@Override
	public ResourceInfo getResourceInfo(ResourceKey resourceKey,
			Map<String, Object> parameters) {

		if (resourceKey == null) {
			throw new IllegalArgumentException();
		} else {

			Date ts = null;
			if (parameters != null) {
				ts = (Date) parameters
						.get("now");
				if (LOG.isTraceEnabled()) {
					LOG.trace("TS: '" + ts);
				}
			}
			if (ts == null) {
				throw new RuntimeException("Parameters including at least a "
						+ "value for the key '"
						+ "de.symetix.mappecc.resource.parameterized.ParameterProvider.TIMESTAMP_KEY"
						+ "' are mandatory!"
						);
			}

			
			
			CacheKey cacheKey = new CacheKey(resourceKey, parameters);
			Item cachedResult = (Item) cache.get(regionFqn, cacheKey);
			if (LOG.isTraceEnabled()) {
				if (cachedResult != null) {
					LOG.trace("Found '" + resourceKey.getKeyName()
							+ "' in cache with key '" + cacheKey + "': "
							+ cachedResult.content);
				} else {
					LOG.trace("Did not find '" + resourceKey.getKeyName()
							+ "' in cache with key '" + cacheKey + "'");
				}
			}
			if (cachedResult != null) {
				if (cachedResult.content == null) {
					return null;
				} else {

					Date validFrom = cachedResult.content.getValidFrom();
					Date validUntil = cachedResult.content.getValidUntil();

					if (LOG.isTraceEnabled()) {
						LOG.trace("validFrom: '" + validFrom + "'");
						LOG.trace("validUntil: '" + validUntil + "'");
					}

					if (!(ts.before(validFrom) || !validUntil.after(ts))) {
						// Only usable if the given date matches the valid from
						// - valid until date
						if (LOG.isTraceEnabled()) {
							LOG.trace("Returning resource " + resourceKey
									+ " from cache.");
						}

						return cachedResult.content;
					}
				}
				if (LOG.isTraceEnabled()) {
					LOG.trace("Not valid any more - will remove '"
							+ resourceKey + "' from cache.");
				}
				cache.remove(regionFqn, cacheKey);
			}
			
			ResourceInfo result = innerResourceLoader.getResourceInfo(resourceKey, parameters);

			if (isCacheable(result)) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Accessing '" + resourceKey + "' gives null: "
							+ (result == null));
				}

				cachedResult = new Item(result);

				if (LOG.isTraceEnabled()) {
					LOG.trace("Put '" + result + "' into cache.");
				}

				cache.put(regionFqn, cacheKey, cachedResult);
			} 
			else {
				if ( LOG.isTraceEnabled() ) {
					LOG.trace("Result of '" + resourceKey + "' is not cacheable");
				}
			}
			return result;
		}
	}


	/**
	 * Returns true iff value within result is no InputStream (or Reader).
	 * 
	 * @param result
	 * @return true if the complete contents of result can be cached.
	 */
	private boolean isCacheable(ResourceInfo result) {
		boolean cacheable = false;
		
		if ( result != null ) {
			final Object content = result.getValue();
			if ( content == null ) {
				cacheable = true;
			}
			else if ( content instanceof InputStream ) {
				// Do not cache InputStreams
				cacheable = false;
			}
			else if ( content instanceof Reader ) {
				// Do not cache Readers
				cacheable = false;
			}
			else {
				cacheable = true;
			}
		}
		return cacheable;
	}

	@Override
	public TimeslidedResourceKeySet getAllResourceKeys(Map<String, Object> parameters) {
		Date ts = null;
		if (parameters != null) {
			ts = (Date) parameters
					.get("now");
			if (LOG.isTraceEnabled()) {
				LOG.trace("TS: '" + ts);
			}
		}
		if (ts == null) {
			throw new RuntimeException("Parameters including at least a "
					+ "value for the key '"
					+ "de.symetix.mappecc.resource.parameterized.ParameterProvider.TIMESTAMP_KEY"
					+ "' are mandatory!"
					);
		}

		
		
		CacheKey cacheKey = new CacheKey(null, parameters);
		TimeslidedResourceKeySet res = (TimeslidedResourceKeySet) cache.get(regionFqn, cacheKey);
		
		if (res != null) {
			Date validFrom = res.getValidFrom();
			Date validUntil = res.getValidUntil();

			if (LOG.isTraceEnabled()) {
				LOG.trace("validFrom: '" + validFrom + "'");
				LOG.trace("validUntil: '" + validUntil + "'");
			}

			if (!(ts.before(validFrom) || !validUntil.after(ts))) {
				// Only usable if the given date matches the valid from
				// - valid until date
				if (LOG.isTraceEnabled()) {
					LOG.trace("Returning allResources " + parameters
							+ " from cache.");
				}

				return res;
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("Not valid any more - will remove '"
						+ parameters + "' from cache.");
			}
			cache.remove(regionFqn, cacheKey);
		}

		res = innerResourceLoader.getAllResourceKeys(parameters);

		if (LOG.isTraceEnabled()) {
			LOG.trace("Accessing all keys for '" + parameters + "' gives null: "
					+ (parameters == null));
			LOG.trace("Put all keys for '" + parameters + "' into cache.");
		}

		cache.put(regionFqn, cacheKey, res);
		return res;
	}

	/**
	 * Sets the region to cache resources in. Expects that the resources of
	 * multiple ResourceLoaders are to be stored in the same cache so having
	 * different regions avoids having to design the resource keys across
	 * different resource types.
	 * 
	 * @param region
	 *            as a FQN e.g. "/Internal/ResourceCache"
	 */
	public void setRegion(String region) {
		setRegionFqn(Fqn.fromString(region));
	}

	public ParameterizedResourceLoader getInnerResourceLoader() {
		return innerResourceLoader;
	}

	public void setInnerResourceLoader(
			ParameterizedResourceLoader innerResourceLoader) {
		this.innerResourceLoader = innerResourceLoader;
	}

	public Cache<Object, Object> getCache() {
		return cache;
	}

	public void setCache(Cache<Object, Object> cache) {
		this.cache = cache;
	}

	public Fqn<String> getRegionFqn() {
		return regionFqn;
	}

	public void setRegionFqn(Fqn<String> regionFqn) {
		this.regionFqn = regionFqn;
	}

	private static class CacheKey implements Serializable {

		private static final long serialVersionUID = 1L;
		private ResourceKey resourceKey;
		private Map<String, Object> parameters;

		public CacheKey(ResourceKey resourceKey,
				Map<String, Object> parameters) {
			// We do not need 'now' in keys.
			HashMap<String, Object> parametersExclusiveTimestamp = new HashMap<String, Object>(
					parameters);
			parametersExclusiveTimestamp
					.remove("now");

			this.resourceKey = resourceKey;
			this.parameters = parametersExclusiveTimestamp;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((parameters == null) ? 0 : parameters.hashCode());
			result = prime
					* result
					+ ((resourceKey == null) ? 0 : resourceKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			if (parameters == null) {
				if (other.parameters != null)
					return false;
			} else if (!parameters.equals(other.parameters))
				return false;
			if (resourceKey == null) {
				if (other.resourceKey != null)
					return false;
			} else if (!resourceKey.equals(other.resourceKey))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "CacheKey [resourceKey=" + resourceKey + ", parameters="
					+ parameters + "]";
		}

	}

	private static class Item {
		public ResourceInfo content;

		public Item(ResourceInfo content) {
			this.content = content;
		}

	}
}
