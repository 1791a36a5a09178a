/*
 * Callback that receives the outcome of sending a terms-of-use acceptance.
 */
package de.symetix.mappecc.client.android.tou;

public interface TermsOfUseResultHandler {

    void onTermsOfUseAcceptanceSent(boolean hasBeenSent);

    void onTermsOfUseAcceptanceSendingFailed(String errorMessage);

}
