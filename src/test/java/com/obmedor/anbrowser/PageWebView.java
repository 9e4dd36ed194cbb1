package com.obmedor.anbrowser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads nothing and always reports progress 0: this shadow keeps the
 * progress and title that a test's page hands the WebView's clients, and whether it was stopped.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/**
	 * Set only by the helpers in Screen; until then these read 0, null and false.
	 */
	int progress;
	String title;
	boolean stopped;

	@Implementation
	protected int getProgress() {
		return progress;
	}

	@Implementation
	protected String getTitle() {
		return title;
	}

	@Implementation
	protected void stopLoading() {
		// Only records the call; nothing is loading.
		stopped = true;
	}
}
