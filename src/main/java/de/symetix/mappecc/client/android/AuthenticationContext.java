/*
 * Exposes the HTTP username and the server credentials built for authenticated requests.
 */
package de.symetix.mappecc.client.android;

import org.apache.http.auth.Credentials;

public interface AuthenticationContext {

	Credentials getServerCredentials();

	String getHttpUsername();

}
