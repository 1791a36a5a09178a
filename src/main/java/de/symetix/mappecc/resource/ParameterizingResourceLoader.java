/*
 * Adapts a ParameterizedResourceLoader to the plain ResourceLoader contract. On each call it asks
 * the ParameterProvider for query parameters, lets the inner loader check for updates, and then
 * delegates to it. Both collaborators arrive through setters and must be set before the first
 * call, or the calls fail with a NullPointerException.
 */
package de.symetix.mappecc.resource;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParameterizingResourceLoader implements ResourceLoader {

	private static final Log LOG = LogFactory.getLog(ParameterizingResourceLoader.class);

	private ParameterProvider parameterProvider;
	private ParameterizedResourceLoader innerResourceLoader;

	@Override
	public Object getResource(ResourceKey resourceKey) {
		// Goes through getResourceInfo, so a missing resource and a resource without a set value
		// both yield null here.
		ResourceInfo resourceInfo = getResourceInfo(resourceKey);
		return resourceInfo == null ? null : resourceInfo.getValue();
	}

	@Override
	public ResourceInfo getResourceInfo(ResourceKey resourceKey) {
		Map<String, Object> parameters = parameterProvider.getQueryParameters(resourceKey);
		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting resource " + resourceKey + " with parameters " + parameters);
		}
		// The inner loader gets a chance to refresh changed data before every lookup. The boolean
		// it returns is ignored.
		innerResourceLoader.checkForUpdate();
		ResourceInfo res = innerResourceLoader.getResourceInfo(resourceKey, parameters);
		if (LOG.isTraceEnabled()) {
			LOG.trace("Found resource: " + res);
		}
		// An info whose valueSet flag is false is treated as not found. Callers never see a
		// ResourceInfo without a value.
		if (res == null || !res.isValueSet()) {
			res = null;
		}
		return res;
	}

	@Override
	public Set<ResourceKey> getAllResourceKeys() {
		// A null key asks the provider for parameters that are not tied to one resource.
		Map<String, Object> parameters = parameterProvider.getQueryParameters(null);
		if (LOG.isTraceEnabled()) {
			LOG.trace("Getting all resource keys with parameters " + parameters);
		}
		innerResourceLoader.checkForUpdate();
		// The inner loader's TimeslidedResourceKeySet is returned directly as the key set.
		return innerResourceLoader.getAllResourceKeys(parameters);
	}

	public ParameterProvider getParameterProvider() {
		return parameterProvider;
	}

	public void setParameterProvider(ParameterProvider parameterProvider) {
		this.parameterProvider = parameterProvider;
	}

	public ParameterizedResourceLoader getInnerResourceLoader() {
		return innerResourceLoader;
	}

	public void setInnerResourceLoader(ParameterizedResourceLoader innerResourceLoader) {
		this.innerResourceLoader = innerResourceLoader;
	}

}
