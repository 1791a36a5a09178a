package de.symetix.mappecc.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.symetix.mappecc.client.android.auth.LogonService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowDialog;

import selfcare.SelfCareServer;

/**
 * The host's part of running the app in Robolectric, for the start and the tests: the self-care
 * stand-in server, the SIM serial, the LogonService binding, SMS delivery from the server's outbox,
 * the activity stack with its results, and the main looper.
 */
public class AppHost {

	public final SelfCareServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents for other apps (browser, phone, mail, viewer). */
	public final List<Intent> externalIntents = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<IntentForResult> startIntents = new ArrayList<IntentForResult>();
	private ServiceController<LogonService> logonService;
	private int startId;

	public AppHost(Properties data) throws IOException {
		server = new SelfCareServer(data);
		server.start(SelfCareServer.configuredPort());
	}

	public void stop() {
		server.stop();
	}

	/** The device's SIM serial; null: no readable SIM. */
	public void setSimSerial(String serial) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
	}

	/** Starts the app from its manifest launcher and runs it until the screen settles. */
	public Activity launch() {
		logonService = Robolectric.buildService(LogonService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogonService.class),
				logonService.get().onBind(null));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		push(new IntentForResult(launch, -1, null));
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public boolean exited() {
		return stack.isEmpty();
	}

	/** Runs the app until nothing has happened for a while (or 20 s have passed). */
	public void settle() {
		final int[] quiet = {0};
		runUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ++quiet[0] > 60;
			}
		}, 20000, quiet);
	}

	/** Runs the app until the condition holds; false when it did not within the time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		return runUntil(condition, timeoutMs, new int[1]);
	}

	private boolean runUntil(BooleanSupplier condition, long timeoutMs, int[] quiet) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (step()) {
				quiet[0] = 0;
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/** One round of the host's work; true when something happened. */
	private boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			logonService.get().onStartCommand(service, 0, ++startId);
			busy = true;
		}
		for (SelfCareServer.Sms sms : holdSms ? java.util.Collections.<SelfCareServer.Sms> emptyList() : server.takeOutbox()) {
			deliverSms(sms.to, sms.body);
			busy = true;
		}
		Activity top = top();
		if (top != null) {
			IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
			if (started != null) {
				ComponentName component = started.intent.getComponent();
				if (component != null && component.getPackageName().equals(app.getPackageName())) {
					top.onWindowFocusChanged(false);
					stack.get(stack.size() - 1).pause().stop();
					push(started);
				} else {
					externalIntents.add(started.intent);
				}
				return true;
			}
			if (top.isFinishing()) {
				pop();
				return true;
			}
		}
		return busy;
	}

	private void push(IntentForResult started) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent()
					.getClassName());
			stack.add(Robolectric.buildActivity(type, started.intent).setup());
			// Robolectric takes every activity for a task root; only the first one is.
			shadowOf(top()).setIsTaskRoot(stack.size() == 1);
			startIntents.add(started);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void pop() {
		ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
		IntentForResult started = startIntents.remove(startIntents.size() - 1);
		int resultCode = shadowOf(finished.get()).getResultCode();
		Intent resultData = shadowOf(finished.get()).getResultIntent();
		finished.pause().stop().destroy();
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (started.requestCode >= 0) {
				shadowOf(below.get()).receiveResult(started.intent, resultCode, resultData);
			}
			if (!below.get().isFinishing()) {
				below.restart().start().resume().visible().windowFocusChanged(true);
			}
		}
	}

	/** Hands an SMS to the device as the network would: an SMS_RECEIVED broadcast of one UCS-2 PDU. */
	public void deliverSms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.replace("+", "");
		pdu.write(digits.length());
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
			pdu.write((high << 4) | low);
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] {0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
		byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
	}

	/** Presses a button of the showing alert dialog, as a person would, and runs the app on. */
	public void press(int whichButton) {
		((AlertDialog) dialog()).getButton(whichButton).performClick();
		settle();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts a person sees: the showing dialog's, else the top activity's. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		Dialog dialog = dialog();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), texts);
		} else if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	public String screen() {
		return String.join("\n", texts());
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				texts.add(text.toString());
			}
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() == 0 && hint != null) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Saves a picture of the screen, with a showing dialog drawn over the activity. */
	public void savePng(String file) throws IOException {
		View root = top().getWindow().getDecorView();
		int width = 1080;
		int height = 2400;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(root, canvas, width, height);
		Dialog dialog = dialog();
		if (dialog != null) {
			canvas.drawARGB(0x80, 0, 0, 0);
			View dialogView = dialog.getWindow().getDecorView();
			dialogView.measure(View.MeasureSpec.makeMeasureSpec(width - 80, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height - 200, View.MeasureSpec.AT_MOST));
			dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			canvas.save();
			canvas.translate(40, (height - dialogView.getMeasuredHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void draw(View view, Canvas canvas, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		view.draw(canvas);
	}

	/** The mobile network's service state (ServiceState.STATE_*) as the device reports it to listeners. */
	public void setServiceState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(
				ServiceStateBuilder.newBuilder().setVoiceRegState(state).build());
	}

	/** While true, the network holds SMS back: they stay in the server's outbox. */
	public boolean holdSms;

	/**
	 * Ends the app as when its process ends (its activities and the LogonService go; what it stored
	 * stays) and starts it again from the launcher, with the given SIM in the device (null: none
	 * readable); the new process reads the SIM serial again.
	 */
	public Activity relaunch(String simSerial) {
		while (!stack.isEmpty()) {
			startIntents.remove(startIntents.size() - 1);
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		logonService.destroy();
		((AndroidClientApp) app).simSerialNo = null;
		setSimSerial(simSerial);
		return launch();
	}

	/**
	 * Sets a QA setting as another line of the asset customizing.properties would: the app read
	 * the asset into its settings when it was created (before the test), so the next launch sees
	 * the value.
	 */
	public void customize(String key, String value) throws ReflectiveOperationException {
		Field settings = TestableAndroidClientApp.class.getDeclaredField("customizingProperties");
		settings.setAccessible(true);
		((Properties) settings.get(null)).setProperty(key, value);
	}

	/** Taps the text shown as a person would: the nearest clickable view at it takes the tap. */
	public void tap(String text) {
		for (TextView shown : views(TextView.class)) {
			View view = shown;
			while (!view.isClickable() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			if (view.isClickable() && text.equals(shown.getText().toString())) {
				view.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + texts());
	}

	/** The shown view with this text. */
	public View find(String text) {
		return find(top().getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown views of the type, top to bottom. */
	public <T extends View> List<T> views(Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(top().getWindow().getDecorView(), type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}
}
