/*
 * Base for the app's tests. launch builds an AppHost on this test's server data and SIM serial and
 * launches it, and stopHost stops that host after each test.
 */
package de.symetix.mappecc.client.android;

import android.app.Activity;

import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selfcare.SelfCareServer;

/**
 * Base of the app's tests: the stand-in's data (change it before launch) and the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String SIM = "894921000000000010";
	protected static final String MSISDN = "491701234567";

	/**
	 * Loaded anew for each test instance, so edits made before launch affect only this test.
	 */
	protected final Properties data = SelfCareServer.load();
	protected AppHost host;

	protected Activity launch(String simSerial) throws IOException {
		host = new AppHost(data);
		host.setSimSerial(simSerial);
		return host.launch();
	}

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
	}
}
