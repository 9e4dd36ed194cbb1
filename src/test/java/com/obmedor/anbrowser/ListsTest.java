/*
 * Robolectric tests of the bookmark and history lists and of search suggestions. The main menu
 * starts Bookmarks or Historys for a result. The tests build that screen from the started intent,
 * act on its list and hand the screen's result back to the browser themselves, then check which
 * tab and address the browser opened. Suggestions go through SearchManager with the browser's
 * searchable metadata, and the chosen one comes back as a suggestion intent.
 */
package com.obmedor.anbrowser;

import static com.obmedor.anbrowser.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ListsTest {

	/** Opens the list screen from the main menu item; returns it with the browser's request. */
	private static ActivityController<? extends Activity> open(ActiveBrowser browser, int item) {
		// pick is false when the menu does not offer the item. The request's component must be the
		// screen for that item, and setup takes the built screen through create, start and resume.
		assertTrue(pick(browser, browser.findViewById(R.id.main_menu), item));
		IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
		Class<? extends Activity> screen = item == R.id.open_bookmark ? Bookmarks.class : Historys.class;
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request.intent).setup();
	}

	private static ListView list(Activity screen) {
		return screen.findViewById(R.id.urls_list);
	}

	/** Taps row `row` of the list, and hands the screen's result back to the browser. */
	private static void choose(ActiveBrowser browser, Activity screen, int row) {
		ListView list = list(screen);
		// performItemClick gets the row's view, position and id, as a real tap would. The screen
		// is then expected to finish with its result.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		giveResult(browser, screen);
	}

	private static void giveResult(ActiveBrowser browser, Activity screen) {
		assertTrue(screen.isFinishing());
		// Robolectric does not pass results between activities. The browser therefore receives the
		// screen's result code and data with an intent naming the screen's class, which matches it
		// to the browser's request.
		shadowOf(browser).receiveResult(new Intent(screen, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Selects row `row` with the keys and presses Back; the browser gets the result, and the closed screen its cursor. */
	private static void selectAndGoBack(ActiveBrowser browser, ActivityController<? extends Activity> controller, int row) {
		Activity screen = controller.get();
		// The selection, not a tap, marks the row. Back on key up finishes the screen with that
		// row as its result.
		list(screen).setSelection(row);
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		giveResult(browser, screen);
		// Taken before destroy so the test can check that destroying the screen closed the list's
		// cursor.
		Cursor rows = ((CursorAdapter) list(screen).getAdapter()).getCursor();
		controller.destroy();
		assertTrue(rows.isClosed());
	}

	/** Deletes row `row`, then clears the rest; the list follows each. */
	private static void deleteThenClear(Activity screen, int count) {
		ListView list = list(screen);
		// The delete button clicked is on row 0, and count is the number of rows before it. idle
		// runs the main looper so the list reloads before it is counted.
		list.getAdapter().getView(0, null, list).findViewById(R.id.url_del).performClick();
		idle();
		assertEquals(count - 1, list.getAdapter().getCount());
		screen.findViewById(R.id.clear_all).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void bookmarksAreAddedAtFullProgressListedOpenedDeletedAndCleared() {
		ActiveBrowser browser = start();
		View menu = browser.findViewById(R.id.main_menu);
		WebView web = current(browser);
		// At progress 40 add_bookmark is not offered. Once the page ends at full progress it adds
		// the bookmark with the success toast.
		progress(web, 40);
		assertFalse(pick(browser, menu, R.id.add_bookmark));
		page(web, "http://example.org/1", "One", false);
		assertTrue(pick(browser, menu, R.id.add_bookmark));
		assertEquals(browser.getString(R.string.add_bookmark_success), ShadowToast.getTextOfLatestToast());
		page(web, "http://example.org/2", "Two", false);
		pick(browser, menu, R.id.add_bookmark);
		// A page with an empty title is refused with the fail toast, so the list holds two
		// bookmarks.
		page(web, "http://example.org/3", "", false);
		pick(browser, menu, R.id.add_bookmark);
		assertEquals(browser.getString(R.string.add_bookmark_fail), ShadowToast.getTextOfLatestToast());

		Activity screen = open(browser, R.id.open_bookmark).get();
		assertEquals(2, list(screen).getAdapter().getCount());
		// Rows are in the order added, so row 0 is page 1. Each opened bookmark goes to a new tab,
		// taking the tab count to 2, then 3.
		choose(browser, screen, 0);
		assertEquals(2, tabs(browser).getChildCount());
		assertEquals("http://example.org/1", current(browser).getUrl());
		selectAndGoBack(browser, open(browser, R.id.open_bookmark), 1);
		assertEquals(3, tabs(browser).getChildCount());
		assertEquals("http://example.org/2", current(browser).getUrl());

		deleteThenClear(open(browser, R.id.open_bookmark).get(), 2);
	}

	@Test
	public void historyKeepsPagesThatEndWithoutErrorAndIsListedOpenedDeletedAndCleared() {
		ActiveBrowser browser = start();
		WebView web = current(browser);
		page(web, "http://example.org/1", "One", false);
		// The page that ends with an error is not kept, and the second visit to page 1 adds no new
		// row, giving two rows.
		page(web, "http://example.org/broken", "Broken", true);
		page(web, "http://example.org/2", "Two", false);
		page(web, "http://example.org/1", "One", false);

		Activity screen = open(browser, R.id.open_history).get();
		assertEquals(2, list(screen).getAdapter().getCount());
		// Row 1 is page 2, and row 0 is page 1, the page visited last.
		choose(browser, screen, 1);
		assertEquals(2, tabs(browser).getChildCount());
		assertEquals("http://example.org/2", current(browser).getUrl());
		selectAndGoBack(browser, open(browser, R.id.open_history), 0);
		assertEquals(3, tabs(browser).getChildCount());
		assertEquals("http://example.org/1", current(browser).getUrl());

		deleteThenClear(open(browser, R.id.open_history).get(), 2);
	}

	@Test
	public void suggestionsGiveBookmarkMatchesThenHistoryMatchesAndOpenTheChosenOne() throws Exception {
		ActivityController<ActiveBrowser> controller = launch(new Intent(Intent.ACTION_MAIN));
		ActiveBrowser browser = controller.get();
		WebView web = current(browser);
		page(web, "http://example.org/match-history", "History page", false);
		page(web, "http://example.org/other", "Other page", false);
		page(web, "http://example.org/match-bookmark", "Bookmark page", false);
		pick(browser, browser.findViewById(R.id.main_menu), R.id.add_bookmark);

		Context context = browser.getApplicationContext();
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(context,
				context.getPackageManager().getActivityInfo(new ComponentName(context, ActiveBrowser.class), PackageManager.GET_META_DATA), 0);
		SearchManager search = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
		// "match-" finds the bookmark first, then the history pages, including the bookmarked page
		// again: three rows in that order.
		Cursor c = search.getSuggestions(searchable, "match-");
		assertEquals(3, c.getCount());
		String[] expected = { "Bookmark page", "History page", "Bookmark page" };
		for (int i = 0; i < 3; i++) {
			c.moveToPosition(i);
			assertEquals(expected[i], c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}
		c.moveToFirst();
		assertEquals("http://example.org/match-bookmark", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		// The row's intent data id, appended to the suggest intent data, names what to open.
		String id = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		c.close();

		// Moving to another page first shows that the suggestion intent itself loads the
		// bookmarked address.
		page(web, "http://example.org/elsewhere", "Elsewhere", false);
		controller.newIntent(new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/" + id)));
		assertEquals("http://example.org/match-bookmark", current(browser).getUrl());

		DBHelper db = DBHelper.getDb(context);
		// DBHelper's own search with the same pattern also returns three rows.
		c = db.querySearch("url LIKE ?", new String[] { "%match-%" });
		assertEquals(3, c.getCount());
		c.close();
		db.cleanup();
	}
}
