package com.obmedor.anbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * TutuWebView
 * create and  manager all webviews
 */
public class TutuWebView extends FrameLayout implements DownloadListener {

	//some default value
	private static int minimumFontSize = 8;//最小显示字体
	private static int minimumLogicalFontSize = 8;//最小显示逻辑字体
	private static int defaultFontSize = 16;//默认字体尺寸
	private static int defaultFixedFontSize = 13;//默认固定字体尺寸
	

	//some values
	private boolean blockNetworkImage;//是否阻止加载网络图片
	private boolean loadsImageAutomatically;//是否自动加载图片
	private boolean saveFormData;//保存表格数据
	private boolean savePassword;//保存密码
	private TextSize textSize;//字体
	private String userAgentsString;//用户代理
	
	//webview event
	private WebLoadEvent webLoadEvent;
	
	/**
	 * web load event
	 */
	public interface WebLoadEvent {
		/**
		 * make some action for onDownloadStart
		 * @param url
		 * @param userAgent
		 * @param contentDisposition
		 * @param mimetype
		 * @param contentLength
		 */
		void onDownloadStart(String url, String userAgent, String contentDisposition,
								String mimetype, long contentLength);
		void onProgressChanged(WebView view, int newProgress);
		void onPageStart(WebView view, String url);
		void onPageEnd(WebView view, boolean hasError);
		void onReceivedTitle(WebView view, String title);
		/**
		 * just change page
		 * 
		 * @param isTouch true if touched happed 
		 */
		void onControlPage(boolean isTouch);
		/**
		 * called when a page asks for a new window
		 * 
		 * @param url 
		 * @param isUserTouched  
		 * @return the webview for the new window
		 */  
		WebView onNewPage(CharSequence url, boolean isUserTouched);
	}

	public TutuWebView(Context context) {
		super(context);
	}

	public TutuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * set the webload event
	 * @see WebLoadEvent
	 * @param webEvent
	 */
	public void setWebEvent(WebLoadEvent webEvent) {
		this.webLoadEvent = webEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first and their result is returned unchanged; only ACTION_MOVE is
		// reported, so taps do not call onControlPage.
		boolean blnRet = super.dispatchTouchEvent(ev);
		
		if (null != webLoadEvent) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				webLoadEvent.onControlPage(true);
			}
		}
		
		return blnRet;
	}
	

	
	
	/**
	 * reset initial value
	 */
	public void reset() {
		// Runs before every new WebView, so each view starts from these values whatever the fields
		// held before.
		this.blockNetworkImage = false; //don't block default
		this.loadsImageAutomatically = true;
		this.saveFormData = true;
		this.savePassword = true;
		this.textSize = TextSize.NORMAL;
		// A null user agent string makes WebSettings use its default agent.
		this.userAgentsString = null;
	}
	
	/**
	 * create a new webview
	 * @return new webview or null
	 */
	public WebView createView() {
		WebView webView = null;
		
		//reset value
		reset();
		//could not create WebView
		if (null == this.webLoadEvent) { 
			return webView;
		}
		
		webView = new WebView(getContext());
		MyWebClient tutuWebClient = new MyWebClient();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, //width
					FrameLayout.LayoutParams.FILL_PARENT); //height
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setLayoutParams(layoutParams);
		
		//set webview settings
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBlockNetworkImage(this.blockNetworkImage);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDefaultFontSize(defaultFontSize);
		webSettings.setDefaultFixedFontSize(defaultFixedFontSize);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setLightTouchEnabled(true);
		webSettings.setLoadsImagesAutomatically(this.loadsImageAutomatically);
		webSettings.setMinimumFontSize(minimumFontSize);
		webSettings.setMinimumLogicalFontSize(minimumLogicalFontSize);
		webSettings.setNavDump(false);
		webSettings.setSaveFormData(this.saveFormData);
		webSettings.setSavePassword(this.savePassword);
		webSettings.setTextSize(this.textSize);
		webSettings.setUserAgentString(this.userAgentsString);
		webSettings.setAllowFileAccess(true);//设置允许访问文件数据
		webSettings.setNeedInitialFocus(false);//当WebView调用requestFocus时为webview设置节点
		webSettings.setSupportMultipleWindows(true);
		
		webView.setWebViewClient(tutuWebClient);
		MyChromeClient chromeClient = new MyChromeClient();
		
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(this);
		
		// The view becomes a child of this frame layout; which one is visible is decided by
		// TabManager.
		addView(webView);
		
		return webView;
	}
	
	/**
	 * remove webview
	 * @param webView
	 */
	public void removeWebView(WebView webView) {
		// Only detaches the view from this layout.
		removeView(webView);		
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			if (null != this.webLoadEvent) {
				this.webLoadEvent.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
		}
	}
	
	
	/**
	 * this class is WebChromeClient
	 * it forwards title and progress to the web load event and opens new windows
	 * 
	 */
	private class MyChromeClient extends WebChromeClient {
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			TutuWebView.this.webLoadEvent.onReceivedTitle(view, title);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			TutuWebView.this.webLoadEvent.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			// Both branches return true, telling WebView the request is handled. Without a user
			// gesture the message is sent with no WebView set in the transport.
			boolean isOpenNewWebView = false; 
			// Whether the userGesture happen or not.
			if (userGesture) {
				createWindow(dialog, resultMsg);
				isOpenNewWebView = true;
			}else{
				resultMsg.sendToTarget();
				isOpenNewWebView = true;
			}
			
			return isOpenNewWebView;
		}
		
		private void createWindow(boolean dialog, Message resultMsg){
			WebView newWebView;
			try {
				// resultMsg.obj carries the transport that must be filled before the message is
				// sent; onNewPage supplies the view for the new window.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;				
				//通知新建窗体,如果有代码层面处理新的窗体，将返回创建的wv
				if (null != TutuWebView.this.webLoadEvent) {
					newWebView = TutuWebView.this.webLoadEvent.onNewPage(null, true);
					transport.setWebView(newWebView);
				}
				
				
				// The message is sent even when no event is set, leaving the transport empty.
				resultMsg.sendToTarget();				
			} catch (Exception e) {
			}
		}
		
	}

	
	/**
	 * does handle the loading and manipulating of content rendered in a WebView.
	 * Clients may set one of these using WebView.setWebViewClient(WebViewClient).
	 * <p>
	 * 
	 * onPageStarted \ onPageFinished  while page load<br>
	 * 
	 */
	private class MyWebClient extends WebViewClient {
		
		/**
		 * One client per WebView, so an error in one tab never marks another; cleared on page
		 * start and reported on page finish.
		 */
		private boolean hasError;
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			this.hasError = true;
		}

		/** page load finish {@inheritDoc} */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Reports whether any error arrived since the last onPageStarted.
			TutuWebView.this.webLoadEvent.onPageEnd(view, this.hasError);
			super.onPageFinished(view, url);
		}

		/** page load start {@inheritDoc} */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			this.hasError = false;
			
			TutuWebView.this.webLoadEvent.onPageStart(view, url);
		}
		
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false makes this WebView load every link itself instead of passing it to
			// another app.
			return false;
		}
	}
}
