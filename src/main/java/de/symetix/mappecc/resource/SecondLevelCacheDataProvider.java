/*
 * Loads the value SecondLevelCache keeps for a given file.
 */
package de.symetix.mappecc.resource;

import java.io.File;
import java.io.IOException;

public interface SecondLevelCacheDataProvider<T> {
	T getDataToBeCached(File key) throws IOException;
}
