package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.quatabex.smarthomeclient.activity.EquipmentActivity;
import com.quatabex.smarthomeclient.activity.EquipmentConfigActivity;
import com.quatabex.smarthomeclient.activity.MainActivity;
import com.quatabex.smarthomeclient.activity.RoomActivity;
import com.quatabex.smarthomeclient.activity.SocketActivity;
import com.quatabex.smarthomeclient.util.JSONUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens under Robolectric against two peers on 127.0.0.1: the gateway on the
 * app's fixed device port and the login server on the port set in the "config" preferences.
 * Background tasks run at once on the calling thread; their results arrive when the main looper
 * idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Peer gateway;
	protected static Peer server;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void startPeers() throws IOException {
		gateway = new Peer(SocketActivity.devicePort);
		server = new Peer(0);
	}

	@AfterClass
	public static void stopPeers() throws IOException {
		gateway.close();
		server.close();
	}

	@Before
	public void resetApp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SocketActivity.deviceIp = "127.0.0.1";
		SocketActivity.staticDeviceIp = "127.0.0.1";
		MainActivity.memberCode = "1";
		MainActivity.resumeFlag = false;
		RoomActivity.roomData = null;
		EquipmentActivity.equipmentData.clear();
		EquipmentConfigActivity.equipmentConfig.clear();
		config().edit().putString("address", "127.0.0.1").putInt("port", server.port()).commit();
		for (Peer peer : new Peer[] { gateway, server }) {
			peer.received.clear();
			peer.replies.clear();
		}
		gateway.reply("1", "{'FrameType':'1','RoomList':[{'roomid':'1','roomname':'客厅'},{'roomid':'2','roomname':'卧室'}]}");
		gateway.reply("3", "{'FrameType':'3','Status':'1'}");
	}

	/** Destroying the screens closes their connections. */
	@After
	public void closeScreens() {
		for (ActivityController<?> controller : controllers) {
			if (!controller.get().isDestroyed()) {
				controller.destroy();
			}
		}
	}

	/** Runs the app's background tasks on threads of their own, as a phone does. */
	protected static void tasksInBackground() {
		ShadowPausedAsyncTask.overrideExecutor(runnable -> new Thread(runnable).start());
	}

	protected static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
	}

	protected <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.add(controller);
		return controller;
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		return controller(screen, intent).get();
	}

	/** Starts the screen that the given one asked for, with the intent it gave. */
	protected Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static Intent nextIntent(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static Map sent(Peer peer, String frame) {
		return JSONUtil.getMapFromJson(peer.last(frame));
	}

	protected static long count(Peer peer, String frame) {
		return peer.received.stream().filter(line -> line.matches(".*\"FrameType\":\"?" + frame + "\\b.*")).count();
	}

	/** Idles the main looper until the condition holds, for work on threads of the app's own. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Taps the voice button and answers the recognizer the app starts, as the system would. */
	protected static void speak(Activity activity, int button, String... phrases) {
		activity.findViewById(button).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrases))));
		idle();
	}
}
