package de.symetix.mappecc.client.android;

import android.content.Context;
import android.widget.Toast;

public class ToastPresenter {

	/**
	 * Generates and shows a short toast message on a specified view context.
	 * 
	 * @param context
	 *            View context in which the toast should be shown.
	 * @param message
	 *            Message that should be shown in the toast.
	 */
	public void showShortToast(Context context, String message) {
		// Toast.makeText needs a thread with a Looper, normally the main thread.
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}

}
