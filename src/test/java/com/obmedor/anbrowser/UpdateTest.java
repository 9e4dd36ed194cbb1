/*
 * Tests run a local StaticServer and start ActiveBrowser against it. Before each test, the static
 * nextCheck is reset and the notification log cleared, so the daily update check fires again. With
 * a newer version served, the dialog leads to UpdateService downloading the package; the test then
 * checks the failure toast and the final notification. With the version rewritten to the same
 * number, no dialog follows.
 */
package com.obmedor.anbrowser;

import static com.obmedor.anbrowser.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The update check against the stand-in update server (stubs/update) on this machine's port 80. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotifyLog.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	/** UpdateService checks once a day in a process; every test here is a fresh start of the app. */
	@Before
	public void freshProcess() throws Exception {
		// nextCheck is private and static, so reflection is the only way to reset it; null lets
		// the next start check again.
		Field checked = UpdateService.class.getDeclaredField("nextCheck");
		checked.setAccessible(true);
		checked.set(null, null);
		NotifyLog.posted.clear();
	}

	@Test
	public void newerVersionBringsTheDialogWhoseSetupDownloadsThePackageThenRefusesIt() throws Exception {
		// External storage is reported mounted, and the download folder gets registered StatFs
		// stats, so storage checks before downloading see a usable folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "ObmeDorBrowser/download");
		ShadowStatFs.registerStats(folder, 1000, 1000, 1000);
		Path stub = Paths.get("stubs/update").toAbsolutePath();
		// The package's byte count is what the progress bar must reach.
		long size = Files.size(stub.resolve("newversion/AnBrowser.apk"));
		Context app = RuntimeEnvironment.getApplication();
		try (StaticServer server = new StaticServer(80, stub)) {
			ActiveBrowser browser = start();
			idleFor(5);
			// The check runs off the main thread against the server, so the test polls until the
			// dialog shows.
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(browser.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals("http://update.browser-vendor.example/newversion/AnBrowser.apk", setup.getStringExtra("url"));
			// Robolectric does not run a started service by itself, so the test builds it from the
			// captured intent and starts it with startId 1.
			Robolectric.buildService(UpdateService.class, setup).create().startCommand(0, 1);
			// Per the test's name, the downloaded package is refused; the failure toast marks that
			// end.
			waitFor(() -> app.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
		}
		Notification last = NotifyLog.posted.get(NotifyLog.posted.size() - 1);
		// The notification's RemoteViews are inflated to read their widgets; max and progress both
		// equal the file size, meaning the whole package arrived.
		View shown = last.contentView.apply(app, new FrameLayout(app));
		ProgressBar bar = shown.findViewById(R.id.progress_bar);
		assertEquals(size, bar.getMax());
		assertEquals(size, bar.getProgress());
		assertEquals(app.getString(R.string.update_finish), ((TextView) shown.findViewById(R.id.progress_text)).getText().toString());
		// The refused package is not left in the download folder.
		assertFalse(new File(folder, "AnBrowser.apk").exists());
		// Tapping the notification opens ActiveBrowser.
		assertEquals(ActiveBrowser.class.getName(), shadowOf(last.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(last.contentIntent).isActivityIntent());
	}

	@Test
	public void sameVersionBringsNoDialog() throws Exception {
		// Only the version file is served, copied with versionBw 151 changed to 150.
		Path version = served.newFolder("newversion").toPath().resolve("anupdate.txt");
		Files.write(version, Files.readString(Paths.get("stubs/update/newversion/anupdate.txt")).replace("versionBw=151", "versionBw=150").getBytes());
		try (StaticServer server = new StaticServer(80, served.getRoot().toPath())) {
			start();
			idleFor(5);
			// Exactly one request, the version file, is expected.
			waitFor(() -> server.requests == 1);
			// An extra pause and looper pass give any dialog time to appear, so its absence means
			// something.
			Thread.sleep(500);
			idle();
			assertNull(ShadowDialog.getLatestDialog());
		}
	}
}
