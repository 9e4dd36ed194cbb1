/*
 * Shows every download held by the Downloads provider as a list row with its hint text, its id and
 * a percentage progress bar. On creation an adapter is attached and a snapshot of all download ids
 * is loaded into mItems. The adapter sizes the list from that array and, for each row, queries the
 * provider again by id to fill a freshly inflated row. Progress is read fresh per row, but the id
 * set changes only when reload runs.
 */
package com.obmedor.anbrowser.Download;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmedor.anbrowser.R;

public class DownloadList extends Activity {
	private ListView mList;
	/**
	 * Stays null when the query fails or finds no rows, which makes getCount return 0.
	 */
	private long[] mItems = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.download_list);
		mList = (ListView) findViewById(R.id.download_list);
		mList.setAdapter(new DownloadAdapter());
		reload();

	}

	private void reload() {
		// collect the ids of all downloads, ordered by id
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(Downloads.CONTENT_URI, new String[]{"_id"}, null,
				null, "_id");

		if (c != null && c.moveToFirst()) {
			// we have data to display.
			mItems = new long[c.getCount()];
			// Each pass reads the current row's id and then advances, so mItems keeps the
			// ascending id order.
			for (int i = 0; i < c.getCount(); i++) {
				mItems[i] = c.getLong(0);

				c.moveToNext();
			}
		} else {
			mItems = null;
		}

		if (c != null) {
			if (!c.isClosed()) {
				c.close();
			}
		}

	}
	private class DownloadAdapter extends BaseAdapter {

		
		public DownloadAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.length;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the item id.
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout v = (LinearLayout) View.inflate(DownloadList.this,
					R.layout.status_bar_element, null);
			
			v.setBackgroundColor(Color.WHITE);
			TextView t = (TextView) v.findViewById(R.id.status_file_name);
			ProgressBar p = (ProgressBar) v.findViewById(R.id.status_progress_bar);
			// Set the view text
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(Downloads.CONTENT_URI, new String[]{"hint", "total_bytes", "current_bytes"},
					"_id=" + mItems[position], null, null);

			if (c == null) {
				v = null;
			} else {
				if (c.getCount() == 1) {
					if (c.moveToFirst()) {
						String txt = c.getString(0);
						t.setText(txt+":"+mItems[position]);
						long total = c.getLong(1);
						long cur = c.getLong(2);
						p.setMax(100);
						// A zero total or current count shows a half-full bar. Otherwise the
						// percentage is computed in long before narrowing, e.g. cur 250 and total
						// 1000 give 25000 / 1000 = 25.
						if(total == 0 || cur == 0)
						{
							p.setProgress(50);
						}
						else
							p.setProgress((int) ((100*cur)/total));
					}

				}
				c.close();
			}
			return v;
		}
	}

}
