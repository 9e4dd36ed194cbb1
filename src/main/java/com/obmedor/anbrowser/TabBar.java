/*
 * Holds the browser's tabs inside the inner tabs layout and adds or removes TabView children
 * there. onFinishInflate binds that layout, so it must run before addTab or removeTab. Long clicks
 * on the bar itself are consumed.
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabBar extends LinearLayout 
{
	private LinearLayout ll_tabs;
	
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TabBar(Context context) {
		super(context);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		ll_tabs = (LinearLayout)findViewById(R.id.tabs);
		setBackgroundResource(R.drawable.tab_bg);
		// Consume long clicks on the bar itself
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}});
	}
	
	public void addTab(TabView tab, LinearLayout.LayoutParams lp) {
		// A null lp lets the container apply its default layout parameters.
		if (lp == null)
			ll_tabs.addView(tab);
		else
			ll_tabs.addView(tab, lp);
	}
	
	public void removeTab(TabView tab) {
		ll_tabs.removeView(tab);
	}
}
