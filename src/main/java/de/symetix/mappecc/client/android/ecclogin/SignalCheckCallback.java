/*
 * Receives a signal check result; true means text messages may proceed.
 */
package de.symetix.mappecc.client.android.ecclogin;

public interface SignalCheckCallback {
	void onSignalStrengthReceived(boolean signalOk);
}
