/*
 * Shows AlertDialogs built from server action results or configured texts. An action result JSON
 * holds an optional "result" object whose "success" string and optional "dialog" object decide the
 * outcome: handleActionResult picks the success or error listener, then either shows the dialog
 * with that listener on both buttons or calls the listener directly. Dialog texts pass through
 * Html.fromHtml, and every dialog swallows the search key.
 */
package de.symetix.mappecc.client.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;

import de.symetix.mappecc.client.android.data.ConfigParams;
import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.resource.ResourceKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogUtils {
	
	private DialogUtils() {
	}
	
	/**
	 * An absent "result" object counts as success.
	 */
	public static boolean isSuccess(JSONObject actionResult) {
		
		JSONObject result = actionResult.optJSONObject("result");
		
		return isSuccessInternal(result);
	}
	
	/**
	 * Returns the success flag; any exception while parsing or showing replaces the outcome with
	 * the generic error dialog and false.
	 */
	public static boolean handleActionResult(final Context activity, final ConfigParams configParams, final JSONObject actionResult, final OnClickListener onSuccessListener,
			final OnClickListener onErrorListener) {
		boolean success = false;
		try {
			JSONObject result = actionResult.optJSONObject("result");
			success = isSuccessInternal(result);

			JSONObject dialogJson = null;
			
			if (result != null) {
				dialogJson = result.optJSONObject("dialog");
			}

			OnClickListener onClickListener = success ? onSuccessListener : onErrorListener;
			
			if (dialogJson == null) {
				if (onClickListener != null) {
					// With no dialog to show, the listener is called with a null dialog and 0, so
					// listeners must accept a null dialog.
					onClickListener.onClick(null, 0);
				}
			} else {
				// The same listener handles both buttons and cancellation.
				showGenericDialog(activity, dialogJson, onClickListener, onClickListener);
			}
		} catch (final Exception e) {
			Log.e(DialogUtils.class.getSimpleName(), "Error when parsing action result.", e);
			showUnexpectedErrorMessage(activity, configParams, onErrorListener);
			success = false;
		}
		return success;
	}
	
	/**
	 * Missing result gives true; "success":"true" in any case gives true; a missing key yields ""
	 * and, like "yes", gives false.
	 */
	private static boolean isSuccessInternal(JSONObject result) {
		boolean success = true;
		if (result != null) {
			final String successStr = result.optString("success");
			success = Boolean.parseBoolean(successStr);
		}
		
		return success;
	}

	public static void showUnexpectedErrorMessage(final Context context, final ConfigParams configParams,
			final OnClickListener onClickListener) {
		showError(context, configParams, TextProperty.GENERIC_ERROR, onClickListener);
	}
	
	/**
	 * Title comes from DIALOG_ERROR_HEADER and the message key is rendered as HTML; cancelling
	 * invokes the same listener as OK.
	 */
	public static void showError(final Context context, final ConfigParams configParams, final ResourceKey messageRK,
			final OnClickListener onClickListener) {
		final AlertDialog.Builder bldr = new AlertDialog.Builder(context);
		
		bldr.setTitle(configParams.getString(TextProperty.DIALOG_ERROR_HEADER));
		bldr.setOnCancelListener(toOnCancelListener(onClickListener));
		bldr.setPositiveButton(android.R.string.ok, onClickListener);
		bldr.setMessage(htmlToSpanned(configParams.getString(messageRK)));
		bldr.setOnKeyListener(getSearchDeactivationKeyListener());
		bldr.show();
	}
	
	public static void showGenericDialog(final Context context, final JSONObject dialogJson,
			final OnClickListener positiveClickListener, final OnClickListener negativeClickListener) {
		final AlertDialog.Builder bldr = new AlertDialog.Builder(context);

		final String headline = dialogJson.optString("headline");
		JSONArray details = dialogJson.optJSONArray("details");
		// A details array is joined with newlines, otherwise the plain string is used; a missing
		// key yields "".
		String detailsStr = details == null ? dialogJson.optString("details") : DialogUtils.toString(details);
		// Html.fromHtml treats raw newlines as spaces, so they become line-break tags.
		detailsStr = detailsStr.replace("\n", "<br/>");
		// A null default means an absent key adds no button.
		final String positiveText = dialogJson.optString("positiveText", null);
		final String negativeText = dialogJson.optString("negativeText", null);
		
		bldr.setTitle(headline);
		bldr.setMessage(htmlToSpanned(detailsStr));
		bldr.setOnCancelListener(toOnCancelListener(negativeClickListener));
		
		if (positiveText != null) {
			bldr.setPositiveButton(positiveText, positiveClickListener);
			// Once any button exists the dialog cannot be cancelled; without buttons, cancelling
			// routes to the negative listener.
			bldr.setCancelable(false);
		}
		if (negativeText != null) {
			bldr.setNegativeButton(negativeText, negativeClickListener);
			bldr.setCancelable(false);
		}
		
		bldr.setOnKeyListener(getSearchDeactivationKeyListener());
		
		bldr.show();
	}
	
	public static OnKeyListener getSearchDeactivationKeyListener() {
		return new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key; all other keys pass through.
				switch(keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						return true;
					default:
						return false;	
				}
			}
		};
	}

	public static OnCancelListener toOnCancelListener(final OnClickListener onClickListener) {
		return new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(dialog != null && onClickListener != null) {
					// Cancel is reported to the listener as a positive-button click; with a null
					// listener nothing happens.
					onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			} 
		};
	}
	
	public static String toString(JSONArray jsonArray) {
		return toString(jsonArray, "\n");
	}
	
	/**
	 * ["a","b"] with ", " gives "a, b"; an empty array gives "" and a null array gives null.
	 */
	public static String toString(JSONArray jsonArray, String separator) {
		
		String result;
		
		if (jsonArray == null) {
			result = null;
			
		} else {
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < jsonArray.length(); i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(jsonArray.optString(i));
			}
			
			result = sb.toString();
		}
		
		return result;
	}
	
	/**
	 * Null input yields null instead of calling Html.fromHtml.
	 */
	public static Spanned htmlToSpanned(final String htmlText) {
		Spanned result;
		if (htmlText == null) {
			result = null;
		} else {
			result = Html.fromHtml(htmlText);
		}
		return result;
	}
}
