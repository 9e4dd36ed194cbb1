/*
 * Supplies search suggestions by merging bookmark and history matches into one cursor that uses
 * the suggestion column layout. query sends each URI through sURIMatcher, and only suggestion URIs
 * yield data, through getSuggestion, which queries HistoryManager and BookmarkManager and wraps
 * both results in WebCursor. WebCursor lists bookmark rows first, then history rows, and switches
 * its source cursor on each move. The intent-data-id column repeats the row id. Insert, update and
 * delete change nothing and return 0 or null.
 */
package com.obmedor.anbrowser;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class SearchProvider extends ContentProvider {
    // UriMatcher stuff
    private static final int SEARCH_URLS = 0;
    private static final int GET_URL = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh
     * queries.
     */
    private static UriMatcher buildUriMatcher() {
        // Paths ending in "#" match a numeric segment and those ending in "*" match any segment,
        // so the suggestion and shortcut paths match with or without trailing query text.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // to get definitions...
        matcher.addURI(AUTHORITY, "search_url", SEARCH_URLS);
        matcher.addURI(AUTHORITY, "search_url/#", GET_URL);
        // to get suggestions...
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
       /* when intents are sent, the following are the paths to handle. */
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    public static String AUTHORITY = "com.obmedor.anbrowser.search_url";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dictionary");
    /**
     * Must stay declared after AUTHORITY, because static fields initialize in textual order and
     * buildUriMatcher reads AUTHORITY.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of urls.
     */
    public static final String URLS_MIME_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.obmedor.anbrowser.search_url";
    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single url.
     */
    public static final String URL_MIME_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.obmedor.anbrowser.search_url";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    class WebCursor extends AbstractCursor {
    	/**
    	 * Row counts are read once at construction, with a null source counting as 0, so they do
    	 * not follow later changes to the sources.
    	 */
    	private int favCount;
    	private int hisCount;
    	private Cursor currentCursor;
    	private Cursor hisCursor;
    	private Cursor favCursor;
    	private String webCOLS[];
    	
    	public WebCursor(Cursor his, Cursor fav)	{
    		hisCursor = his;
    		favCursor = fav;
    		// Starts on bookmarks because positions below favCount belong to them.
    		currentCursor = favCursor;

    		if( his != null ) hisCount = his.getCount();
    		else hisCount = 0;
    		
    		if( fav != null ) favCount = fav.getCount();
    		else favCount = 0;
    	}
    	
    	/**
    	 * Closes both sources and clears every reference, so the cursor cannot be read after
    	 * closing.
    	 */
    	public void close() {
    		super.close();
    		if (hisCursor!=null){
    			hisCursor.close();
    			hisCursor = null;
    		}
    		if(favCursor!=null){
    			favCursor.close();
    			favCursor = null;
    		}
    		currentCursor = null;
    	}
    	
    	public void deactivate() {
    		// Deactivates both sources before the base cursor, leaving all three inactive
    		// together.
    		if (hisCursor!=null)
    			hisCursor.deactivate();
    		if (favCursor!=null)
    			favCursor.deactivate();
    		super.deactivate();
    	}

    	public double getDouble(int column) {
    		throw new UnsupportedOperationException();
    	}

    	public float getFloat(int column) {
    		throw new UnsupportedOperationException();
    	}

    	// Only the id columns (0 and 3) are numeric; both read column 0 of the source cursor
    	public int getInt(int column) {
    		if( column == 0 || 
    				column == 3 ){
    			return currentCursor.getInt(0);
    		}
    		else {
    			throw new UnsupportedOperationException();
    		}
    	}

    	public long getLong(int column) {
    		if( column == 0 || 
    				column == 3 )	{
    			return currentCursor.getLong(0);
    		}
    		else {
    			throw new UnsupportedOperationException();
    		}
    	}

    	public short getShort(int column) {
    		throw new UnsupportedOperationException();
    	}

    	public String getString(int column) {
    		String result;
    		if( column > 3 ){
    			result = null;
    		}
    		else{
    			// Columns 0 to 2 read the same index of the source, and column 3 reads column 0,
    			// so getString(3) returns the row id. Any column above 3 yields null.
    			int tempColumn = (column == 3 ? 0 : column);
    			result = currentCursor.getString(tempColumn);
    		}
    		return result;
    	}

    	public boolean isNull(int column){
    		throw new UnsupportedOperationException();
    	}
    	
    	public int getCount() {
    		// For example, 2 bookmark matches and 3 history matches give 5 rows.
    		return hisCount + favCount;
    	}

    	public String[] getColumnNames()
    	{
    		// Built lazily once. Its order fixes the column indices that the getters rely on.
    		if( webCOLS == null )
    		{
    			webCOLS = new String[]{ BaseColumns._ID,
    					SearchManager.SUGGEST_COLUMN_TEXT_1,
    					SearchManager.SUGGEST_COLUMN_TEXT_2,
    					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    			};
    		}
    		return webCOLS;
    	}
    	
    	public boolean requery() 
 	    {
	        // Short-circuits, so a failed history requery skips the bookmark requery and returns
	        // false.
	        return ( hisCursor == null || hisCursor.requery() )
	        		&& ( favCursor == null || favCursor.requery() );
	    }

    	// Bookmarks come first, then history
    	public boolean onMove(int oldPosition, int newPosition) {
    		// With favCount 2, position 1 reads bookmark row 1 and position 3 reads history row 1.
    		// A move the base class rejects returns false and leaves currentCursor unchanged.
    		boolean rt = super.onMove(oldPosition, newPosition);
    		if( rt == false )		{
    			rt = false;
    		}
    		else if( newPosition >= favCount ){
    			rt = hisCursor.moveToPosition(newPosition - favCount);
    			currentCursor = hisCursor;
    		}
    		else{
    			rt = favCursor.moveToPosition(newPosition);
    			currentCursor = favCursor;
    		}
    		return rt;
    	}
    }

    private Cursor getSuggestion(String query, String[] selectionArgs) {
    	WebCursor result = null;
    	try {
    		// Both managers are created on each call. Any exception while querying leaves result
    		// null, so the caller receives a null cursor.
    		HistoryManager his = new HistoryManager(getContext());
    		BookmarkManager book = new BookmarkManager(getContext());
    		result = new WebCursor(his.query(
    				query, selectionArgs), book.query(query, selectionArgs)); 
    	} catch(Exception e) {
    	}
    	return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
        // Use the UriMatcher to see what kind of query we have
        switch (sURIMatcher.match(uri)) {
            // Requires selectionArgs but returns no cursor even when they are given.
            case SEARCH_URLS:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri);
                }
                return null;
            case GET_URL:
                return null;
            case SEARCH_SUGGEST:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException( "selectionArgs must be provided for the Uri: " + uri);
                }
                // The selection string is passed as the query text to both managers, together with
                // the arguments.
                return getSuggestion(selection, selectionArgs);
            case REFRESH_SHORTCUT:
                return null;
            default:
                // Any URI outside the registered paths is rejected with an exception, not answered
                // with an empty result.
                throw new IllegalArgumentException( "Unknown Uri: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI.
        return null;
    }
}
