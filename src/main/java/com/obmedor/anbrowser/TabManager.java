package com.obmedor.anbrowser;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * manager the tab list, save and open the webview
 */
public class TabManager {
	/**
	 * Read once from the system display metrics when the class loads, so it always reflects the
	 * default display.
	 */
	public final static float DENSITY = Resources.getSystem().getDisplayMetrics().density;

	/**
	 * dip to pixel
	 * @param dipSize
	 * @return
	 */
	public static int dipToPixel(int dipSize) {
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; at
		// density 1.5, 3 dip gives 4.5 + 0.5 = 5.0, so 5 px.
		return (int)(dipSize * DENSITY + 0.5f);
	}

	
	//the show tab
	private TabBar tabBar;
	//save the tab list
	private ArrayList<TabView> tabList;
	//main activity
	private Activity mainActivity;
	//show the all webview
	private TutuWebView myWebView;
	//record current tab view
	private TabView currentTabView;
	//long click tab view
	public TabView longTabView;
	//web load event
	private TutuWebView.WebLoadEvent webLoadEvent;
	
	//instance
	private static TabManager self;
	
	/**
	 * get Instance
	 * @return
	 */
	public static TabManager getTabManager() {
		return self;
	}
	
	/**
	 * create a instance
	 * @param activity
	 * @param mTabBar
	 * @param tutuWebView
	 * @return
	 */
	public static TabManager createInstance(Activity activity, TabBar mTabBar, TutuWebView tutuWebView) {
		// Each call replaces the shared instance that getTabManager returns; an earlier instance
		// keeps its own tab list.
		self = new TabManager(activity);		
		self.tabBar = mTabBar;
		self.myWebView = tutuWebView;
		return self;
	}
	
	public TabManager(Activity activity) {
		this.mainActivity = activity;
		this.tabList = new ArrayList<TabView>();
	}

	
	public void setWebEvent(TutuWebView.WebLoadEvent webLoadEvent) {
		this.webLoadEvent = webLoadEvent;
	}
	
	
	/**
	 * create a new tabview new webview
	 * @param url 
	 * @param isBackground
	 * @return 
	 */
	public TabView newTabView(CharSequence url, boolean isBackground) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		TabView tabView = new TabView(mainActivity);
		this.tabList.add(tabView);
		tabView.setLayoutParams(layoutParams);
		
		tabBar.addTab(tabView, layoutParams);
		
		WebView webView = myWebView.createView();

		// The tab and its WebView point at each other through their tags; every other method here
		// treats a tab's tag as its WebView.
		tabView.setTag(webView);
		webView.setTag(tabView);
		// A background tab still loads its page but stays hidden until selectTabView shows it.
		if (isBackground) {
			webView.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url.toString());
		}
		
		return tabView;
	}
	
	/**
	 * close other all tabs
	 * @param currentView
	 */
	public void closeOtherTab(TabView currentView) {
		if (null == currentView) {
			currentView = longTabView;
		}
		// Each pass removes the first tab that is not currentView, so if currentView is in the
		// list it is the only tab left.
		while (this.tabList.size() > 1) {
			TabView closeTabView = this.tabList.get(0);
			if (closeTabView.equals(currentView)) {
				closeTabView = this.tabList.get(1);
			}
			this.tabList.remove(closeTabView);
			WebView webView = (WebView)closeTabView.getTag();
			this.myWebView.removeWebView(webView);
			tabBar.removeTab(closeTabView);			
		}
		if (!currentView.equals(currentTabView)) {
			this.selectTabView(currentView);
		}
	}
	
	/**
	 * close all tabs
	 */
	public void closeAllTab() {
		// The current tab is kept, so at least one tab stays open.
		this.closeOtherTab(this.currentTabView);
	}
	
	/**
	 * close current tab if tab count greater than 1
	 * @param tabView
	 * @return
	 */
	public boolean closeTabView(TabView tabView) {
		//关闭的是当前的tab
		if (null == tabView) {
			tabView = this.currentTabView;
		}
		//只有一个网页的情况
		if (this.tabList.size() <= 1) { 
			// Returns false without removing anything, so the last tab can never be closed.
			return false;
		}
		//关闭的是当前被选中的网页
		if (tabView.isSelected()) {
			//index of current tab view
			int index = this.tabList.indexOf(tabView);
			// Selection moves to the left neighbour, or to the right one when the first tab
			// closes, before removal so currentTabView never refers to a removed tab.
			if (index == 0) {
				this.selectTabView(this.tabList.get(1));
			} else {
				this.selectTabView(this.tabList.get(index - 1));
			}
		}
		
		WebView webView = (WebView)tabView.getTag();
		this.myWebView.removeWebView(webView);
		
		tabBar.removeTab(tabView);
		this.tabList.remove(tabView);
		
		return true;
	}
	
	
	/**
	 * select a tabview
	 * @param tabView
	 */
	public void selectTabView(TabView tabView) {
		// Reselecting the current tab does nothing, so no extra progress event is sent.
		if (!tabView.equals(this.currentTabView)) {
			tabView.setSelected(true);
			//未被选中的页面设置成不显示
			if (null != this.currentTabView) {
				this.currentTabView.setSelected(false);
				//设置当前的tab页为不可显示
				this.getCurrentWebView().setVisibility(View.GONE);
			}
			//显示当前的webview
			this.currentTabView = tabView;
			//显示当前页面的webview
			WebView webView = (WebView)tabView.getTag();
			// setWebEvent must have been called before the first selection; the newly shown view's
			// progress is re-sent so the progress display matches it.
			webView.setVisibility(View.VISIBLE);
			//通知当前的加载进度
			webLoadEvent.onProgressChanged(webView, webView.getProgress());
		}
	}
	
	
	/**
	 * get current tabview
	 * @return
	 */
	public TabView getCurrentTabView() {
		return this.currentTabView;
	}
	
	/**
	 * get current WebView
	 * @return
	 */
	public WebView getCurrentWebView() {
		// Needs a selected tab; currentTabView stays null until the first selectTabView.
		return (WebView)this.currentTabView.getTag();
	}
	
	
	/**
	 * clear tatal web cache
	 * @param includeDiskFiles
	 */
	public void clearCache(boolean includeDiskFiles) {
		for (TabView tabView : tabList) {
			WebView webView = (WebView)tabView.getTag();
			webView.clearCache(includeDiskFiles);			
		}
	}
	
	public void clearHistory() {
		for (TabView tabView : this.tabList) {
			WebView webView = (WebView)tabView.getTag();
			webView.clearHistory();
		}
	}
	
	/**
	 * save all of webviews state
	 * @param state
	 */
	public void saveState(Bundle state) {
		// Tabs are stored in list order under the keys "0", "1", ..., with "count" and the index
		// of the current tab in "curweb"; restoreState reads the same keys. Three tabs with the
		// second current give count 3, keys "0" to "2" and curweb 1.
		int key = 0;
		
		state.putInt("count", this.tabList.size());
		
		for (TabView tabView : this.tabList) {
			WebView webView = (WebView)tabView.getTag();
			Bundle webState = new Bundle();
			webView.saveState(webState);
			state.putBundle(String.valueOf(key), webState);
			if (tabView.equals(this.currentTabView)) {
				state.putInt("curweb", key);
			}
			key++;
		}		
	}
	
	/**
	 * restore all webviews state
	 * @param inState
	 * @param tabClickEvent 
	 */
	public void restoreState(Bundle inState, TabView.TabClickListener tabClickEvent) {
		int count = inState.getInt("count");
		// getInt returns 0 when "curweb" is absent, so the first tab is chosen then.
		int curTab = inState.getInt("curweb");
		
		TabView curTabView = null;
		
		for (int i = 0; i < count; i++) {
			// Restored tabs start hidden; only the one selected below is shown.
			TabView tabView = this.newTabView(null, true);
			
			tabView.setTabListener(tabClickEvent);
			
			WebView webView = (WebView)tabView.getTag();
			Bundle inStateWeb = inState.getBundle(String.valueOf(i));
			webView.restoreState(inStateWeb);
			if (i == curTab) {
				curTabView = tabView;
			}
		}		
		// A curweb outside 0 to count - 1 falls back to the first tab.
		if (null == curTabView) {
			curTabView = this.tabList.get(0);
		}
		this.selectTabView(curTabView);
	}

	
}
