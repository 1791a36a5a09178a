/*
 * Callback receiving either the fetched captcha bitmap or an error code with data.
 */
package de.symetix.mappecc.client.android.ecclogin;

import android.graphics.Bitmap;

public interface CaptchaDisplay {

	void renderCaptchaComponent(Bitmap bitmap);
	
	void onCaptchaRetrieveError(int errorCode, Object data);
}
