/*
 * Identifies a resource by bundle name and key name, either of which may be null. Equality and
 * hashing go through EqualsUtils. Keys order by their "bundle/key" string, and parse reads that
 * same form back.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.util.EqualsUtils;

public class ResourceKey implements Comparable<ResourceKey> {

	private final String bundleName;
	private final String keyName;
	
	public ResourceKey(String bundleName, String keyName) {
		super();
		this.bundleName = bundleName;
		this.keyName = keyName;
	}

	public String getBundleName() {
		return this.bundleName;
	}
	
	public String getKeyName() {
		return this.keyName;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (!(obj instanceof ResourceKey)) {
			result = false;
		} else {
			ResourceKey other = (ResourceKey) obj;
			if (!EqualsUtils.equals(this.bundleName, other.bundleName)
					|| !EqualsUtils.equals(this.keyName, other.keyName)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Combines the two parts as bundle hash times 13 plus key hash.
		return EqualsUtils.hashCode(this.bundleName) * 13 + EqualsUtils.hashCode(this.keyName);
	}

	private String getCompareString() {
		return this.bundleName + "/" + this.keyName;
	}
	
	@Override
	public int compareTo(ResourceKey o) {
		int result;
		if (this == o) {
			result = 0;
		} else if (!(o instanceof ResourceKey)) {
			// Since o is typed ResourceKey, this branch is reached only for null o, which sorts
			// after this key.
			result = -1;
		} else {
			// For example, ("a","z") sorts before ("b","a") because "a/z" precedes "b/a".
			result = getCompareString().compareTo(o.getCompareString());
		}
		return result;
	}

	public String toCacheKey() {
		// Uses "#;#" as the separator, unlike the "/" in toString.
		return this.bundleName + "#;#" + this.keyName; 
	}
	
	@Override
	public String toString() {
		return this.bundleName + "/" + this.keyName;
	}

	public static ResourceKey parse(String s) {
		if (s == null) {
			throw new IllegalArgumentException();
		}
		// Needs exactly two parts. "a/b" parses, "a/b/c" fails, "a/" fails because split drops the
		// trailing empty part, and "/b" gives an empty bundle name.
		String[] nameTokens = s.split("/");
		if (nameTokens.length != 2) {
			throw new IllegalArgumentException("Illegal resource key format '" + s + "'. Exepcted form <subject>/<name>.");
		}
		return new ResourceKey(nameTokens[0], nameTokens[1]);
	}

}
