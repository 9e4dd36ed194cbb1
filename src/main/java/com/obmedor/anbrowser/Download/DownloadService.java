/*
 * Runs one download for each Downloads row it is started with. onStartCommand takes the row id
 * from the intent's data and hands it to download on a new thread. download reads the row's
 * request columns and fetches the address with Apache HttpClient. It streams the body into a file
 * named by the row's hint and writes total_bytes and current_bytes back through update as it goes.
 * Whatever the outcome, notifyEnd then posts a success or failure notification when the row's
 * visibility is 1.
 */
package com.obmedor.anbrowser.Download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.obmedor.anbrowser.R;

/**
 * Downloads the Downloads row that it is started for, on a thread of its own, into the download
 * folder on external storage, keeping the row's byte counts up to date. At the end a row whose
 * visibility asks for it gets a notification that opens the row's notification class.
 */
public class DownloadService extends Service {
	/** The visibility that ActiveBrowser queues with: notify when the download has ended. */
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

	/**
	 * Returning null means nothing can bind; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * With START_NOT_STICKY the system does not restart the service after its process is killed,
	 * so an unfinished download is not resumed. stopSelf(startId) stops the service only when this
	 * is the latest start it received, so a start that came in later keeps it running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Uri row = intent.getData();
		new Thread() {
			public void run() {
				download(ContentUris.parseId(row));
				stopSelf(startId);
			}
		}.start();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Updates only the row whose _id is id, since the provider passes the selection straight to
	 * SQLite.
	 */
	private void update(long id, ContentValues values) {
		getContentResolver().update(Downloads.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
	}

	private void download(long id) {
		// The projection order fixes the indexes read below, from 0 for uri to 6 for
		// notificationclass. A null cursor or a missing row ends the call with no notification.
		Cursor c = getContentResolver().query(Downloads.CONTENT_URI,
				new String[] { "uri", "cookiedata", "useragent", "hint", "visibility", "notificationpackage", "notificationclass" },
				"_id=?", new String[] { String.valueOf(id) }, null);
		if (c == null) {
			return;
		}
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		String uri = c.getString(0);
		String cookie = c.getString(1);
		String userAgent = c.getString(2);
		String hint = c.getString(3);
		int visibility = c.getInt(4);
		String notifyPackage = c.getString(5);
		String notifyClass = c.getString(6);
		c.close();

		boolean success = false;
		HttpGet request = new HttpGet(uri);
		try {
			if (cookie != null) {
				request.addHeader("Cookie", cookie);
			}
			if (userAgent != null) {
				request.addHeader("User-Agent", userAgent);
			}
			// Only status 200 with a body is kept. Any other status is thrown as an IOException
			// into the same catch as network errors, leaving success false.
			HttpResponse response = new DefaultHttpClient().execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				throw new IOException("download refused: " + response.getStatusLine());
			}
			File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/ObmeDorBrowser/download");
			folder.mkdirs();
			ContentValues values = new ContentValues();
			// getContentLength is negative when the server sends no length, so total_bytes is
			// written up front only when it is known.
			long total = entity.getContentLength();
			if (total > 0) {
				values.put("total_bytes", total);
				update(id, values);
			}
			long current = 0;
			InputStream input = entity.getContent();
			OutputStream output = new FileOutputStream(new File(folder, hint));
			try {
				byte data[] = new byte[1024 * 4];
				// Each read gives up to 4096 bytes and is followed by a row update with the
				// running total. For example, a 10000-byte body read in full buffers records 4096,
				// then 8192, then 10000.
				for (int read = input.read(data); read != -1; read = input.read(data)) {
					output.write(data, 0, read);
					current += read;
					values.clear();
					values.put("current_bytes", current);
					update(id, values);
				}
			} finally {
				output.close();
				input.close();
			}
			// When the server sent no length, the final count becomes the total. values still
			// holds current_bytes, so this one update writes both columns.
			if (total <= 0) {
				values.put("total_bytes", current);
				update(id, values);
			}
			success = true;
		} catch (Exception e) {
			request.abort();
		}
		if (visibility == VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
			notifyEnd(id, hint, success, notifyPackage, notifyClass);
		}
	}

	/**
	 * The PendingIntent request code and the notification id are both the row id. Each row
	 * therefore gets its own PendingIntent, and a second notice for the same row replaces the
	 * first.
	 */
	private void notifyEnd(long id, String fileName, boolean success, String notifyPackage, String notifyClass) {
		Intent open = new Intent();
		open.setClassName(notifyPackage, notifyClass);
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
				.setContentTitle(fileName)
				.setContentText(getString(success ? R.string.notification_download_complete : R.string.notification_download_failed))
				.setContentIntent(PendingIntent.getActivity(this, (int) id, open, 0))
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.notify((int) id, notification);
	}
}
