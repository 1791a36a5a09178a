/*
 * Keys in the "status" group for the default, warn and error states.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class StatusProperty extends ResourceKey {
	
	public final static StatusProperty DEFAULT = new StatusProperty("default");
	public final static StatusProperty WARN = new StatusProperty("warn");
	public final static StatusProperty ERROR = new StatusProperty("error");

	/**
	 * Public, unlike the other key classes, so callers can create further status keys.
	 */
	public StatusProperty(String keyName) {
		super("status", keyName);
	}

}
