package com.quatabex.smarthomeclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: finds the MAIN/LAUNCHER activity through the manifest,
 * launches it as a phone's launcher does and prints what its screen shows.
 * Run with: mvn -B test -Dtest=Launcher (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static Activity launch() throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** One line per view: its class, id name and shown text. */
	public static String describe(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getContentDescription() != null) {
			line.append(" [").append(view.getContentDescription()).append(']');
		}
		line.append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				line.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
			}
		}
		return line.toString();
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		System.out.print(describe(activity.findViewById(android.R.id.content), ""));
	}
}
