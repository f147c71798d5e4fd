/*
 * Drives the settings screen under Robolectric and checks what it stores, sends and opens. Switch
 * rows write boolean preferences, and the interval dialog filters what it saves. The upgrade
 * button asks the peer for a version and downloads a package over HTTP. The help and agreement
 * buttons open bundled pages. Results are read back from preferences, recorded frames, toasts,
 * dialogs or the next started activity.
 */
package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.quatabex.smarthomeclient.activity.MoreActivity;
import com.quatabex.smarthomeclient.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Jobs 19 to 21: settings, upgrade, help and agreement pages. */
public class MoreTest extends AppTest {

	@Test
	public void switchesStoreHealthTipAndMemberCheck() {
		ViewGroup container = (ViewGroup) start(MoreActivity.class, null).findViewById(R.id.container);
		container.getChildAt(0).performClick();
		// Each default passed to getBoolean is the opposite of the expected value, so a check
		// passes only when a value was really stored. The first click stores tooltip false and
		// leaves authorize unset.
		assertFalse(config().getBoolean("tooltip", true));
		assertFalse(config().contains("authorize"));
		container.getChildAt(1).performClick();
		assertFalse(config().getBoolean("authorize", true));
		// A second click on the same row flips the stored value back to true.
		container.getChildAt(0).performClick();
		assertTrue(config().getBoolean("tooltip", false));
	}

	/**
	 * Opens the interval dialog, types the value and confirms it. It then idles, so whatever the
	 * confirm handler posts runs before the caller reads preferences.
	 */
	private static void setInterval(MoreActivity more, String value) {
		more.findViewById(R.id.btn_frequency).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text_content)).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void updateIntervalKeepsNumbersOfTenAndMore() {
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.id.btn_frequency).performClick();
		assertEquals("30", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_content)).getText().toString());
		setInterval(more, "15");
		assertEquals("15", config().getString("frequency_time", null));
		// 5 is below ten, the empty text holds no number, and 99999999999 lies past the int
		// maximum of 2147483647, so none of them replaces the stored 15.
		setInterval(more, "5");
		setInterval(more, "");
		setInterval(more, "99999999999");
		assertEquals("15", config().getString("frequency_time", null));
	}

	@Test
	public void aboutShowsItsDialog() {
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.id.btn_aboutMe).performClick();
		assertEquals("关于", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void upgradeDownloadsTheNewerPackageButOpensNoInstallerForAnotherSignature() throws Exception {
		byte[] apk = "not a package signed like the app".getBytes("UTF-8");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http.createContext("/SmartHomeServer/download.jhtml", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		http.start();
		try {
			// The peer keys a text line by its part up to '@', so this reply answers the version
			// request. The request carries 1 and the reply 2 is newer, which brings up the update
			// offer.
			server.reply("5@", "2");
			MoreActivity more = start(MoreActivity.class, null);
			more.findViewById(R.id.btn_upgrade).performClick();
			idle();
			assertEquals("5@1", server.last("5@"));
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("软件更新", shadowOf(offer).getTitle().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Dialog download = ShadowDialog.getLatestDialog();
			// Polls until the download dialog closes, and only then reads the saved file.
			waitFor(() -> !download.isShowing());

			File saved = new File(FileUtil.sdPath + "smarthome/smarthome_client.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			// The payload is not signed like the app, so no installer activity starts even though
			// the file was saved.
			assertNull(shadowOf(more).getNextStartedActivity());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void upgradeWithTheSameVersionSaysItIsLatest() {
		server.reply("5@", "1");
		MoreActivity more = start(MoreActivity.class, null);
		more.findViewById(R.id.btn_upgrade).performClick();
		idle();
		assertEquals("已经是最新版本", toast());

		// CLOSE makes the peer drop the connection on this request, so the check fails with a
		// different toast.
		server.reply("5@", Peer.CLOSE);
		more.findViewById(R.id.btn_upgrade).performClick();
		idle();
		assertEquals("检查更新失败，请稍后再试", toast());
	}

	@Test
	public void writeFileGivesNoFileWhenItCannotWriteOrReadToTheEnd() {
		// The nested directory is not there to write into, so no file comes back.
		assertNull(FileUtil.writeFile("missing/nested", "smarthome_client.apk", new ByteArrayInputStream(new byte[1])));
		// Yields ten bytes and then fails, like a cut-off download. writeFile must then return
		// null rather than a partial file.
		InputStream broken = new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 10) {
					return 'x';
				}
				throw new IOException("connection lost");
			}
		};
		assertNull(FileUtil.writeFile("smarthome", "smarthome_client.apk", broken));
	}

	@Test
	public void helpAndAgreementOpenTheirBundledPages() throws Exception {
		MoreActivity more = start(MoreActivity.class, null);
		int[] buttons = { R.id.btn_help, R.id.btn_agreement };
		String[] pages = { "help.html", "protocol.html" };
		for (int i = 0; i < 2; i++) {
			more.findViewById(buttons[i]).performClick();
			Activity page = next(more);
			WebView view = (WebView) page.findViewById(R.id.container);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(view).getLastLoadedUrl());
			try (InputStream asset = page.getAssets().open(pages[i])) {
				// read returns -1 on an empty stream, so a positive first byte shows each asset
				// has content.
				assertTrue(asset.read() > 0);
			}
		}
	}
}
