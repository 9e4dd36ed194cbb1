/*
 * Shows back and forward buttons over a browser page and fades them in or out depending on whether
 * the given WebView can go back or forward. onFinishInflate must run before showPage or hidePage,
 * because it binds both image views and builds the three animations they use. A button that newly
 * appears arms a 5000 ms message on hideHandler, and that message later calls hidePage. Fade-outs
 * set the button to GONE only when their animation ends. Clicks go to the listener stored by
 * setPageEvent and are ignored while it is null.
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PageControl extends LinearLayout
{
	public interface OnPageListener {
		void onPageBack();
		void onPageForward();
	}
	
	/**
	 * Shared by both buttons; each fade-out has its own instance so that its end listener hides
	 * the right view.
	 */
	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeOutBack;
	private AlphaAnimation fadeOutForward;
	private ImageView backPage;
	private ImageView forwardPage;
	private OnPageListener pageListener;
	
	private static final int ZOOM_TIMEOUT = 10000;
	
	public PageControl(Context context) {
		super(context);
	}
	
	public PageControl(Context context, AttributeSet attrs)
	{
        super(context, attrs);
	}
	
	// Message 0 fades out the back/forward buttons
	private Handler hideHandler = new Handler() {
		// Only message 0 is used, posted by showPage after a button appears.
		public void handleMessage(Message msg) {
			if (msg.what == 0)
				hidePage();
		}
	};
	
	public void hidePage() {
		// Drops any pending hide so that a queued message cannot start the fade-outs a second
		// time.
		hideHandler.removeMessages(0);
		if (backPage.getVisibility() == View.VISIBLE)
			backPage.startAnimation(fadeOutBack);
		if (forwardPage.getVisibility() == View.VISIBLE)
			forwardPage.startAnimation(fadeOutForward);
	}
	
	public void showPage(WebView web)
	{
		// True only when a button goes from hidden to visible. For example, if the back button is
		// already showing, a second call leaves the running timer unchanged.
		boolean showPage = false;
		if (web.canGoBack()) {
			if (backPage.getVisibility() != View.VISIBLE) {
				backPage.setVisibility(View.VISIBLE);
				backPage.startAnimation(fadeIn);
				showPage = true;
			}
		} else {
			// Once history no longer allows this direction, the button fades out and becomes GONE
			// about 1000 ms later, in the animation listener.
			if (backPage.getVisibility() == View.VISIBLE) {
				backPage.startAnimation(fadeOutBack);
			}
		}

		if (web.canGoForward()) {
			if (forwardPage.getVisibility() != View.VISIBLE) {
				forwardPage.setVisibility(View.VISIBLE);
				forwardPage.startAnimation(fadeIn);
				showPage = true;
			}
		} else {
			if (forwardPage.getVisibility() == View.VISIBLE) {				
				forwardPage.startAnimation(fadeOutForward);
			}
		}
		
		if (showPage) {
			// Clearing before sending keeps at most one hide pending, so the 5 seconds count from
			// the latest appearance.
			hideHandler.removeMessages(0);
			hideHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}
	
	public void setPageEvent(OnPageListener event) {
		pageListener = event;
	}
	
	protected void onFinishInflate ()
	{
		// The inflated layout must contain page_back and page_forward, or later calls on these
		// fields fail.
		backPage = (ImageView)findViewById(R.id.page_back);
		forwardPage = (ImageView)findViewById(R.id.page_forward);
		backPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pageListener != null)
					pageListener.onPageBack();
			}});

		forwardPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pageListener != null)
					pageListener.onPageForward();
			}});
		
		fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);
        fadeIn.startNow();
        // Fill-after holds the final alpha once the 1000 ms accelerating fade finishes, so buttons
        // stay fully opaque after a fade-in.
        fadeIn.setFillAfter(true);
        fadeIn.setInterpolator(new AccelerateInterpolator());

        fadeOutBack = new AlphaAnimation(1, 0);
        fadeOutBack.setDuration(1000);
        fadeOutBack.startNow();
        fadeOutBack.setFillAfter(true);
        fadeOutBack.setInterpolator(new AccelerateInterpolator());
        fadeOutBack.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
		        backPage.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}});
        
        fadeOutForward = new AlphaAnimation(1, 0);
        fadeOutForward.setDuration(1000);
        fadeOutForward.startNow();
        fadeOutForward.setFillAfter(true);
        fadeOutForward.setInterpolator(new AccelerateInterpolator());
        fadeOutForward.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				forwardPage.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}});
	}
}
