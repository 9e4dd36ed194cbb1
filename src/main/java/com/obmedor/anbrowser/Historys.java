/*
 * Shows the history list and returns the chosen address to the caller as the "select_url" extra
 * with RESULT_OK. onCreate opens a HistoryManager and binds its cursor to the list. Each row's
 * delete button carries the row id as its tag, and onClick deletes that row, or all history when
 * the clicked view has no tag, then requeries. onDestroy releases the cursor before closing the
 * database.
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

public class Historys extends Activity implements View.OnClickListener {
    private TextView mTitle;
    private ListView mUrlList;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mManager != null) {
        	// The adapter closes its old cursor here, which has to happen before cleanup closes
        	// the database under it.
        	mAdapter.changeCursor(null);
        	mManager.db.cleanup();
        	mManager = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.url_list);

        mTitle = (TextView) findViewById(R.id.urls_title);
        mTitle.setText(R.string.history);

        mUrlList = (ListView) findViewById(R.id.urls_list);
        mUrlList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mUrlList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView urlView = (TextView) view.findViewById(R.id.url_value);
				if(null != urlView){					
					Intent intent = new Intent();
					CharSequence url = urlView.getText();
					intent.putExtra("select_url", url);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

        mManager = new HistoryManager(this);

        // Null when history is empty, in which case the adapter shows an empty list.
        Cursor c = mManager.query(null, null);

        String[] from = { "title", "url" };
        mAdapter = new AnAdapter(this, R.layout.url_item, c, from, new int[] {
                R.id.url_title, R.id.url_value });

        mUrlList.setAdapter(mAdapter);

        View clear = findViewById(R.id.clear_all);
        clear.setOnClickListener(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent();
            // 判断选择的哪个URL，并且调回
            if (null != mUrlList) {
                Cursor selected = (Cursor) mUrlList.getSelectedItem();
                // With no selected row the extra is null, yet the result is still RESULT_OK.
                String url = selected == null ? null : selected.getString(selected.getColumnIndex("url"));
                intent.putExtra("select_url", url);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
            ret = true;

            break;
        }
        return ret;
    }

    /**
     * Owns the DBHelper for this screen; nulled in onDestroy once the database is closed.
     */
    private HistoryManager mManager;
    private AnAdapter mAdapter;
    
    private class AnAdapter extends SimpleCursorAdapter{
    	
    	public AnAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			
			super(context, layout, c, from, to);
		}

		@Override
    	public void bindView(View view, Context context,
    			Cursor cursor) {
    		
    		super.bindView(view, context, cursor);
    		
    		View button = view.findViewById(R.id.url_del);
            button.setOnClickListener(Historys.this);
            // Column 0 of the history cursor is _id, so the tag is the row id that deleteHistory
            // expects.
            Integer id = cursor.getInt(0);
            button.setTag(id);
    	}
    }//end AnAdapter
    
    private void refreshView() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
            	// changeCursor closes the previous cursor; a null result after the last deletion
            	// clears the list.
            	mAdapter.changeCursor(mManager.query(null, null));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the delete buttons get a tag in this class, so any other view, such as clear_all,
        // reaches deleteAll.
        Integer id = (Integer) v.getTag();

        if (id != null) {
            mManager.deleteHistory(id);
        } else {
            mManager.deleteAll();
        }

        refreshView();
    }
}
