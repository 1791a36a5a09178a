package de.symetix.mappecc.resource;

/**
 * ResourceReader reads a Reader value fully into a string and converts other values with toString.
 */
public interface ResourceValue {
	/**
	 * @return the resource-key for this resource-value
	 */
	ResourceKey getResourceKey();

	/**
	 * @return the actual object that's being referenced by the resource-value.
	 */
	Object getValue();

	/**
	 * @return the time when the referenced resource was inserted into it's
	 * bundle for the last time, usually expressed as milliseconds since January 1, 1970.
	 */
	long getLastUpdate();
}
