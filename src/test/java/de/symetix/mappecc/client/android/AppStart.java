package de.symetix.mappecc.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import selfcare.SelfCareServer;

/**
 * The start (not a test; README: mvn -q test -Dtest=AppStart): the self-care stand-in on 127.0.0.1,
 * then the app from its manifest launcher, accepting each question of its startup as a person
 * would, until it shows its first page. Prints each screen and saves target/start.png.
 * Settings: -Dsim=<SIM serial> (default: the stand-in's first account), -Dselfcare.port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(SelfCareServer.load());
		try {
			host.setSimSerial(System.getProperty("sim", "894921000000000010"));
			host.launch();
			for (int i = 0; i < 10 && host.dialog() instanceof AlertDialog; i++) {
				System.out.println("---- question\n" + host.screen());
				System.out.println("---- pressing " + ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
				host.press(DialogInterface.BUTTON_POSITIVE);
			}
			System.out.println("---- screen of " + (host.exited() ? "(app exited)" : host.top().getClass().getSimpleName()));
			System.out.println(host.screen());
			host.savePng("target/start.png");
			System.out.println("---- saved target/start.png\n---- requests the stand-in answered:");
			for (String request : host.server.requests()) {
				System.out.println(request);
			}
		} finally {
			host.stop();
		}
	}
}
