/*
 * Wraps DBHelper for bookmark records, passing data type 0 to the web-record calls and table index
 * 1 to delete and clear.
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class BookmarkManager {
	
	public DBHelper db;
	private final int dataType = 0;
	private final int iTable = 1;
	BookmarkManager( Context context ){
		// The helper is obtained through DBHelper.getDb; Bookmarks releases it with db.cleanup
		// when its screen is destroyed.
		db = DBHelper.getDb(context);
	}
	
	public long insertBookmark(CharSequence url, CharSequence title){
		return db.insertWeb(title, url, dataType);
	}
	
	public void deleteBookmark( int id ){
		db.delete( iTable, id );		
	}
	
	public void deleteAll(){
		db.clear( iTable, dataType );
	}
	
	public List<DBHelper.Station> getAllItem(){
		return db.getAllWeb(dataType);
	}
	
	public DBHelper.Station getItem( int id ){
		// Looks the record up by id alone, without the bookmark data type.
		return db.getWeb(id);
	}
	
	public Cursor query( String selection, String[] selectionArgs ){
		return db.queryWeb(dataType, selection, selectionArgs);
	}
}
