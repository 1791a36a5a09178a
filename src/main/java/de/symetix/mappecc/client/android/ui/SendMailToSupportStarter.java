/*
 * Builds a support e-mail from the login screen when its view is clicked. onClick reads the
 * recipient and subject from the login activity's config and fills the configured body template
 * with a block of device details from generateBodyText. It hands all three to sendEMailToSupport,
 * which opens a chooser of apps that handle mailto links.
 */
package de.symetix.mappecc.client.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import de.symetix.mappecc.contract.TextProperty;
import de.symetix.mappecc.contract.UiProperty;
import de.symetix.mappecc.contract.VersionProperty;
import de.symetix.mappecc.util.StringUtils;

public class SendMailToSupportStarter implements View.OnClickListener {

	private static final String LOGTAG = SendMailToSupportStarter.class.getSimpleName();

	private LoginActivity loginActivity;

	public SendMailToSupportStarter(LoginActivity loginActivity) {
		this.loginActivity = loginActivity;
	}

	@Override
	public void onClick(View v) {
		String bodyText = generateBodyText();
		String eMailadress = loginActivity.getConfigParams().getString(UiProperty.SUPPORT_EMAIL_ADDRESS);
		String subject = loginActivity.getConfigParams().getString(TextProperty.LAST_SMS_TIMEOUT_SUPPORT_EMAIL_SUBJECT);
		sendEMailToSupport(eMailadress, subject, bodyText);
	}

	/**
	 * The device block is joined with "\n" and passed as the only argument to String.format, so
	 * the body template needs a %s where the block should appear; a template without one drops the
	 * block.
	 */
	private String generateBodyText() {
		String bodyText = loginActivity.getConfigParams().getString(TextProperty.LAST_SMS_TIMEOUT_SUPPORT_EMAIL_BODY);

		String data = "Brand: " + loginActivity.getApp().getConfigParams().getString(VersionProperty.BRAND);

		String phonenumber = ((TelephonyManager) loginActivity.getSystemService(Context.TELEPHONY_SERVICE))
				.getLine1Number();
		// getLine1Number can yield null or an empty string; in that case the line is left out
		// instead of printing "null".
		if (!StringUtils.isNullOrEmpty(phonenumber)){
			data += "\nPhonenumber: " + phonenumber;
		}

		data += "\nSIM serial: " + loginActivity.getApp().getSimSerialNo();

		data += "\nAndroidversion: " + Build.VERSION.RELEASE;

		try {
			// If the app's own package isn't found, only the Appversion line is missing and the
			// lines after it still follow.
			PackageInfo pInfo = loginActivity.getPackageManager().getPackageInfo(loginActivity.getPackageName(), 0);
			data += "\nAppversion: " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, "Error while generating Body Text", e);
			e.printStackTrace();
		}

		data += "\nDevice manufacturer: " + Build.MANUFACTURER;
		data += "\nDevice model: " + Build.MODEL;
		data += "\nDevice: " + Build.DEVICE;

		return String.format(bodyText, data);
	}

	public void sendEMailToSupport(String eMailaddress, String subjectText, String bodyText) {
		// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; subject and body are
		// passed as extras.
		Intent eMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + eMailaddress));
		eMailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
		eMailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		loginActivity.startActivity(Intent.createChooser(eMailIntent, "Send Information"));
	}

	public LoginActivity getLoginActivity() {
		return loginActivity;
	}

}
