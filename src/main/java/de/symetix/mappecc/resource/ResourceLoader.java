/*
 * Lookup contract by key: the value alone, the full ResourceInfo, or the set of all keys.
 */
package de.symetix.mappecc.resource;

import java.util.Set;

public interface ResourceLoader {

	public abstract Object getResource(ResourceKey resourceKey);

	public abstract ResourceInfo getResourceInfo(ResourceKey resourceKey);

	public abstract Set<ResourceKey> getAllResourceKeys();

}
