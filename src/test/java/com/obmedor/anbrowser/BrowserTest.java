/*
 * Robolectric tests of ActiveBrowser's screen. They cover the home page choice, VIEW and SEARCH
 * intents, tabs, the address bar, Back, the floating buttons, the page and main menus, and the
 * first-run report. The helpers from Screen start or launch the activity and reach its tabs and
 * current WebView. The PageWebView shadow installed by the class's Config records stop, back,
 * forward and reload calls so the tests can count them.
 */
package com.obmedor.anbrowser;

import static com.obmedor.anbrowser.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;

import com.obmedor.anbrowser.Dialog.ExitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class BrowserTest {
	/**
	 * The home page expected with the default test locale and screen. A new tab, the main menu's
	 * home page item and an empty search all load it.
	 */
	static final String HOME = "http://www.start-cn.example/ab/index-en.html";

	/**
	 * Shadow.extract returns the PageWebView shadow that Config put in place of the WebView's own.
	 * The call counts and the stopped flag are read from it.
	 */
	private static PageWebView shadow(WebView web) {
		return Shadow.extract(web);
	}

	/**
	 * The application's clipboard, the same one the browser's copy and paste items use. The test
	 * can preset it and read back what was copied.
	 */
	private static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * The qualifiers switch to a Taiwan Chinese locale and a 1200dp-wide screen. Both the host and
	 * the page name then differ from HOME.
	 */
	@Test
	@Config(qualifiers = "zh-rTW-w1200dp-h1920dp-mdpi")
	public void defaultHomePageFollowsTheLocaleAndTheScreenSize() {
		assertEquals("http://www.start-tw.example/ab/index1000.html", current(start()).getUrl());
	}

	/**
	 * The address in the launch intent loads in the first tab. A VIEW intent sent to the running
	 * activity adds a second tab, selects it and loads there.
	 */
	@Test
	public void viewIntentOpensItsAddressAtLaunchAndInANewFrontTabWhileRunning() {
		ActivityController<ActiveBrowser> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a")));
		ActiveBrowser browser = controller.get();
		assertEquals("http://example.org/a", current(browser).getUrl());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/b")));
		assertEquals(2, tabs(browser).getChildCount());
		assertTrue(tab(browser, 1).isSelected());
		assertEquals("http://example.org/b", current(browser).getUrl());
	}

	@Test
	public void searchLoadsTheTextInTheCurrentTabAddingHttpOnlyWhenMissing() {
		ActivityController<ActiveBrowser> controller = launch(new Intent(Intent.ACTION_MAIN));
		ActiveBrowser browser = controller.get();
		browser.findViewById(R.id.urlEdit).performClick();

		// An address without a scheme gets http prefixed, one with https is kept, and an empty
		// query loads HOME. All three load in the one tab, so the count stays 1.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "example.org/x"));
		assertEquals("http://example.org/x", current(browser).getUrl());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "https://example.org/y"));
		assertEquals("https://example.org/y", current(browser).getUrl());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		assertEquals(HOME, current(browser).getUrl());
		assertEquals(1, tabs(browser).getChildCount());
	}

	@Test
	public void tabsOpenSelectCloseAndComeBackAfterRecreate() {
		// The title shown on a tab follows its page's title.
		ActivityController<ActiveBrowser> controller = launch(new Intent(Intent.ACTION_MAIN));
		ActiveBrowser browser = controller.get();
		page(current(browser), "http://example.org/one", "One", false);
		assertEquals("One", ((android.widget.TextView) tab(browser, 0).findViewById(R.id.tab_title)).getText().toString());

		browser.findViewById(R.id.btnAddTab).performClick();
		assertEquals(2, tabs(browser).getChildCount());
		assertTrue(tab(browser, 1).isSelected());
		assertEquals(HOME, current(browser).getUrl());
		page(current(browser), "http://example.org/two", "Two", false);

		tab(browser, 0).findViewById(R.id.tab_title).performClick();
		assertTrue(tab(browser, 0).isSelected());
		assertEquals("http://example.org/one", addressText(browser));

		// recreate destroys and rebuilds the activity, so the checks after it show the tabs, the
		// selection and the address surviving that.
		controller.recreate();
		browser = controller.get();
		assertEquals(2, tabs(browser).getChildCount());
		assertTrue(tab(browser, 0).isSelected());
		assertEquals("http://example.org/one", addressText(browser));

		// tab_right closes its tab. Closing the selected first tab leaves the second as current.
		tab(browser, 0).findViewById(R.id.tab_right).performClick();
		assertEquals(1, tabs(browser).getChildCount());
		assertEquals("http://example.org/two", current(browser).getUrl());
	}

	@Test
	public void tabBarMenuClosesTheTabTheOthersOrAllButTheCurrent() {
		ActiveBrowser browser = start();
		View add = browser.findViewById(R.id.btnAddTab);
		add.performClick();
		add.performClick();
		View tabBar = browser.findViewById(R.id.tab_bar);
		TabView middle = tab(browser, 1);
		// Long-pressing a tab's title opens the tab bar's menu. pick then takes an item from it,
		// and returns false when the item is not offered.
		middle.findViewById(R.id.tab_title).performLongClick();
		assertTrue(pick(browser, tabBar, R.id.close_other_tab));
		assertEquals(1, tabs(browser).getChildCount());
		assertTrue(middle.isSelected());

		add.performClick();
		add.performClick();
		// With three tabs again, close_tab removes the long-pressed tab 0. close_all_tab then
		// leaves only one tab, which is selected.
		tab(browser, 0).findViewById(R.id.tab_title).performLongClick();
		assertTrue(pick(browser, tabBar, R.id.close_tab));
		assertEquals(2, tabs(browser).getChildCount());
		assertTrue(pick(browser, tabBar, R.id.close_all_tab));
		assertEquals(1, tabs(browser).getChildCount());
		assertTrue(tab(browser, 0).isSelected());
	}

	@Test
	public void theOnlyTabIsNotClosed() {
		ActiveBrowser browser = start();
		// With a single tab, its close button neither removes it nor finishes the activity.
		tab(browser, 0).findViewById(R.id.tab_right).performClick();
		assertEquals(1, tabs(browser).getChildCount());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void addressBarShowsProgressReloadsOrStopsPastesAndCopies() {
		ActiveBrowser browser = start();
		WebView web = current(browser);
		View bar = browser.findViewById(R.id.address_bar);
		// While the page loads at 40, the progress bar shows and the right button stops the page.
		// At 100 the bar hides and the same button loads the address text instead.
		progress(web, 40);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.progress_bar).getVisibility());
		browser.findViewById(R.id.rightBtn).performClick();
		assertTrue(shadow(web).stopped);

		progress(web, 100);
		assertEquals(View.GONE, browser.findViewById(R.id.progress_bar).getVisibility());
		// Pasting puts the clipboard text into the address field as it is, and the load adds http.
		// An empty clipboard gives the no-data toast and leaves the field alone, so copy_url still
		// copies the typed text.
		clipboard().setText("example.org/typed");
		assertTrue(pick(browser, bar, R.id.paste));
		assertEquals("example.org/typed", addressText(browser));
		browser.findViewById(R.id.rightBtn).performClick();
		assertEquals("http://example.org/typed", web.getUrl());

		clipboard().setText("");
		assertTrue(pick(browser, bar, R.id.paste));
		assertEquals(browser.getString(R.string.clipboard_no_data), ShadowToast.getTextOfLatestToast());
		assertTrue(pick(browser, bar, R.id.copy_url));
		assertEquals("example.org/typed", clipboard().getText().toString());
	}

	@Test
	public void backGoesBackThenClosesTheTabThenFinishes() {
		ActiveBrowser browser = start();
		browser.findViewById(R.id.btnAddTab).performClick();
		WebView web = current(browser);
		page(web, "http://example.org/1", "1", false);
		page(web, "http://example.org/2", "2", false);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The first Back goes back in the page, with one goBack call and both tabs kept. The next
		// closes this second tab, and with one tab left the third finishes the activity.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadow(web).getGoBackInvocations());
		assertEquals(2, tabs(browser).getChildCount());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, tabs(browser).getChildCount());
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void dragShowsTheFloatingButtonsAndEachOptionDoesItsPart() {
		ActiveBrowser browser = start();
		WebView web = current(browser);
		page(web, "http://example.org/1", "1", false);
		page(web, "http://example.org/2", "2", false);
		// A touch move on the page shows the floating buttons. Back shows because the page has
		// history; forward stays hidden.
		browser.findViewById(R.id.web_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertEquals(View.VISIBLE, browser.findViewById(R.id.page_back).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.page_forward).getVisibility());

		// Options by position: 0 goes back, 1 forward, and 2 hides the tab and address bars,
		// showing them again on a second use. 3 starts AnSettingsList, 4 reloads and 5 shows
		// ExitDialog.
		option(browser, 0);
		assertEquals(1, shadow(web).getGoBackInvocations());
		option(browser, 1);
		assertEquals(1, shadow(web).getGoForwardInvocations());
		option(browser, 2);
		assertEquals(View.GONE, browser.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.address_bar).getVisibility());
		option(browser, 2);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.address_bar).getVisibility());
		option(browser, 3);
		assertEquals(AnSettingsList.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		option(browser, 4);
		assertEquals(1, shadow(web).getReloadInvocations());
		option(browser, 5);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog);
	}

	@Test
	public void pageMenuOffersLinkItemsOnALinkAndOnlyThePhoneItemOnAPhoneNumber() {
		ActiveBrowser browser = start();
		View page = browser.findViewById(R.id.web_view);
		// The hit test result decides what the page menu offers. On a link it offers copy, open in
		// background (new tab 1 while tab 0 stays selected), open in a new tab (tab 2, selected)
		// and open in place.
		shadow(current(browser)).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/link"));
		assertTrue(pick(browser, page, R.id.copy_link));
		assertEquals("http://example.org/link", clipboard().getText().toString());
		assertTrue(pick(browser, page, R.id.open_in_background));
		assertEquals(2, tabs(browser).getChildCount());
		assertTrue(tab(browser, 0).isSelected());
		assertEquals("http://example.org/link", ((WebView) tab(browser, 1).getTag()).getUrl());
		assertTrue(pick(browser, page, R.id.open_new_tab));
		assertTrue(tab(browser, 2).isSelected());
		shadow(current(browser)).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/next"));
		assertTrue(pick(browser, page, R.id.open_link));
		assertEquals("http://example.org/next", current(browser).getUrl());

		// On a phone number the link and email items are not offered, and only copy_phone works.
		shadow(current(browser)).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.PHONE_TYPE, "5551234"));
		assertFalse(pick(browser, page, R.id.open_link));
		assertFalse(pick(browser, page, R.id.copy_email));
		assertTrue(pick(browser, page, R.id.copy_phone));
		assertEquals("5551234", clipboard().getText().toString());
	}

	@Test
	public void mainMenuOpensTheHomePageInANewTab() {
		ActiveBrowser browser = start();
		page(current(browser), "http://example.org/1", "1", false);
		// Opening the home page from the main menu adds a tab rather than reusing the current one.
		assertTrue(pick(browser, browser.findViewById(R.id.main_menu), R.id.open_home_page));
		assertEquals(2, tabs(browser).getChildCount());
		assertEquals(HOME, current(browser).getUrl());
	}

	@Test
	public void firstRunReportsTheInstallOnlyWhenOnline() {
		// Without an active network, the first-run flag is still set after 8 s. Restoring the
		// saved network info then lets the second start clear first_run150 in the obmedor
		// preferences.
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		start();
		idleFor(8);
		assertTrue(AnSettings.getInstance(null, 0).firstRun);

		shadowOf(network).setActiveNetworkInfo(online);
		ActiveBrowser browser = start();
		idleFor(8);
		assertFalse(browser.getSharedPreferences("obmedor", 0).getBoolean("first_run150", true));
	}
}
