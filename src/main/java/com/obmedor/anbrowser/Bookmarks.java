/*
 * Activity that lists bookmarks from a cursor supplied by BookmarkManager, mapping the title and
 * url columns onto each row. Tapping a row returns its url to the caller as the select_url extra
 * and closes the screen. Each row's delete button carries the record id as its tag, while the
 * clear_all view has no tag. onClick therefore deletes one bookmark or all of them, then queries
 * the list again.
 */
package com.obmedor.anbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class Bookmarks extends Activity implements View.OnClickListener{
	private ListView mUrlList;
	private TextView mTitle;
	private BookmarkManager mManager;
	private AnAdapter mAdapter;
	
	/**
	 * Releases the list's cursor and the database helper used by this screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mManager != null){
			// changeCursor(null) closes the current cursor before the helper is cleaned up, so the
			// list stops reading from it.
			mAdapter.changeCursor(null);
			mManager.db.cleanup();
			mManager = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
        setContentView(R.layout.url_list);
        mTitle = (TextView)findViewById(R.id.urls_title);
        mTitle.setText(R.string.book_mark);
        
        mUrlList = (ListView)findViewById(R.id.urls_list);
        mUrlList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mUrlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
		        // The url is read from the row's text view; a row without that view does nothing.
		        TextView tv = (TextView)v.findViewById(R.id.url_value);
		        if( tv != null ){
			        Intent intent = new Intent();
			        CharSequence url = tv.getText();
			        intent.putExtra( "select_url", url );
			        setResult( Activity.RESULT_OK, intent );
			        finish();       	
		        }
			}
		});
        
        mManager = new BookmarkManager( this );
        // A null selection and null arguments query every bookmark.
        Cursor c = mManager.query(null, null);
        String[] strFrom = new String[]{ "title", "url" };
        int[] to = new int[] { R.id.url_title, R.id.url_value };
        mAdapter = new AnAdapter( this, R.layout.url_item, c, strFrom, to );
        mUrlList.setAdapter(mAdapter);

        View bt = findViewById( R.id.clear_all );
        bt.setOnClickListener( this );

	}
	
	/**
	 * Back also returns RESULT_OK, carrying the url of the selected list row, or null when none
	 * is selected.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			if(mUrlList != null){
				Cursor selected = (Cursor)mUrlList.getSelectedItem();
				// getSelectedItem returns the adapter's cursor positioned at the selected row, or
				// null when no row is selected.
				String url = selected == null ? null : selected.getString(selected.getColumnIndex("url"));
				intent.putExtra("select_url", url);
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
		return false;
	}
	
	private class AnAdapter extends SimpleCursorAdapter{
		public AnAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			View bt  = view.findViewById(R.id.url_del);
			bt.setOnClickListener(Bookmarks.this);
			// Column 0 is taken as the record id, and the tag set here is what onClick uses to
			// choose a single delete.
			Integer id = cursor.getInt(0);
			bt.setTag(id);
		}
	}
	private void refreshView(){
        // Posting the requery defers it until the current click handling has finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {        
            public void run() {
            	mAdapter.changeCursor(mManager.query(null, null));
            }
        });
	}

	@Override
	public void onClick(View v) {
		// Row delete buttons carry the Integer tag set in bindView; a view without a tag, such as
		// clear_all, deletes everything.
		Integer id = (Integer)v.getTag();
		if( id != null )
			mManager.deleteBookmark(id);
		else
			mManager.deleteAll();
		refreshView();
	}
}
