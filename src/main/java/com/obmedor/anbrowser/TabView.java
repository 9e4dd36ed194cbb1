/*
 * A single tab built from an inflated layout of a left icon, a title and a right icon, which sends
 * taps to one listener. Taps on the left icon or the title report a normal click, and a long press
 * on the title reports a long click. The right icon reports a close only when it is selected, and
 * otherwise a normal click. Selection is copied onto all three children.
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab page view
 */
public class TabView extends LinearLayout {

	/**
	 * the tab page event, 
	 * onLongClick- long click 
	 *   
	 */
	public interface TabClickListener {
		/**
		 * onNormalClick
		 * 此事件应该自动处理
		 */
		void onNormalClick(TabView tabView);
		/**
		 * onCloseClick
		 */
		void onCloseClick(TabView tabView); 
		/**
		 * onLongClick
		 */
		void onLongClick(TabView tabView);
	}
	
	//left icon
	private ImageView tabLeft;
	//close icon
	private ImageView tabRight;
	//title
	private TextView tabText;
	//event
	private TabClickListener tabListener;
	

	/**
	 * Keeps each child's selected state matching the tab, and the right icon's flag is what its
	 * click handler checks to choose between closing and selecting.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		tabLeft.setSelected(selected);
		tabRight.setSelected(selected);
		tabText.setSelected(selected);
	}

	public TabView(Context context) {
		super(context);
		
		// Must run before the findViewById calls, since they look the children up inside the
		// layout inflated into this view.
		this.inflate(context, R.layout.tab, this);
		this.tabLeft = (ImageView)findViewById(R.id.tab_left);
		this.tabRight = (ImageView)findViewById(R.id.tab_right);
		this.tabText = (TextView)findViewById(R.id.tab_title);
		
		this.tabLeft.setBackgroundResource(R.drawable.tab_left_bk);
		this.tabText.setBackgroundResource(R.drawable.tab_middle_bk);
		
		this.tabText.setTextColor(Color.WHITE);

		//长按事件
		this.tabText.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Reports the press as handled only when a listener received it; with no listener
				// it returns false.
				boolean blnRet = false;
				
				if (null != tabListener) {
					tabListener.onLongClick(TabView.this);
					blnRet = true;
				}
				
				return blnRet;
			}
		});
		//左边点击
		this.tabLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//相应点击事件
				if (null != tabListener) {
					tabListener.onNormalClick(TabView.this);
				}
			}
		});
		//中间点击
		this.tabText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//相应点击事件
				if (null != tabListener) {
					tabListener.onNormalClick(TabView.this);
				}
			}
		});
		//右边点击事件
		this.tabRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//相应点击事件
				if (null != tabListener) {						
					// A selected tab's right icon closes it, while on any other tab the same tap
					// selects it.
					if (tabRight.isSelected()) {
						//选中，响应关闭事件
						tabListener.onCloseClick(TabView.this);
					} else {
						//未选中，响应选中事件
						tabListener.onNormalClick(TabView.this);
					}
				}
			}
		});
		
		
	}
	
	/** 
	 * Set the title of tab page
	 * @param text
	 */
	public void setTitle(CharSequence text) {
		this.tabText.setText(text);
	}
	
	/**
	 * set tabclick event
	 * @param event
	 */
	public void setTabListener(TabClickListener event) {
		// May be null; every handler checks for null first and then ignores the tap.
		this.tabListener = event;
	}
	
}
