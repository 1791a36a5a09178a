/*
 * Keys for network settings in the "net" group: connection and socket timeouts, number of attempts
 * and retry delay. The private constructor keeps the set to these four constants.
 */
package de.symetix.mappecc.contract;

import de.symetix.mappecc.resource.ResourceKey;

public class NetworkProperty extends ResourceKey {

	public final static NetworkProperty CONNECTION_TIMEOUT_MS = new NetworkProperty("connection_timeout_ms");
	public final static NetworkProperty SOCKET_TIMEOUT_MS = new NetworkProperty("socket_timeout_ms");
	public final static NetworkProperty NOF_ATTEMPTS = new NetworkProperty("nof_attempts");
	public final static NetworkProperty RETRY_DELAY_MS = new NetworkProperty("retry_delay_ms");

	private NetworkProperty(String keyName) {
		super("net", keyName);
	}

}
