/*
 * Holds a single key, minimum_signal_strength, in the "gsm" group; the private constructor allows
 * no other instances.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class GsmProperty extends ResourceKey {

	public final static GsmProperty MINIMUM_SIGNAL_STRENGTH = new GsmProperty("minimum_signal_strength");

	private GsmProperty(String keyName) {
		super("gsm", keyName);
	}

}
