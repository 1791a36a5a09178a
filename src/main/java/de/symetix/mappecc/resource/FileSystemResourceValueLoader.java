/*
 * Contract for loaders that read resource values from a directory. Keys found in a file go into a
 * collection the caller supplies, forceUpdate drops cached state, and loadResourceValue reads one
 * key within a validity window.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.util.Collection;
import java.util.Date;

public interface FileSystemResourceValueLoader {

	public abstract void findAllResourceKeys(File file,
			Collection<ResourceKey> result);

	public abstract void forceUpdate();

	public abstract ResourceInfo loadResourceValue(ResourceKey key,
			File keyFile, Date validFrom, Date validUntil);

}
