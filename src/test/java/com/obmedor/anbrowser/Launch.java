package com.obmedor.anbrowser;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches ActiveBrowser the way Android does (MAIN, or VIEW for -Durl=...), runs the
 * main looper and prints what the screen shows, then the dialogs of the next 8 s. Run it with: mvn -q test -Dtest=Launch -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	private static void print(ActiveBrowser browser) {
		ViewGroup tabs = browser.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TabView tab = (TabView) tabs.getChildAt(i);
			TextView title = tab.findViewById(R.id.tab_title);
			System.out.println("tab " + (i + 1) + (tab.isSelected() ? " (selected)" : "") + ": title '" + title.getText()
					+ "', address " + ((WebView) tab.getTag()).getUrl());
		}
		System.out.println("address bar: " + ((AddressBar) browser.findViewById(R.id.address_bar)).getText());
	}

	/** 8 s go by: the update check (5 s, on a thread of its own) and the first run's shortcut prompt (8 s). */
	private static void printDialogs() throws InterruptedException {
		// The main looper runs 5 s so the update check starts; the real second lets its thread
		// finish before the last 3 s.
		Screen.idleFor(5);
		Thread.sleep(1000);
		Screen.idleFor(3);
		// Every dialog shown must be an AlertDialog, or the cast throws.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
		}
	}

	@Test
	public void launch() throws InterruptedException {
		// With no url property the browser starts with MAIN and must show the home page.
		String url = System.getProperty("url", "");
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActiveBrowser browser = Screen.launch(intent).get();
		print(browser);
		printDialogs();

		ViewGroup tabs = browser.findViewById(R.id.tabs);
		assertEquals(1, tabs.getChildCount());
		String expected = url.isEmpty() ? "http://www.start-cn.example/ab/index-en.html" : url;
		assertEquals(expected, ((WebView) tabs.getChildAt(0).getTag()).getUrl());
	}
}
