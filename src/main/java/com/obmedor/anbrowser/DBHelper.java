/*
 * Wraps one writable SQLite database holding three tables, each addressed by its index into
 * DB_BASETABLE: 0 is settings, 1 is WebList and 2 is Download. getDb builds the instance and opens
 * the database at once, and every method then uses the shared db handle until cleanup nulls it;
 * after that the instance can no longer be used. WebList rows carry a urlType of 0 or 1, and most
 * WebList methods treat any other type value as meaning all rows. Insert and delete raise the
 * static tableChanged flag for their table only when rows were actually added or removed, so other
 * screens can notice edits.
 */
package com.obmedor.anbrowser;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database access for settings, web list and downloads
 * 
 */
public class DBHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
	 * recreates WebList and Download and loses their rows.
	 */
	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "anBrowser.db";
	/**
	 * Order matters: every int iTable parameter indexes this array, and tableChanged uses the same
	 * indexes.
	 */
	public static final String[] DB_BASETABLE = {"settings", "WebList", "Download"};
	/**
	 * Static, so every DBHelper instance shares it; the methods here only ever set flags to true,
	 * so clearing them is up to whoever reads them.
	 */
	public static boolean[] tableChanged = new boolean[DB_BASETABLE.length];
	/**
	 * Assigned by DBOpenHelper's constructor, not by DBHelper itself.
	 */
	public Context dbContext;

	private static final String CLASSNAME = DBHelper.class.getSimpleName();
	/**
	 * getWeb and getAllWeb read columns by position in this order, and DBOpenHelper builds the
	 * WebList schema from it, so reordering breaks both.
	 */
	private static final String[] webCOLS = { "_id", "title", "url", "urlType", "icon"};
	private static final String[] optionCOLS = { "_id", "value"};

	private DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	
    /**
     * Non-static inner class, so instances are created inside DBHelper methods; address holds the
     * url column, and isFavWeb is true only when urlType is 0. The reads in this class never fill
     * icon.
     */
    public class Station{
		public long id;
		public String title;
		public String address;
		public byte[] icon;
		public boolean isFavWeb;
	}

	/** get a DBHelper object from a context */
	public static DBHelper getDb(Context context) {
		// A null context yields null rather than an exception, so callers must check the result.
		if (context != null) {
			DBHelper dh = new DBHelper(context);
			dh.establishDb();
			return dh;
		}
		return null;
	}

	private DBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade on first open; the null check keeps a second
	 * call from fetching the database again.
	 */
	private void establishDb() {
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/** Get rid of this DBHelper object, closing database if it is open */
	public void cleanup() {
		// Closing the helper closes db; the finally runs even when close throws, so both
		// references are dropped either way and any later call fails on the null db.
		try {
			dbOpenHelper.close();
		} catch (Exception ex) {
			return;
		} finally {
			dbOpenHelper = null;
			db = null;
		}
	}

	/* options operations */
	private void setOption(long _option, long _value) {
		ContentValues values = new ContentValues();
		values.put("_id", _option);
		values.put("value", _value);
		int numRows = 0;
		try {
			numRows = db.update(DB_BASETABLE[0], values, "_id=" + _option, null);
		} catch (SQLException ex) {
		}

		if (numRows <= 0) {
			db.insert(DB_BASETABLE[0], null, values);
		}
	}

	/**
	 * Each array position becomes the _id of its settings row, so sets[2]=true stores _id 2 with
	 * value 1.
	 */
	public void saveOption(boolean[] sets) {
		for (int i = 0; i < sets.length; i++ ) {
			//true ON 1, false OFF 0
			setOption(i, sets[i]? 1 : 0);
		}
	}

	/**
	 * Fills sets in place from stored rows; positions with no stored row keep their incoming
	 * value. Stored ids are used directly as indexes, so the array must be long enough for each of
	 * them. Returns silently when the query fails.
	 */
	public void getOption(boolean[] sets){
		Cursor c = null;
		try {
			c = db.query(DB_BASETABLE[0], optionCOLS, null, null, null, null, null);
		} catch (SQLException ex) {
			return;
		}
		if (c == null || c.isClosed()) {
			return;
		}

		int numRows = c.getCount();
		c.moveToFirst();
		int id;
		for (int i = 0; i < numRows; ++ i) {
			id = c.getInt(0);
			sets[id] = c.getInt(1) != 0;
			c.moveToNext();
		}

		c.close();
	}

	/**
	 * For WebList (iTable 1), a type of 0 or 1 counts only that urlType and any other type counts
	 * all rows; for other tables iType is ignored. Returns 0 on a SQL error.
	 */
	public int getCount(int iTable, int iType){
		int iRt = 0;
		Cursor c = null;
		try {
			final String[] projection = new String[] { "_id" };
			if (iTable == 1) {
				if(iType != 0 && iType != 1){
					c = db.query(DB_BASETABLE[1], projection, null, null, null, null, null);
				}else{
					c = db.query(DB_BASETABLE[1], projection, "urlType=" + iType, null, null, null, null);
				}
			} else {
				c = db.query(DB_BASETABLE[iTable], projection, null, null, null, null, null);
			}

			iRt = c.getCount();

		} catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} 
		
		return iRt;
	}
	
	/**
	 * The change flag is set only when at least one row went away, so callers polling tableChanged
	 * see real changes only.
	 */
	public long delete(int iTable, String where, String[] whereArgs) {
		long rt = db.delete(DB_BASETABLE[iTable], where, whereArgs);
		if (rt > 0) {
			tableChanged[iTable] = true;
		}
		return rt;
	}

	/**
	 * Flags the table only when exactly one row was removed, the expected result for a primary-key
	 * match.
	 */
	public long delete(int iTable, long id) {

		long nRet = db.delete(DB_BASETABLE[iTable], "_id=" + id, null);

		if (1 == nRet) {
			tableChanged[iTable] = true;
		}

		return nRet;
	}
	
	/**
	 * Same as the long overload, with the id text placed into the where clause as given.
	 */
	public long delete(int iTable, String id) {

		long nRet = db.delete(DB_BASETABLE[iTable], "_id=" + id, null);

		if (1 == nRet) {
			tableChanged[iTable] = true;
		}

		return nRet;
	}

	/**
	 * The where clause "1" matches every row. Unlike delete, the flag is set even when nothing was
	 * removed.
	 */
	public void clear(int iTable, int iType) {
		if (iTable == 1) {
			if (iType != 0 && iType != 1) {
				db.delete(DB_BASETABLE[1], "1", null);
			} else {
				db.delete(DB_BASETABLE[1], "urlType=" + iType, null);
			}
		} else {
			db.delete(DB_BASETABLE[iTable], "1", null);
		}

		tableChanged[iTable] = true;
	}
	
	/**
	 * Unlike insert and delete, the flag is raised whenever the statement runs, even when zero
	 * rows match.
	 */
	public long update(int iTable, ContentValues values, String where,
			String[] whereArgs) {
		long rt = 0;
		try {
			rt = db.update(DB_BASETABLE[iTable], values, where, whereArgs);
			tableChanged[iTable] = true;
		} catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
		}
		return rt;
	}
	
	/**
	 * SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value leaves the
	 * flag untouched.
	 */
	public long insert(int iTable, ContentValues values) {
		long rt = db.insert(DB_BASETABLE[iTable], null, values);
		if (-1 != rt) {
			tableChanged[iTable] = true;
		}

		return rt;
	}
	
	/**
	 * Returns null when the query throws; otherwise the caller owns the cursor and must close it.
	 */
	public Cursor query(int iTable, final String[] projection, String selection, String[] selectionArgs, String order) {
		Cursor c = null;
		try {
			c = db.query(DB_BASETABLE[iTable], projection, selection, selectionArgs, null, null, order);
		}  catch (SQLException ex) {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Returns null when no row has this id; the cursor is read and closed in finally, so it is
	 * released on every path.
	 */
	public Station getWeb(long id) {
		Cursor c = null;
		Station station = null;
		try {
			c = db.query(DB_BASETABLE[1], webCOLS, "_id=" + id, null, null, null, null);
		} catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
		} finally {
			if (c != null && !c.isClosed()) {
				if(c.getCount() > 0){
					c.moveToFirst();
					station = new Station();
					station.id = c.getLong(0);
					station.title = c.getString(1);
					station.address = c.getString(2);
					station.isFavWeb = (c.getLong(3) == 0);
				}
				c.close();
			}
		}
		
		return station; 
	}
	
	/**
	 * Same as getWeb(long), with the id text placed into the where clause as given.
	 */
	public Station getWeb(CharSequence id) {
		Cursor c = null;
		Station station = null;
		try {
			c = db.query(DB_BASETABLE[1], webCOLS, "_id=" + id, null, null, null, null);
		} catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
		} finally {
			if (c != null && !c.isClosed()) {
				if(c.getCount() > 0){
					c.moveToFirst();
					station = new Station();
					station.id = c.getLong(0);
					station.title = c.getString(1);
					station.address = c.getString(2);
					station.isFavWeb = (c.getLong(3) == 0);
				}
				c.close();
			}
		}
		
		return station; 
	}
	
	/**
	 * Returns a cursor of _id, title and url already moved to its first row, or null when the
	 * query fails or matches nothing, so callers can treat null as an empty list.
	 */
	public Cursor queryWeb(int iType, String selection, String[] selectionArgs) {
		Cursor c = null;
		final String[] projection = new String[] { "_id", "title", "url" };
		try {
			
			// Type 0 or 1 adds a urlType filter; without a caller selection the args are dropped,
			// because the bare filter has no placeholder.
			if (iType == 0 || iType == 1) {
				if(selection != null && selection.length() > 0){
					selection = "(" + selection + ") AND (urlType=" + iType + ")";
				}else{
					selection = "urlType=" + iType;
					selectionArgs = null;
				}
			}
			
			// Only the first argument is used, wrapped for a LIKE match: selection "title LIKE ?"
			// with {"news"} and type 1 runs "(title LIKE ?) AND (urlType=1)" with "%news%". An
			// empty first argument sends no args at all.
			String[] tempArgs = null;
			if(selectionArgs != null && selectionArgs[0].length() > 0){
				tempArgs = new String[1];
				tempArgs[0] = "%" + selectionArgs[0] + "%";
			}
			c = db.query(DB_BASETABLE[1], projection, selection, tempArgs, null, null, null);
			
			c.moveToFirst();
		}  catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
			if (c != null && !c.isClosed()) {
				c.close();
			}
			c = null;
		}
		
		if ((c != null) && (c.getCount() <= 0)) {
			c.close();
			c = null;
		}
		
		return c;
	}

	/**
	 * Builds the list in cursor order and returns an empty list, never null, when nothing matches
	 * or a SQL error occurs before any row is read.
	 */
	public List<Station> getAllWeb(int iType) {
		List<Station> mlistWebs = new ArrayList<Station>();
		Station station;
		Cursor c = null;
		try {
			
			if (iType != 0 && iType != 1) {
				c = db.query(DB_BASETABLE[1], webCOLS, null, null, null, null, null);
			} else {
				c = db.query(DB_BASETABLE[1], webCOLS, "urlType=" + iType, null, null, null, null);
			}
	
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				station = new Station();
				station.id = c.getLong(0);
				station.title = c.getString(1);
				station.address = c.getString(2);
				station.isFavWeb = (c.getLong(3) == 0);
				
				mlistWebs.add(station);
				c.moveToNext();
			}
		} catch (SQLException ex) {
			Log.v("DB", CLASSNAME, ex);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		

		return mlistWebs;
	}

	/**
	 * Returns -1 for an empty title or url or a type other than 0 or 1. Otherwise it returns the
	 * _id of an existing row with the same type and url, or else of the new row, e.g. saving the
	 * same url twice as history yields one row and the same id.
	 */
	public long insertWeb(CharSequence title, CharSequence url, int iType) {
		long rt = -1;
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)){
			return rt;
		}
		
		if(iType != 0 && iType != 1)
			return rt;
		
		Cursor c = null;
		try {
			
			// reuse an existing entry with the same url
			if (iType != 0 && iType != 1) {
				c = db.query(DB_BASETABLE[1], webCOLS, "url=?", new String[] { url.toString() }, null, null, null);
			} else {
				c = db.query(DB_BASETABLE[1], webCOLS, "urlType=" + iType + " AND url=?", new String[] { url.toString() }, null, null,	null);
			}
			
			if (c != null && c.moveToFirst()) {
				rt = c.getLong(0);
				c.moveToNext();
				return rt;
			}
		} catch (SQLException ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		// urlType is put as text, but the column is INTEGER, so SQLite's type affinity stores it
		// as a number that the "urlType=" filters match.
		ContentValues values = new ContentValues();
		values.put("title", title.toString());
		values.put("url", url.toString());
		values.put("urlType", String.valueOf(iType));
		try {
			rt = db.insert(DB_BASETABLE[1], null, values);

			if (-1 != rt) {
				tableChanged[1] = true;
			}
		} catch (SQLException ex) {
		}

		return rt;
	}
	
	/**
	 * Built once at class load; webCOLS is declared earlier in the class, so it is already set
	 * when buildColumnMap runs.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	 
	 /**
	  * Maps each search-suggestion column name to the real WebList column aliased to that name,
	  * e.g. suggest_text_1 becomes "title AS suggest_text_1"; columns requested through
	  * querySearch must appear here.
	  */
	 private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, webCOLS[1] + " AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, webCOLS[2] + " AS "
				+ SearchManager.SUGGEST_COLUMN_TEXT_2);

		map.put(BaseColumns._ID, webCOLS[0] + " AS " + BaseColumns._ID);
		
		map.put("urlType", "urlType");
		
		map.put("icon", "icon");
		
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, webCOLS[0] + " AS "
				+ SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, webCOLS[0] + " AS "
				+ SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		return map;
	}
	
	/**
	 * The projection names are rewritten through mColumnMap, so the cursor exposes _id, title and
	 * url under the suggestion column names. Returns null when no row matches.
	 */
	public Cursor querySearch(String selection, String[] selectionArgs) {
		SQLiteQueryBuilder sqliteQB = new SQLiteQueryBuilder();
		sqliteQB.setTables(DB_BASETABLE[1]);
		sqliteQB.setProjectionMap(mColumnMap);
		final String[] projection = new String[] { "_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data_id" }; 
		
		Cursor c = sqliteQB.query(db, projection, selection, selectionArgs, null, null, null);

		if (c != null && !c.moveToFirst()) {
			c.close();
			c = null;
		}

		return c;
	}
	
	
	/**
	 * Creates the schema on first open and rebuilds it on a version change.
	 */
	private class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context, String name, int version) {
			super(context, name, null, version);
			// Stores the context on the enclosing DBHelper, which works because this is a
			// non-static inner class.
			dbContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			String createTable = "";
			
			try {
				 // All three statements share one try, so a failure stops the rest and is only
				 // logged.
				 createTable = "CREATE TABLE " + DB_BASETABLE[1] + " (" + 
				 webCOLS[0]+" INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				 webCOLS[1]+" TEXT NOT NULL, " + 
				 webCOLS[2]+" Text NOT NULL,"+webCOLS[3]+" INTEGER NOT NULL,"+webCOLS[4]+" BLOB)";

				_db.execSQL(createTable);
				
				createTable = "CREATE TABLE " + DB_BASETABLE[2] + " (" + 
				 "_id"+" INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				 "url"+" Text NOT NULL,"+  
				 "title"+" TEXT ,"+
				 "file_name"+" Text NOT NULL,"+
				 "total_bytes"+" INTEGER NOT NULL,"+ 
				 "current_bytes"+" INTEGER NOT NULL)";

				_db.execSQL(createTable);

				// IF NOT EXISTS lets onUpgrade call onCreate again without failing on the settings
				// table it kept.
				createTable = "CREATE TABLE IF NOT EXISTS " + DB_BASETABLE[0] + " (" +
				 optionCOLS[0]+" INTEGER PRIMARY KEY, " +
				 optionCOLS[1]+" INTEGER NOT NULL)";

				_db.execSQL(createTable);
				
			} catch (SQLException e) {
				Log.e("DB", CLASSNAME, e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion,
				int _newVersion) {
			// Settings is not dropped, so saved options survive an upgrade while WebList and
			// Download rows are lost.
			_db.execSQL("DROP TABLE IF EXISTS " + DB_BASETABLE[1]);
			_db.execSQL("DROP TABLE IF EXISTS " + DB_BASETABLE[2]);
			onCreate(_db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);

		}
	}
}
