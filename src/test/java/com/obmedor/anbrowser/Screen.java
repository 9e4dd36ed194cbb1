package com.obmedor.anbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** What a user does on the browser's screen, and what a page does to its WebView. */
class Screen {
	static ActivityController<ActiveBrowser> launch(Intent intent) {
		ActivityController<ActiveBrowser> controller = Robolectric.buildActivity(ActiveBrowser.class, intent).setup();
		// Runs what setup posted to the main looper, so the test sees the screen settled.
		idle();
		return controller;
	}

	static ActiveBrowser start() {
		return launch(new Intent(Intent.ACTION_MAIN)).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper until the condition holds, while other threads do their part. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds, before the assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Each round drains the main looper, so callbacks posted from other threads run.
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static ViewGroup tabs(ActiveBrowser browser) {
		return browser.findViewById(R.id.tabs);
	}

	static TabView tab(ActiveBrowser browser, int index) {
		return (TabView) tabs(browser).getChildAt(index);
	}

	static WebView current(ActiveBrowser browser) {
		return TabManager.getTabManager().getCurrentWebView();
	}

	static String addressText(ActiveBrowser browser) {
		return ((AddressBar) browser.findViewById(R.id.address_bar)).getText().toString();
	}

	/** Long press on the view: the activity builds its context menu, then the user picks the item. */
	static boolean pick(ActiveBrowser browser, View view, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(browser);
		browser.onCreateContextMenu(menu, view, null);
		// A missing, hidden or disabled item counts as not picked, as the user could not tap it.
		if (menu.findItem(itemId) == null || !menu.findItem(itemId).isVisible() || !menu.findItem(itemId).isEnabled()) {
			return false;
		}
		return browser.onContextItemSelected(menu.findItem(itemId));
	}

	/** Opens the options menu and taps the item at this place. */
	static void option(ActiveBrowser browser, int index) {
		MenuBuilder menu = new MenuBuilder(browser);
		browser.onCreateOptionsMenu(menu);
		// Prepare follows create, so items hidden or disabled for the current state are set before
		// the tap.
		browser.onPrepareOptionsMenu(menu);
		menu.performItemAction(menu.getItem(index), 0);
		idle();
	}

	/** The page loads in the WebView: start, progress, title, end. */
	static void page(WebView web, String url, String title, boolean error) {
		PageWebView shadow = Shadow.extract(web);
		web.loadUrl(url);
		// Pushed to the shadow's history as a real load would add it.
		shadow.pushEntryToHistory(url);
		shadow.getWebViewClient().onPageStarted(web, url, null);
		progress(web, 40);
		// Set before the callback, so a client reading getTitle() there sees the new title.
		shadow.title = title;
		shadow.getWebChromeClient().onReceivedTitle(web, title);
		if (error) {
			// -2 is WebViewClient.ERROR_HOST_LOOKUP; the error comes before progress 100 and
			// onPageFinished, as in a failed load.
			shadow.getWebViewClient().onReceivedError(web, -2, "host lookup", url);
		}
		progress(web, 100);
		shadow.getWebViewClient().onPageFinished(web, url);
	}

	static void progress(WebView web, int progress) {
		PageWebView shadow = Shadow.extract(web);
		// Set first, so getProgress() inside the callback matches the value passed.
		shadow.progress = progress;
		shadow.getWebChromeClient().onProgressChanged(web, progress);
	}
}
