/*
 * Puts Android dialog creation behind one lazily created shared instance: one method shows a
 * progress dialog, the other shows an error alert whose dismissal can finish the owning activity.
 */
package de.symetix.mappecc.client.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.ui.BaseActivity;

public class ProgressDialogPresenter {

	private static ProgressDialogPresenter INSTANCE;

	public static ProgressDialogPresenter instance() {
		if (INSTANCE == null) {
			INSTANCE = new ProgressDialogPresenter();
		}
		return INSTANCE;
	}

	public ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
	}

	/**
	 * Shows the title and the HTML-converted error text in an alert. With finishOnClose true, both
	 * OK and cancel finish baseActivity.
	 */
	public void showError(String title, String errorText, final boolean finishOnClose, final BaseActivity baseActivity) {

		// With title and text both null no alert appears, and the activity is finished at once
		// when finishOnClose is set.
		if (title != null || errorText != null) {
			final AlertDialog.Builder bldr = new AlertDialog.Builder(baseActivity);
			bldr.setTitle(title);
			bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					if (finishOnClose) {
						baseActivity.finish();
					}
				}
			});
			bldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (finishOnClose) {
						baseActivity.finish();
					}
				}
			});
			bldr.setMessage(DialogUtils.htmlToSpanned(errorText));

			// disable search key
			bldr.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());
			bldr.show();

		} else {
			if (finishOnClose) {
				baseActivity.finish();
			}
		}

	}

}
