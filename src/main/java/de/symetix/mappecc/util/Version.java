/*
 * Represents a version as a non-empty sequence of integers, printed dot-separated and ordered part
 * by part. parse turns dotted text into a Version and reuses instances from a per-thread cache
 * keyed by the exact string. Sharing cached instances works because a Version's parts never change
 * after construction.
 */
package de.symetix.mappecc.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Version implements Comparable<Version> {

	public static final Version ZERO = new Version(0);

	private static ThreadLocal<Map<String, Version>> cache = new ThreadLocal<Map<String, Version>>() {
		protected Map<String, Version> initialValue() {
			return new HashMap<String, Version>();
		}
	};

	private final int[] parts;

	public Version(int... parts) {
		super();
		if (parts == null || parts.length < 1) {
			throw new IllegalArgumentException();
		}

		// Copies the argument, so later changes to the caller's array cannot alter this version.
		this.parts = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			this.parts[i] = parts[i];
		}
	}

	public int compareTo(String otherVersion) {
		return compareTo(otherVersion == null ? null : parse(otherVersion));
	}

	public int compareTo(Version other) {
		if (other != null) {
			final int nThis = parts.length;
			final int nOther = other.parts.length;

			final int n = Math.min(nThis, nOther);

			for (int i = 0; i < n; i++) {
				int compare = compare(parts[i], other.parts[i]);
				if (compare != 0) {
					return compare;
				}
			}
			// When all shared parts are equal the longer version is greater, e.g. 1.2 compares
			// below 1.2.0 and is not equal to it.
			return compare(nThis, nOther);
		} else {
			// A version compares as smaller than null.
			return -1;
		}
	}

	private static int compare(int v1, int v2) {
		return v1 - v2;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int part : parts) {
			if (sb.length() > 0) {
				sb.append(".");
			}
			sb.append(part);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version && compareTo((Version)other) == 0;
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since a zero comparison requires equal length and equal parts.
		return Arrays.hashCode(parts);
	}

	public static Version parse(String versionString) throws NumberFormatException {
		if (versionString == null) {
			throw new NumberFormatException();
		}

		Version resultVersion = null;

		// Each thread holds its own map, so no locking is needed, and the same string parsed on
		// two threads gives two instances.
		Version cachedVersion = cache.get().get(versionString);
		if (cachedVersion == null) {
			Version createdVersion = parseInternally(versionString);
			cache.get().put(versionString, createdVersion);

			resultVersion = createdVersion;
		} else {
			resultVersion = cachedVersion;
		}

		return resultVersion;
	}

	static Version parseInternally(String versionString) {
		// split drops trailing empty tokens, so "1.2." parses as 1.2, while "1..2", "" or "..."
		// throws NumberFormatException.
		final String[] tokens = versionString.split("\\.");
		if (tokens.length == 0) {
			throw new NumberFormatException(versionString);
		}
		final int[] parts = new int[tokens.length];

		for (int i = 0; i < tokens.length; i++) {
			parts[i] = Integer.parseInt(tokens[i]);
		}

		return new Version(parts);
	}

}
