/*
 * Loader whose lookups depend on a parameter map. ParameterizingResourceLoader calls
 * checkForUpdate before every lookup.
 */
package de.symetix.mappecc.resource;

import java.util.Map;

public interface ParameterizedResourceLoader {

	ResourceInfo getResourceInfo(ResourceKey resourceKey, Map<String, Object> parameters);

	TimeslidedResourceKeySet getAllResourceKeys(Map<String, Object> parameters);

	boolean checkForUpdate();

}
