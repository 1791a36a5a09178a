/*
 * Turns a recharge item view into a working form: a code field with a configured hint and a button
 * with a configured HTML label. A click strips spaces from the entered cash code. If the code is
 * non-empty and the activity confirms authentication, a recharge request is sent with the
 * activity's credentials. On a response the callback hides the progress, lets the activity handle
 * the action result and bumps the app's update version on success. On an error it shows the
 * translated message. Both do nothing once the activity is finishing.
 */
package de.symetix.mappecc.client.android.ui;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.symetix.mappecc.client.android.R;
import de.symetix.mappecc.client.android.SpacedEditText;
import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.ProtocolUtils;
import de.symetix.mappecc.client.android.remote.HttpTalkerTask;
import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;
import de.symetix.mappecc.client.android.remote.URIFactory;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.util.StringUtils;

import org.json.JSONObject;

/**
 * Decorates the recharge Item with recharge items
 */
public class RechargeEnabler {

	/**
	 * Shared singletons that build the request and translate errors into messages.
	 */
	private URIFactory uriFactory = URIFactory.instance();
	private ProtocolUtils protocolUtils = ProtocolUtils.instance();

	/**
	 * Converts the current recharge item into recharge widgets and registers callbacks.
	 * 
	 * @param view
	 *            The view
	 * @param doActivity
	 *            The activities basic functions
	 */
	public void decorateReachargeItem(View view, final BaseActivity doActivity) {
		// The view must contain both rechargeCodeField and doRechargeButton, and the field must be
		// a SpacedEditText for this cast to succeed.
		final SpacedEditText rechargeCodeField = (SpacedEditText) view.findViewById(R.id.rechargeCodeField);
		rechargeCodeField.setHint(doActivity.getConfigParams().getString(
		            TextProperty.RECHARGE_CODE_FIELD_HINT));
		rechargeCodeField.setBackgroundResource(R.drawable.inputtext_focus_style);

		Button doRecharge = (Button) view.findViewById(R.id.doRechargeButton);
		doRecharge.setText(DialogUtils.htmlToSpanned(doActivity.getConfigParams().getString(
		            TextProperty.RECHARGE_BUTTON_LABEL)));
		doRecharge.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
			onRechargeClick(doActivity, rechargeCodeField);
	            }
	        });
	}

	/**
	 * Recharges a cash code.
	 * Called by the recharge button click events.
	 * 
	 * @param doActivity
	 *            activity where the recharge item is displayed
	 * @param rechargeCodeField
	 *            input field with the cash code to recharge
	 */
	private void onRechargeClick(final BaseActivity doActivity, final SpacedEditText rechargeCodeField) {
	    String cashCode = rechargeCodeField.getTextWithoutSpaces();
		// An empty code, for example one made only of spaces, does nothing at all and shows no
		// message.
		if (!StringUtils.isNullOrEmpty(cashCode)) {
			if (doActivity.verifyAuthenticated(true)) {
				try {
					final HttpTalkerTask.Request rechargeRequest = uriFactory.getRechargeRequest(doActivity.getConfigParams(), cashCode);
					TalkerTaskCallback callback = new TalkerTaskCallback() {
						@Override
						public void onHttpResponse(final Object json) {
							if (!doActivity.isFinishing()) {
								doActivity.dismissProgress();
								// Only a result that the activity handles as successful bumps the
								// update version.
								if (doActivity.handleActionResult((JSONObject) json, false)) {
									doActivity.getApp().incUpdateVersion();
								}
							}
						}

						@Override
						public void onError(final int errortype, final Object json) {
							if (!doActivity.isFinishing()) {
								String messageStr = protocolUtils
										.handleTalkerErrorAndGetMessage(
												doActivity.getConfigParams(),
												errortype, (JSONObject) json);
								doActivity.dismissProgress();
								doActivity.showError(messageStr, false);
							}
						}
					};
					// Progress is shown before the request starts; if building or starting the
					// request throws a RuntimeException, the catch dismisses it again.
					doActivity.showExecutingProgress();
					doActivity.startHttpCommunication(
							callback,
							doActivity.getCredentials(),
							rechargeRequest);
				} catch (RuntimeException e) {
					Log.e(LinearSpaceActivity.class.getSimpleName(),
							"Couldn't start recharg request.", e);
					doActivity.dismissProgress();
				}
			}
		}
	}
}
