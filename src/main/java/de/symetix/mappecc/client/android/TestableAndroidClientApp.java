/*
 * Lets test builds override the server endpoint and the SIM serial number from a bundled
 * properties asset. onCreate first loads that asset into a static Properties object that every
 * instance shares, then, if simulator mode is on and a non-blank URI is given, writes that URI
 * into the config params. The loading has to happen first because every getter here reads from
 * those properties. setFakeSimSerial picks a mode from the properties: FIXED sets simSerialNo at
 * once and runs the follow-up action, POPUP shows a dialog whose buttons set simSerialNo and then
 * run the action, and any other mode does neither. A serial typed into the dialog is saved in
 * private shared preferences and is prefilled next time, ahead of the property value.
 */
package de.symetix.mappecc.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import de.symetix.mappecc.client.android.helper.DialogUtils;
import de.symetix.mappecc.client.android.helper.FurtherInitializationAction;
import de.symetix.mappecc.client.android.helper.enums.FakeSimSerialMode;
import de.symetix.mappecc.contract.UriProperty;
import de.symetix.mappecc.util.SimUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TestableAndroidClientApp extends AndroidClientApp {
	private static final String ANDROIDSIMULATORMODE_ENABLED = "android.simulatormode.enabled";
	private static final String ANDROIDSIMULATORMODE_URI = "android.simulatormode.uri";
	private static final String CUSTOMIZINGPROPERTIES_ASSET_FILENAME = "customizing.properties";
	private static final String logTag = "MECAndroidClient.AndroidClientApp";
	private static final String FAKESIMSERIAL_MODE = "fake.simserial.mode";
	private static final String FAKESIMSERIAL_MODE_DEFAULT_VALUE = "DISABLED";
	private static final String FAKESIMSERIAL_NO = "fake.simserial.no";
	private static final String SHARED_PREFERENCES_NAME = "DebugPreferences";
	private static final Properties customizingProperties = new Properties();

	private boolean isAndroidSimulatorModeEnabled() {
		// A missing key falls back to "false", and parseBoolean returns true only for "true" in
		// any case, so a value such as "yes" leaves simulator mode off.
		String value = customizingProperties.getProperty(ANDROIDSIMULATORMODE_ENABLED, Boolean.FALSE.toString());
		return Boolean.parseBoolean(value);
	}

	private void setAndroidSimulatorUriIfModeEnabled() {
		if (isAndroidSimulatorModeEnabled()) {
			String serverEndpoint = customizingProperties.getProperty(ANDROIDSIMULATORMODE_URI);
			// A null, empty or whitespace-only URI is skipped, so the configured endpoint stays as
			// it was.
			if (serverEndpoint != null && serverEndpoint.trim().length() > 0) {
				Log.w(logTag, "Setting property '" + UriProperty.SERVER_ENDPOINT + "' to '" + serverEndpoint
						+ "' for testing purposes");
				getConfigParams().setParameter(UriProperty.SERVER_ENDPOINT, serverEndpoint);
			}
		}
	}

	private void initializeCustomizingByProperties() {
		InputStream customizingIn = null;
		try {
			customizingIn = getAssets().open(CUSTOMIZINGPROPERTIES_ASSET_FILENAME);
			customizingProperties.load(customizingIn);
		} catch (IOException e) {
			Log.w(logTag, "Could not load properties from '" + CUSTOMIZINGPROPERTIES_ASSET_FILENAME + "'", e);
		} finally {
			if (customizingIn != null) {
				try {
					customizingIn.close();
				} catch (Exception e) {
					Log.w(logTag, "Could not close inputstream for '" + CUSTOMIZINGPROPERTIES_ASSET_FILENAME + "'", e);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before the endpoint check, which reads the loaded properties.
		initializeCustomizingByProperties();
		setAndroidSimulatorUriIfModeEnabled();
	}

	private FakeSimSerialMode getFakeSimSerialMode() {
		// Upper-casing lets "popup" match POPUP, but valueOf throws IllegalArgumentException for
		// any name that is not a constant of the enum.
		String value = customizingProperties.getProperty(FAKESIMSERIAL_MODE, FAKESIMSERIAL_MODE_DEFAULT_VALUE)
				.toUpperCase();
		return FakeSimSerialMode.valueOf(value);
	}

	public void setFakeSimSerial(final Context context, final FurtherInitializationAction action) {
		switch (getFakeSimSerialMode()) {
			case FIXED:
				String retrievedFakeSimSerialNo = customizingProperties.getProperty(FAKESIMSERIAL_NO);
				String fakeSimSerialNo = SimUtils.getFakeSimSerialBySimulatorMapping(retrievedFakeSimSerialNo);
				// If the mapping gives null or blank, simSerialNo keeps its earlier value, but the
				// action still runs.
				if (fakeSimSerialNo != null && fakeSimSerialNo.trim().length() > 0) {
					simSerialNo = fakeSimSerialNo;
					Log.i(logTag, "FakeSimSerial read from properties. Converted to: " + fakeSimSerialNo);
				}
				action.execute();
				break;
			case POPUP:
				SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				// Prefill order: the serial saved from an earlier dialog, then the property, then
				// "".
				if (settings.contains("fakeSimSerial")) {
					retrievedFakeSimSerialNo = settings.getString("fakeSimSerial", "");
				} else {
					retrievedFakeSimSerialNo = customizingProperties.getProperty(FAKESIMSERIAL_NO, "");
				}
				Log.i(logTag, "FakeSimSerial will be read from dialog box user input.");
				// The action is not executed here. It runs from one of the dialog buttons, so the
				// dialog is shown also without a serial to prefill.
				showFakeSimSerialNoPopup(retrievedFakeSimSerialNo, context, action);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true only for FIXED and POPUP.
	 */
	public boolean useFakeSimSerial() {
		boolean fakeSimSerialUsed = false;
		switch (getFakeSimSerialMode()) {
			case FIXED:
				fakeSimSerialUsed = true;
				break;
			case POPUP:
				fakeSimSerialUsed = true;
				break;
			default:
				break;
		}
		return fakeSimSerialUsed;
	}

	private void showFakeSimSerialNoPopup(final String propertySimSerialNo, Context context, final FurtherInitializationAction action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("SimSerialNo");
		builder.setMessage("Set sim serial for simulator mapping without prefix and checksum:");

		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(propertySimSerialNo);
		InputFilter[] filterArray = new InputFilter[1];
		// Caps the serial typed into the field at 12 characters.
		filterArray[0] = new InputFilter.LengthFilter(12);
		input.setFilters(filterArray);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String retrievedSimSerialNo = input.getText().toString();
				String fakeSimSerialNo = SimUtils.getFakeSimSerialBySimulatorMapping(retrievedSimSerialNo);
				// Unlike the FIXED path, the mapped value is assigned even when it is null or
				// blank.
				simSerialNo = fakeSimSerialNo;
				Log.i(logTag, "Setting simSerialNo to '" + fakeSimSerialNo + "' for testing purposes");
				// The raw input is saved, not the mapped serial, so the next dialog is prefilled
				// with what was typed.
				storeFakeSimSerialInSharedPreferences(retrievedSimSerialNo);
				action.execute();
			}
		}).setNegativeButton("SIM card not readable", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The empty serial is not saved, so the next dialog still prefills the last serial
				// that was confirmed with OK.
				simSerialNo = "";
				action.execute();
			}
		});

		builder.setOnKeyListener(DialogUtils.getSearchDeactivationKeyListener());

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void storeFakeSimSerialInSharedPreferences(String simSerialNo) {
		Log.i(logTag, "Writing to settings. Value: " + simSerialNo);
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fakeSimSerial", simSerialNo);
		// commit writes synchronously, so the value is stored before the action runs.
		editor.commit();
	}

	@Override
	public void checkForEnvironmentAndAppForDisplayingHint(String endpoint) {
		// Shows the endpoint in a short toast.
		super.getToastPresenter().showShortToast(this, "Connected to server:\n" + endpoint);
	}
}
