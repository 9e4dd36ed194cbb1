package com.obmedor.anbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches ActiveBrowser the way Android does (MAIN, or VIEW for -Durl=...), runs the
 * main looper and prints what the screen shows. Run it with: mvn -q test -Dtest=Launch -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	static ActiveBrowser start(Intent intent) {
		ActiveBrowser browser = Robolectric.buildActivity(ActiveBrowser.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return browser;
	}

	static void print(ActiveBrowser browser) {
		ViewGroup tabs = browser.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TabView tab = (TabView) tabs.getChildAt(i);
			TextView title = tab.findViewById(R.id.tab_title);
			System.out.println("tab " + (i + 1) + (tab.isSelected() ? " (selected)" : "") + ": title '" + title.getText()
					+ "', address " + ((WebView) tab.getTag()).getUrl());
		}
		System.out.println("address bar: " + ((AddressBar) browser.findViewById(R.id.address_bar)).getText());
	}

	@Test
	public void launch() {
		String url = System.getProperty("url", "");
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActiveBrowser browser = start(intent);
		print(browser);

		ViewGroup tabs = browser.findViewById(R.id.tabs);
		assertEquals(1, tabs.getChildCount());
		String expected = url.isEmpty() ? "http://www.start-cn.example/ab/index-en.html" : url;
		assertEquals(expected, ((WebView) tabs.getChildAt(0).getTag()).getUrl());
	}
}
