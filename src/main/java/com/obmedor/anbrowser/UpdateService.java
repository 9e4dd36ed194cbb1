/*
 * Checks a remote text file for a newer version code, asks the user through the host activity,
 * then downloads and installs the package. The activity-bound instance runs checkUpdate, whose
 * handler fetches the version list off the main thread and posts a message that shows the update
 * dialog. The dialog's button starts this class as a service with the package URL in an intent
 * extra. The started instance downloads to external storage with a throttled progress
 * notification, checks the package is signed like the running app, launches the installer and
 * stops itself; failures show a toast.
 */
package com.obmedor.anbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {
	private static final String TAG = "update_obmedor";
	public static final int NOTIFY_ID = 199;

	/**
	 * Package URL read from the version file, used by the dialog's install button.
	 */
	private String updateUrl;
	private NotificationManager mNM;
	private String urlUpdate;
	private UpdateHandler updateHandle;

	public UpdateService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleCommand
		// treats as having no URL and stops.
		return Service.START_STICKY;
	}

	/**
	 * Last progress value that produced a notification, used to throttle redraws.
	 */
	private int lastNotified = 0;

	/**
	 * Equal totals mean done and are checked first, a non-positive total gives no text, otherwise
	 * an integer percent: 512 of 2048 bytes gives 25%.
	 */
	private String getDownloadingText(long totalByte, long progressByte) {
		String ret = "";
		if (totalByte == progressByte) {
			ret = getString(R.string.update_finish);
		} else if (totalByte <= 0) {
			ret = "";
		} else {
			long progress = (progressByte * 100) / totalByte;
			ret = progress + "%";
		}
		return ret;
	}

	private Activity actParent;

	/**
	 * Carries the activity for checkUpdate and the dialog; startDownUpdate starts a separate
	 * instance through the system, which uses the no-argument constructor.
	 */
	public UpdateService(Activity act) {
		actParent = act;
	}

	private void showNotification(int max, int cur) {
		try {
			// Start and end always redraw and reset the mark; in between, a redraw needs more than
			// one percent of max, e.g. with max 1,000,000 cur must pass lastNotified by over
			// 10,000 bytes.
			if ((cur == 0) || (cur == max)) {
				lastNotified = 0;
			} else if (cur - lastNotified > (max / 100)) {
				lastNotified = cur;
			} else {
				return;
			}
			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			RemoteViews contentView = new RemoteViews(this.getPackageName(),
					R.layout.update_notification);

			contentView.setTextViewText(R.id.description,
					getString(R.string.app_name));
			contentView.setTextViewText(R.id.title,
					getString(R.string.update_state));

			// A max of -1 switches the bar to indeterminate.
			contentView.setProgressBar(R.id.progress_bar, max, cur,
					max == -1);
			contentView.setTextViewText(R.id.progress_text,
					getDownloadingText(max, cur));
			contentView.setImageViewResource(R.id.appIcon,
					android.R.drawable.stat_sys_download);
			notification.contentView = contentView;
			Intent intent = new Intent();
			intent.setClassName(this.getPackageName(),
					ActiveBrowser.class.getName());
			notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			mNM.notify(TAG, NOTIFY_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final int DLG_UPDATE = 213;

	/**
	 * Passes the URL as the "url" extra that handleCommand reads back.
	 */
	private void startDownUpdate(Context ct, CharSequence url) {
		Intent intent = new Intent(ct, UpdateService.class);
		intent.putExtra("url", url);
		ct.startService(intent);
	}

	public void handleCommand(Intent intent) {
		if (intent != null) {
			urlUpdate = intent.getStringExtra("url");
		} else {
			urlUpdate = null;
		}
		// Only non-empty http URLs are accepted; anything else stops the service at once.
		if (TextUtils.isEmpty(urlUpdate) || !URLUtil.isHttpUrl(urlUpdate)) {
			stopSelf();
			return;
		}
		final String url = urlUpdate;
		Thread thread = new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Looper.prepare();
				showNotification(100, 0);
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet(url);
				OutputStream output = null;
				try {
					HttpResponse getResponse = client.execute(getRequest);
					// Without a Content-Length header getFirstHeader returns null, and the
					// resulting exception lands in the catch that shows the failure toast.
					int length = Integer.parseInt(getResponse.getFirstHeader(
							"Content-Length").getValue());
					// getOutputFile returns null when storage is unmounted or too small; the
					// FileOutputStream constructor then throws and the download takes the failure
					// path.
					String toFile = getOutputFile(length, url);
					output = new FileOutputStream(toFile);
					byte data[] = new byte[1024 * 4];
					int downloadedSize = 0;
					HttpEntity entity = getResponse.getEntity();
					if (entity != null) {
						InputStream input = entity.getContent();
						if (input != null) {
							int byteread = 0; // 读取的字节数
							// Reading stops once Content-Length bytes have arrived or the stream
							// ends.
							while (downloadedSize < length
									&& (byteread = input.read(data)) != -1) {
								downloadedSize += byteread;
								output.write(data, 0, byteread);
								showNotification(length, downloadedSize);
							}
						}
					}
					output.flush();
					output.close();
					// The installer opens only if the package name and signatures match this app;
					// otherwise the file is deleted and the failure path runs.
					if (!isSignedLikeThisApp(toFile)) {
						new File(toFile).delete();
						throw new IOException("update package signature mismatch");
					}
					Uri path = Uri.fromFile(new File(toFile));
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(path,
							"application/vnd.android.package-archive");
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(installIntent);
				} catch (Exception e) {
					getRequest.abort();
					// The toast is posted to the main looper because this code runs on the worker
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									getString(R.string.update_failed), Toast.LENGTH_SHORT)
									.show();
						}
					});
				} finally {
					try {
						if (output != null) {
							output.close();
						}
					} catch (IOException e) {
					}
					client.getConnectionManager().shutdown();
				}
				// Runs after success or failure: clears the progress notification and stops the
				// service.
				mNM.cancel(TAG, NOTIFY_ID);
				UpdateService.this.stopSelf();
			}
		};
		thread.start();
	}

	/**
	 * Compares the archive's signature array with this app's as a whole, so count and order must
	 * match; a null archive, empty signatures or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return archive != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& getPackageName().equals(archive.packageName)
					&& Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	private String getOutputFile(int length, String url) throws IOException {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String mediaRootPath = Environment.getExternalStorageDirectory()
					.getPath();
			final File downloadFolder = new File(mediaRootPath
					+ "/ObmeDorBrowser/download");
			if (!downloadFolder.isDirectory()) {
				if (!downloadFolder.mkdirs()) {
					return null;
				}
			}
			StatFs statfs = new StatFs(downloadFolder.getPath());
			// Keeps four blocks in reserve: free bytes are (available blocks − 4) × block size,
			// compared with the download length.
			long nSDFreeSize = statfs.getAvailableBlocks() - 4;
			nSDFreeSize *= statfs.getBlockSize();
			if (nSDFreeSize < length) {
				Log.e(TAG, "download aborted - not enough free space");
				return null;
			}
			// The name is guessed from the URL; an older file with that name is deleted first so
			// createNewFile can succeed.
			String name = downloadFolder.getPath()
					+ "/"
					+ URLUtil.guessFileName(url, null, null);
			File outputFile = new File(name);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			if (outputFile.createNewFile()) {
				return name;
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		// Get a reference to the NotificationManager
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Without an activity no dialog can be built, so null is returned.
		if (actParent == null) {
			return dlg;
		}
		switch (id) {
		case DLG_UPDATE:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(actParent)
						.setTitle(R.string.update_title)
						.setIcon(R.drawable.logo)
						.setMessage(R.string.update_msg)
						.setPositiveButton(R.string.setup,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											if (actParent != null) {
												startDownUpdate(actParent,
														updateUrl);
											}
										} catch (Exception e) {
										}
									}
								}).setNegativeButton(R.string.cancel, null);
				dlg = builder.create();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		return dlg;
	}

	/**
	 * Static, so the once-a-day limit is shared by every instance in the process.
	 */
	private static Calendar nextCheck = null;
	private final static String URL_UPDATE = "http://update.browser-vendor.example/newversion/anupdate.txt";
	private static String updateKey;

	public void checkUpdate(String key) {
		if (nextCheck == null) {
			updateKey = key;
			// The key gets an "=" so it matches version-file lines of the form key=version.
			updateKey += "=";
			nextCheck = Calendar.getInstance();
		} else {
			if (nextCheck.getTimeInMillis() > System.currentTimeMillis()) {
				return;
			}
		}
		// First call sets nextCheck to now plus one day; a call before then returns early, one
		// after it schedules again and moves nextCheck another day ahead.
		nextCheck.add(Calendar.DATE, 1);
		// The Handler binds to the calling thread's looper, so checkUpdate must run on a thread
		// that has one; message 121 fires after five seconds.
		updateHandle = new UpdateHandler();
		// 121: check the server for a newer version
		updateHandle.sendEmptyMessageDelayed(121, 5000);
	}

	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				// 122: a newer version was found, ask the user
				if (msg.what == 122) {
					if ((actParent != null) && !actParent.isFinishing()) {
						actParent.showDialog(DLG_UPDATE);
					}
					return;
				}
			} catch (Exception e) {
				return;
			}
			if (msg.what == 121) {
				new Thread() {
					public void run() {
						// The current version code comes from the activity's package; a missing
						// activity or a non-positive code ends the check.
						int curVer = 0;
						try {
							curVer = actParent
									.getPackageManager().getPackageInfo(
											actParent.getPackageName(), 0).versionCode;
							if (curVer <= 0) {
								return;
							}
						} catch (Exception e) {
							return;
						}
						DefaultHttpClient client = new DefaultHttpClient();
						HttpGet getRequest = new HttpGet(URL_UPDATE);
						try {
							HttpResponse getResponse = client
									.execute(getRequest);
							HttpEntity entity = getResponse.getEntity();
							if ((entity != null) && (actParent != null)
									&& !actParent.isFinishing()) {
								InputStream input = entity.getContent();
								if (input != null) {
									BufferedReader br = new BufferedReader(
											new InputStreamReader(input));
									for (String value = br.readLine(); value != null; value = br
											.readLine()) {
										// Only the first line starting with the key is used: with
										// key "ab", the line "ab=42" gives version 42. If that is
										// newer than curVer, the next line must start with "url=",
										// and the rest becomes updateUrl before message 122 is
										// sent.
										if (value.startsWith(updateKey)) {
											int newVer = Integer.parseInt(value
													.substring(updateKey
															.length()));
											if (newVer > curVer) {
												updateUrl = br.readLine();
												if (updateUrl.startsWith("url=")) {
													updateUrl = updateUrl
															.substring(4);
													UpdateHandler.this
															.sendEmptyMessage(122);
												}
											}
											break;
										}
									}
								}
							}
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Drops the activity and cancels pending check and dialog messages; if checkUpdate never ran,
	 * the handler is null and the exception is swallowed.
	 */
	public void onPause() {
		try {
			actParent = null;
			updateHandle
					.removeMessages(121);
			updateHandle
					.removeMessages(122);
		} catch (Exception e) {
		}
	}
}
