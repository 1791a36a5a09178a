/*
 * Main menu variant whose config loading is deferred. Its override of
 * loadConfigPropertiesFromServer is empty, and execute(), the FurtherInitializationAction
 * callback, calls the parent's loader instead. With a fake SIM serial enabled, onCreate passes
 * itself to setFakeSimSerial as that action; otherwise it calls execute() at once.
 */
package de.symetix.mappecc.client.android.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import de.symetix.mappecc.client.android.TestableAndroidClientApp;
import de.symetix.mappecc.client.android.helper.FurtherInitializationAction;

public class TestableMainMenuActivity extends MainMenuActivity implements FurtherInitializationAction {

	private static final String logTag = "ui.TestableMainMenuActivity"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TestableAndroidClientApp app = (TestableAndroidClientApp) getApp();
		if (app.useFakeSimSerial()) {
			Log.i(logTag, "FakeSimSerial is enabled");
			app.setFakeSimSerial(this, this);
		} else {
			Log.i(logTag, "FakeSimSerial is disabled");
			execute();
		}		
	}
	
	@Override
	protected void loadConfigPropertiesFromServer() {
		// Disable loading config from Server
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void execute() {
		// The super call skips the empty override above, so this is the only path here that loads
		// the config.
		super.loadConfigPropertiesFromServer();				
	}

}
