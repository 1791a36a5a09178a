/*
 * Supplies the parameter map for looking up a resource key. ParameterizingResourceLoader passes a
 * null key when it needs parameters for listing all keys.
 */
package de.symetix.mappecc.resource;

import java.util.Map;

public interface ParameterProvider {

	public static final String TIMESTAMP_KEY = "now";

	Map<String, Object> getQueryParameters(ResourceKey resourceKey);

}
