/*
 * Passes an HTTP result to a CaptchaDisplay: a response is cast to Bitmap and rendered, and an
 * error is forwarded with its code and data.
 */
package de.symetix.mappecc.client.android.ecclogin;

import android.graphics.Bitmap;

import de.symetix.mappecc.client.android.remote.TalkerTaskCallback;

public class MsisdnCaptchaRetriever extends TalkerTaskCallback {
	CaptchaDisplay captchaDisplay;

	public MsisdnCaptchaRetriever(CaptchaDisplay captchaDisplay) {
		this.captchaDisplay = captchaDisplay;
	}


	@Override
	public void onHttpResponse(Object httpData) {
			//display captcha
		captchaDisplay.renderCaptchaComponent((Bitmap)httpData);
	}

	@Override
	public void onError(int httpErrorCode, Object httpData) {
		captchaDisplay.onCaptchaRetrieveError(httpErrorCode, httpData);
	}

	/**
	 * Requests the captcha as a PNG image.
	 */
	@Override
	public String accepts() {
		return "image/png";
	}
}
