package de.symetix.mappecc.crypt;

/**
 * Byte encoding types.
 *
 */
public enum ByteEncoding {
	/** Base 64 encoded */
	Base64,
	/** Hex encoded */
	Hex,
}
