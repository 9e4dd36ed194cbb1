/*
 * Robolectric tests of a download, from the WebView's download listener to the saved file. The
 * browser queues a row in Downloads, the test runs the started DownloadService by hand, and its
 * notification leads to DownloadList. A StaticServer serves files from a temporary folder; it is
 * built with port 0 and then asked for its port. Its lastHeaders show what the download sent. Each
 * test sets the external storage state so the browser sees a card or not.
 */
package com.obmedor.anbrowser;

import static com.obmedor.anbrowser.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmedor.anbrowser.Download.DownloadList;
import com.obmedor.anbrowser.Download.DownloadService;
import com.obmedor.anbrowser.Download.Downloads;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * A new empty folder for each test, deleted after it; the server's files go here.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The page's link hands the download to the WebView's download listener. */
	private static void link(ActiveBrowser browser, String url, String mimetype, long length) {
		// The arguments are address, user agent, content disposition (none), MIME type and length.
		// The pending toast shows the browser accepted the download.
		DownloadListener listener = shadowOf(current(browser)).getDownloadListener();
		listener.onDownloadStart(url, "TestAgent", null, mimetype, length);
		assertEquals(browser.getString(R.string.download_pending), ShadowToast.getTextOfLatestToast());
	}

	/** Android starts the service that Downloads asked for; it downloads on a thread of its own. */
	private static Notification runDownloadService() throws InterruptedException {
		// Robolectric records started services without running them. The test therefore takes the
		// intent Downloads sent and runs onStartCommand with start id 1. The download runs on the
		// service's own thread, so waitFor polls until one notification exists, whether it reports
		// success or failure.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	private static File saved(String name) {
		// The same folder DownloadService writes into under external storage.
		return new File(Environment.getExternalStorageDirectory(), "ObmeDorBrowser/download/" + name);
	}

	private static Cursor rows(String... columns) {
		// Rows come sorted by _id, with the cursor on the first; the caller closes it.
		Cursor c = app().getContentResolver().query(Downloads.CONTENT_URI, columns, null, null, "_id");
		c.moveToFirst();
		return c;
	}

	@Test
	public void linkToAFileIsSavedCountedNotifiedAndListed() throws Exception {
		// Seed 7 makes the 10000 bytes the same on every run. The brackets in the file name appear
		// unchanged in the saved file, the title and the list.
		byte[] data = new byte[10000];
		new Random(7).nextBytes(data);
		Files.write(served.getRoot().toPath().resolve("data[1].bin"), data);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Notification done;
		try (StaticServer server = new StaticServer(0, served.getRoot().toPath())) {
			ActiveBrowser browser = start();
			String url = "http://localhost:" + server.port() + "/data[1].bin";
			// The cookie is set only in CookieManager. Seeing it at the server shows it went into
			// the row's cookiedata and from there into the request.
			CookieManager.getInstance().setCookie(url, "session=7");
			link(browser, url, "application/octet-stream", data.length);
			done = runDownloadService();
			assertEquals("session=7", server.lastHeaders.getFirst("Cookie"));
			assertEquals("TestAgent", server.lastHeaders.getFirst("User-Agent"));
		}
		assertArrayEquals(data, Files.readAllBytes(saved("data[1].bin").toPath()));
		// Both counts equal the file's length: the total from the announced length, the current
		// from the bytes read.
		Cursor row = rows("total_bytes", "current_bytes");
		assertEquals(data.length, row.getLong(0));
		assertEquals(data.length, row.getLong(1));
		row.close();

		assertEquals("data[1].bin", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app().getString(R.string.notification_download_complete), done.extras.getString(Notification.EXTRA_TEXT));
		// The notification opens DownloadList, the class stored in the row. Its item shows the
		// name followed by ":1" and a full progress bar.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(DownloadList.class.getName(), open.getComponent().getClassName());
		DownloadList list = Robolectric.buildActivity(DownloadList.class, open).setup().get();
		ListView view = list.findViewById(R.id.download_list);
		View item = view.getAdapter().getView(0, null, view);
		assertEquals("data[1].bin:1", ((TextView) item.findViewById(R.id.status_file_name)).getText().toString());
		assertEquals(100, ((ProgressBar) item.findViewById(R.id.status_progress_bar)).getProgress());
		// 3000000000 is beyond int range, so a progress of 50 shows the list computes 1500000000
		// of 3000000000 without overflow. The null selection updates every row, here the only one.
		ContentValues large = new ContentValues();
		large.put("total_bytes", 3000000000L);
		large.put("current_bytes", 1500000000L);
		app().getContentResolver().update(Downloads.CONTENT_URI, large, null, null);
		item = view.getAdapter().getView(0, null, view);
		assertEquals(50, ((ProgressBar) item.findViewById(R.id.status_progress_bar)).getProgress());
	}

	@Test
	public void linkWithoutATypeAsksTheServerForItBeforeQueueing() throws Exception {
		Path file = served.getRoot().toPath().resolve("notes.txt");
		Files.write(file, "some notes".getBytes(StandardCharsets.UTF_8));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (StaticServer server = new StaticServer(0, served.getRoot().toPath())) {
			ActiveBrowser browser = start();
			// With no MIME type and length 0, the link goes through the HEAD request first.
			link(browser, "http://localhost:" + server.port() + "/notes.txt", null, 0);
			// peek leaves the intent in place for runDownloadService. The intent appears only once
			// the row is inserted, so the row can be read right after.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
			Cursor row = rows("mimetype", "hint");
			// The type the server reported is stored, and the hint is guessed again with it.
			assertEquals("text/plain", row.getString(0));
			assertEquals("notes.txt", row.getString(1));
			row.close();
			runDownloadService();
		}
		assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(saved("notes.txt").toPath()));
	}

	@Test
	public void withoutACardTheUserIsAlertedAndNothingIsQueued() {
		// With the card removed, the download listener alerts instead of queueing: no row is added
		// and no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActiveBrowser browser = start();
		shadowOf(current(browser)).getDownloadListener().onDownloadStart("http://localhost/file.zip", "TestAgent", null, "application/zip", 10);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(browser.getString(R.string.download_no_sdcard_dlg_title), shadowOf(alert).getTitle().toString());
		Cursor rows = rows("_id");
		assertEquals(0, rows.getCount());
		rows.close();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}
}
