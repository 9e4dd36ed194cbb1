/*
 * Narrows DBHelper to history: every call targets the WebList table with urlType 1. The DBHelper
 * opened in the constructor stays open until the caller runs db.cleanup().
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class HistoryManager{
	public DBHelper db;
	private final int iTable = 1;
	private final int dataType = 1;
	
	HistoryManager(Context context){
		db = DBHelper.getDb(context);
	}
	
	public long insertHistory(CharSequence url, CharSequence title) {
		return db.insertWeb(title, url, dataType);
	}
	
	public void deleteHistory(int id){
		db.delete(iTable, id);
	}
	
	public void deleteAll(){
		db.clear(iTable, dataType);
	}
	
	public List<DBHelper.Station> getAllItem(){
		return db.getAllWeb(dataType);
	}

	/**
	 * Looks up by id without the urlType filter.
	 */
	public DBHelper.Station getItem(int id){
		return db.getWeb(id);
	}
	
	public Cursor query(String selection, String[] selectionArgs) {
		return db.queryWeb(dataType, selection, selectionArgs);
	}
}
