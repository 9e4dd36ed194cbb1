/*
 * Custom LinearLayout address bar whose child views come from its layout XML and are looked up in
 * onFinishInflate. Clicks on the left and right buttons, and clicks or long presses on the address
 * text, are forwarded to a single OnAddressBarEventListener and are ignored while none is set.
 * setProgress drives a linear and a circular progress bar and swaps the right button between a
 * stop background and a refresh background, tracked by isRefreshState. Methods that touch child
 * views work only after inflation has finished.
 */
package com.obmedor.anbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AddressBar extends LinearLayout{
	private ImageView leftButton;
	private ImageView rightButton;
	private ProgressBar progressBar;
	private ProgressBar circleProgressBar;
	private OnAddressBarEventListener listener;
	private TextView addressText;
	/**
	 * Set to true after inflation, so a switch to the refresh background does nothing until the
	 * stop background has been shown once.
	 */
	private boolean isRefreshState;	
	public AddressBar(Context context) {
		super(context);
	}

	public AddressBar(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public CharSequence getText(){
		return addressText.getText();
	}
	
	public void hide(){
		setVisibility(GONE);
	}
	
	public void hideProgressBar(){
		circleProgressBar.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		// The children are found by id here, so these ids must exist in the inflated layout;
		// getText, setText and the progress methods all rely on these fields.
		leftButton = (ImageView) findViewById(R.id.leftBtn);
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(listener!=null) listener.onLeftButtonClick(leftButton);
			}
		});
		rightButton = (ImageView) findViewById(R.id.rightBtn);
		rightButton.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				if(listener!=null) listener.onRightButtonClick(v);
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		circleProgressBar = (ProgressBar) findViewById(R.id.progress_circle);
		addressText = (TextView)findViewById(R.id.urlEdit);

		addressText.setOnClickListener( new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(listener != null)
					listener.onAddressClick();
			}
		});
		
		// The long press is consumed by returning true even when no listener is set, so no default
		// long-press handling follows.
		addressText.setOnLongClickListener( new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(listener != null)
					listener.onLongClick(v);
				return true;
			}
		});
		isRefreshState = true;
	}
	
	/**
	 * Replaces the long-press handler installed in onFinishInflate, so listener.onLongClick is no
	 * longer called.
	 */
	public void setAddressLongPressListener(OnLongClickListener l){
		addressText.setOnLongClickListener(l);
	}
	
	public void setLeftTextDrawable( int resId ){
		addressText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
	
	public void setLeftTextDrawable( Bitmap bitmap ){
		if( bitmap == null )
			return;
		addressText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable( bitmap ), null, null, null);
	}
	
	public void setOnAddressBarEventListener(OnAddressBarEventListener listener) {
		this.listener = listener;
	}
	
	public void setProgress( int progress ){		
		progressBar.setProgress(progress);
		// A value of 100 or more counts as finished: the bar resets to 0, both bars hide and the
		// right button shows refresh. A value such as 40 shows both bars and the stop background
		// instead.
		if(progress>=100){
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
			circleProgressBar.setVisibility(View.GONE);
			setStopOrRefreshDrawable(true);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			circleProgressBar.setVisibility(View.VISIBLE);
			setStopOrRefreshDrawable(false);
		}
	}

	public void setRightButtonDrawable( Drawable dr ){
		if( rightButton != null )
			this.rightButton.setBackgroundDrawable(dr);
	}
	
	/**
	 * The background changes only on a real state change, so repeated calls with the same flag, as
	 * each setProgress makes, do nothing.
	 */
	public void setStopOrRefreshDrawable( boolean set ){
		if(set && !isRefreshState){//refresh
			rightButton.setBackgroundResource(R.drawable.address_right_btn);
			isRefreshState = true;
		} else if( !set && isRefreshState){
			rightButton.setBackgroundResource(R.drawable.address_stop);
			isRefreshState = false;
		}		
	}
	
	public void setText( CharSequence text ){
		addressText.setText(text);
	}
	
	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void showProgressBar(){
		circleProgressBar.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * onLeftButtonClick receives the left ImageView itself, and the other view callbacks receive
	 * the view that was clicked.
	 */
	public static interface OnAddressBarEventListener {
		public void onAddressClick();
		public void onLeftButtonClick(View v);		
		public void onLongClick(View v);
		public void onRightButtonClick(View v);
	}

	
}
