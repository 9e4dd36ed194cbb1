package com.obmedor.anbrowser;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import com.obmedor.anbrowser.Download.Downloads;

/**
 * For a download that came without a MIME type: asks the server for the address's type with a
 * HEAD request carrying the row's cookie and user agent, then queues the row in Downloads with
 * that type and a file name guessed again with it. When the server gives no type the row is
 * queued as it is.
 */
class FetchUrlMimeType extends AsyncTask<ContentValues, Void, String> {
	/**
	 * doInBackground runs off the main thread and onPostExecute on it; AsyncTask makes the fields
	 * written in one visible to the other.
	 */
	private final Activity mActivity;
	private ContentValues mValues;
	private String mContentDisposition;

	FetchUrlMimeType(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected String doInBackground(ContentValues... values) {
		// Only the first ContentValues is used, and it is the very object that gets inserted
		// later.
		mValues = values[0];
		HttpHead request = new HttpHead(mValues.getAsString("uri"));
		String cookie = mValues.getAsString("cookiedata");
		if (cookie != null) {
			request.addHeader("Cookie", cookie);
		}
		String userAgent = mValues.getAsString("useragent");
		if (userAgent != null) {
			request.addHeader("User-Agent", userAgent);
		}
		String mimeType = null;
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			Header type = response.getFirstHeader("Content-Type");
			if (type != null) {
				mimeType = type.getValue();
				// Parameters are dropped: "text/plain; charset=UTF-8" becomes "text/plain".
				int semicolon = mimeType.indexOf(';');
				if (semicolon != -1) {
					mimeType = mimeType.substring(0, semicolon);
				}
			}
			Header disposition = response.getFirstHeader("Content-Disposition");
			if (disposition != null) {
				mContentDisposition = disposition.getValue();
			}
		} catch (Exception e) {
			// Only execute can throw here, so a failed request leaves the type null and the row is
			// queued unchanged.
			request.abort();
		}
		return mimeType;
	}

	@Override
	protected void onPostExecute(String mimeType) {
		if (mimeType != null) {
			mValues.put("mimetype", mimeType);
			// The hint is recomputed from the type, so an earlier hint is replaced; "notes.txt"
			// served as text/plain stays "notes.txt".
			mValues.put("hint", URLUtil.guessFileName(mValues.getAsString("uri"), mContentDisposition, mimeType));
		}
		// Inserting starts DownloadService for the row, even when the HEAD request failed.
		mActivity.getContentResolver().insert(Downloads.CONTENT_URI, mValues);
	}
}
