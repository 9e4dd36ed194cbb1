/*
 * Main browser screen: it builds the tab bar, address bar, page control and web view, gives tab
 * bookkeeping to TabManager, and routes user actions and web callbacks between these views.
 * Launch, view and search intents, plus results from the bookmark and history screens, end either
 * in addTab or in a load in the current web view. The linkUrl field is shared by the context
 * menus: onCreateContextMenu fills it from the web view hit test, and onContextItemSelected reads
 * it and clears it for every item it handles. Inner listener classes pass events from PageControl,
 * AddressBar, TabView and TutuWebView back into the activity.
 */
package com.obmedor.anbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Toast;

import com.obmedor.Utility.JNILIB;
import com.obmedor.anbrowser.Dialog.ExitDialog;
import com.obmedor.anbrowser.Dialog.SaveDialog;
import com.obmedor.anbrowser.Download.DownloadList;
import com.obmedor.anbrowser.Download.DownloadService;
import com.obmedor.anbrowser.Download.Downloads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActiveBrowser extends Activity implements MenuItem.OnMenuItemClickListener
{
	/**
	 * Owns every tab and its WebView; almost every handler asks it for the current web view, so it
	 * must be created in onCreate before any event arrives.
	 */
	private TabManager tabManager;
	private AddressBar addressBar;
	private MyTabClickListener tabClickListener;
	private AnSettings anSettings;
	private View mainMenuBtn;
	private DBHelper mDb;
	private int screenWidth;
	private int screenHeight;
	private PageControl pageControl;
	private TabBar tabBar;
	/**
	 * Link, phone, email or geo text taken from the last web view hit test; copy and open items
	 * use it, and the handler clears it afterwards.
	 */
	private String linkUrl;
	private MyWebLoadEvent webEvent;
	/**
	 * Set only on a fresh start in onCreate and dropped again in onPause, so it is non-null only
	 * between those two calls.
	 */
	private UpdateService update;
	private final int DLG_EXIT = 1;
	private final int DLG_UPDATE = 2;
	private final int DLG_SHORTCUT = 3;

	/**
	 * Two launcher content providers are tried in turn by shortcutExists: the launcher2 one first,
	 * then the older launcher one.
	 */
	static final String AUTHORITY1 = "com.android.launcher2.settings";
	static final String AUTHORITY2 = "com.android.launcher.settings";
	static final Uri CONTENT_URIF1 = Uri.parse("content://" + AUTHORITY1 + "/favorites");
	static final Uri CONTENT_URIF2 = Uri.parse("content://" + AUTHORITY2 + "/favorites");
	static final String TABLE_FAVORITES = "favorites";
	static final String PARAMETER_NOTIFY = "notify";

	/**
	 * Percent-encodes square brackets in a URL path and leaves every other character as it is.
	 * Integer.toHexString gives lowercase hex, so "/a[1]" becomes "/a%5b1%5d". The first loop
	 * exits early with the original string when no bracket is present, so most paths are returned
	 * without being copied.
	 */
	private static String encodePath(String path)
	{
		char chars[] = path.toCharArray();
		boolean needed = false;
		for(char c: chars)
		{
			if(c == '[' || c == ']')
			{
				needed = true;
				break;
			}
		}
		if(needed == false)
		{
			return path;
		}
		StringBuilder sb = new StringBuilder("");
		for(char c: chars)
		{
			if(c == '[' || c == ']')
			{
				sb.append('%');
				sb.append(Integer.toHexString(c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean isFullScreen = false;

	/**
	 * Queues a WebView download through the Downloads content provider, or shows an alert if
	 * external storage is not mounted. The file name is guessed from the URL, the
	 * Content-Disposition header and the MIME type.
	 */
	private void downloadFile(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
		String state = Environment.getExternalStorageState();
		if(false == state.equals(Environment.MEDIA_MOUNTED))
		{
			int title;
			String msg;
			// A shared state gets the "busy" message; every other non-mounted state gets the "no
			// card" message, which includes the file name.
			if(state.equals(Environment.MEDIA_SHARED))
			{
				msg = getString(R.string.download_sdcard_busy_dlg_msg);
				title = R.string.download_sdcard_busy_dlg_title;
			}
			else
			{
				msg = getString(R.string.download_no_sdcard_dlg_msg, filename);
				title = R.string.download_no_sdcard_dlg_title;
			}
			new AlertDialog.Builder(this).setTitle(title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
		else
		{
		    WebAddress w;
		    // A URL that WebAddress cannot parse ends the method silently, with no alert and no
		    // pending toast.
		    try
		    {
		        w = new WebAddress(url);
		        w.mPath = encodePath(w.mPath);
		    }
		    catch(Exception e)
		    {
		        return;
		    }
		    // The page's cookies and user agent are stored with the request so the download is
		    // made with the same session as the page.
		    String cookies = CookieManager.getInstance().getCookie(url);
		    ContentValues values = new ContentValues();
		    values.put("uri", w.toString());
		    values.put("cookiedata", cookies);
		    values.put("useragent", userAgent);
		    values.put("notificationpackage", this.getPackageName());
		    values.put("notificationclass", DownloadList.class.getCanonicalName());
		    values.put("visibility", DownloadService.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		    values.put("mimetype", mimetype);
		    values.put("hint", filename);
		    values.put("description", w.mHost);
		    // A length of zero or less is treated as unknown, and total_bytes is then left unset.
		    if(contentLength > 0)
		    {
		        values.put("total_bytes", contentLength);
		    }
		    // Without a MIME type the values go to FetchUrlMimeType instead of being inserted
		    // here. The pending toast is shown on both paths.
		    if(mimetype == null)
		    {
		        FetchUrlMimeType task = new FetchUrlMimeType(this);
		        task.execute(values);
		    }
		    else
		    {
		        getContentResolver().insert(Downloads.CONTENT_URI, values);
		    }
		    Toast.makeText(this, R.string.download_pending, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		String url = addressBar.getText().toString();
		startSearch(url, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		String action = intent.getAction();
		if(Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action))
		{
			Uri dataUri = intent.getData();
			String url = null;
			// A data URI comes from a search suggestion: its last path segment is the key for the
			// stored site whose address is loaded. Otherwise the typed query text is used as the
			// URL.
			if(dataUri != null)
			{
				String path = dataUri.getLastPathSegment();
				if(mDb == null)
				{
					mDb = DBHelper.getDb(this);
				}
				url = mDb.getWeb(path).address;
			}
			else
			{
				url = intent.getStringExtra(SearchManager.QUERY);
			}
			// When nothing is found, the screen size is read again and the home page for that size
			// is loaded.
			if(TextUtils.isEmpty(url))
			{
				screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				screenHeight = getWindowManager().getDefaultDisplay().getHeight();
				url = anSettings.getHomePage(screenWidth, screenHeight);
			}
			WebView current = tabManager.getCurrentWebView();
			if(url.startsWith("http") == true || url.startsWith("file") == true)
			{
				current.loadUrl(url);
			}
			else
			{
				url = "http://" + url;
				current.loadUrl(url);
			}
		}
		else if(Intent.ACTION_VIEW.equals(action) || "com.obmedor.browser.action.VIEW".equals(action))
		{
			String url = intent.getDataString();
			addTab(url, true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_CANCELED)
		{
			return;
		}
		switch(requestCode)
		{
		case 201:
			CharSequence url = data.getCharSequenceExtra("select_url");
			if(TextUtils.isEmpty(url) == false)
			{
				addTab(url, true);
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		switch(menuItem.getItemId())
		{
		case R.id.paste:
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clip != null)
			{
				CharSequence text = clip.getText();
				if(TextUtils.isEmpty(text) == false)
				{
					addressBar.setText(text);
				}
				else
				{
					Toast.makeText(this, R.string.clipboard_no_data, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.open_home_page:
			CharSequence url = anSettings.getHomePage(screenWidth, screenHeight);
			addTab(url, true);
			break;
		// Copies the hit-test link if there is one, and otherwise the text in the address bar.
		case R.id.copy_url:
			clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clip != null)
			{
				if(TextUtils.isEmpty(linkUrl) == false)
				{
					clip.setText(linkUrl);
				}
				else
				{
					url = addressBar.getText();
					clip.setText(url);
				}
				Toast.makeText(this, R.string.copy_to_clipboard_tip, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.open_bookmark:
			Intent intent = new Intent();
			intent.setClass(this, Bookmarks.class);
			startActivityForResult(intent, 201);
			break;
		case R.id.open_history:
			intent = new Intent();
			intent.setClass(this, Historys.class);
			startActivityForResult(intent, 201);
			break;
		case R.id.add_bookmark:
			addToBookmark(tabManager.getCurrentWebView().getUrl(), tabManager.getCurrentWebView().getTitle());
			break;
		case R.id.copy_link:
		case R.id.copy_phone:
		case R.id.copy_email:
		case R.id.copy_geo:
			clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(clip != null)
			{
				if(TextUtils.isEmpty(linkUrl) == false)
				{
					clip.setText(linkUrl);
					Toast.makeText(this, R.string.copy_to_clipboard_tip, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.open_link:
			WebView web = tabManager.getCurrentWebView();
			web.loadUrl(linkUrl);
			break;
		case R.id.open_in_background:
			this.addTab(linkUrl, false);
			break;
		case R.id.open_new_tab:
			this.addTab(linkUrl, true);
			break;
		// longTabView is the tab that was long-pressed, stored by MyTabClickListener.onLongClick
		// just before the tab bar menu opened.
		case R.id.close_tab:
			tabManager.closeTabView(tabManager.longTabView);
			break;
		case R.id.close_other_tab:
			tabManager.closeOtherTab(null);
			break;
		case R.id.close_all_tab:
			tabManager.closeAllTab();
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		linkUrl = null;
		return true;
	}

	/**
	 * Opens a chooser to share the page, sending the URL as the text and the title as the subject.
	 */
	public void sendData(String title, String url, Bitmap bitmap)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		String select = getString(R.string.select_send_to);
		Intent target = Intent.createChooser(intent, select);
		startActivity(target);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		if(v instanceof TutuWebView)
		{
			WebView web = tabManager.getCurrentWebView();
			HitTestResult result = web.getHitTestResult();
			linkUrl = null;
			if(result != null)
			{
				int type = result.getType();
				// Unknown targets and text fields get no menu. Any other hit inflates the web
				// menu, and groups that do not match the hit type are then hidden, so an email hit
				// shows only the email group.
				if(type == HitTestResult.UNKNOWN_TYPE || type == HitTestResult.EDIT_TEXT_TYPE)
				{
					return;
				}
				inflater.inflate(R.menu.webcontext, menu);
				linkUrl = result.getExtra();
				// The hit-test extra is URL-decoded before it is stored, so copied links show
				// decoded characters.
				linkUrl = Uri.decode(linkUrl);
				if(type != HitTestResult.EMAIL_TYPE)
				{
					menu.setGroupVisible(R.id.email_menu, false);
				}
				if(type != HitTestResult.GEO_TYPE)
				{
					menu.setGroupVisible(R.id.geo_menu, false);
				}
				if(type != HitTestResult.PHONE_TYPE)
				{
					menu.setGroupVisible(R.id.phone_menu, false);
				}
				if(type != HitTestResult.ANCHOR_TYPE
						&& type != HitTestResult.IMAGE_ANCHOR_TYPE
						&& type != HitTestResult.SRC_ANCHOR_TYPE
						&& type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
				{
					menu.setGroupVisible(R.id.anchor_menu, false);
				}
			}
		}
		else if(v instanceof AddressBar)
		{
			inflater.inflate(R.menu.address_bar, menu);
		}
		else if(v instanceof TabBar)
		{
			inflater.inflate(R.menu.tab_bar, menu);
		}
		else if(v.getId() == R.id.main_menu)
		{
			inflater.inflate(R.menu.main_menu, menu);
			WebView web = tabManager.getCurrentWebView();
			// Adding a bookmark is allowed only when the current page has finished loading, that
			// is, when progress is 100.
			if(web.getProgress() != 100)
			{
				MenuItem addBookmark = menu.findItem(R.id.add_bookmark);
				addBookmark.setEnabled(false);
			}
			else
			{
				MenuItem addBookmark = menu.findItem(R.id.add_bookmark);
				addBookmark.setEnabled(true);
			}
		}
	}

	/**
	 * Reads the stream line by line and joins the lines with "\n", adding one after the last line
	 * too, so "a\r\nb" becomes "a\nb\n". The reader is closed when the end is reached.
	 */
	public static String inputStreamToString(InputStream is) throws IOException
	{
		String line = "";
		StringBuilder total = new StringBuilder();
		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		while((line = rd.readLine()) != null)
		{
			total.append(line + "\n");
		}

		// Return full string
		rd.close();
		return total.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if(update != null)
		{
			dialog = update.onCreateDialog(id);
			if(dialog != null)
			{
				return dialog;
			}
		}
		switch(id)
		{
		case DLG_EXIT:
			dialog = new ExitDialog(this, new MyExitEvent());
			break;
		case DLG_UPDATE:
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.update_title)
						.setIcon(R.drawable.logo)
						.setMessage(R.string.update_msg)
						.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									// The store search URI is built from this app's package name,
									// and any failure to start it is ignored.
									Uri uri = Uri.parse("market://search?q=pname:" + getPackageName());
									Intent it = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.update_title));
									startActivity(it);
								}
								catch(Exception e)
								{
								}
							}
						}).setNegativeButton(R.string.cancel, null);
				dialog = builder.create();
			}
			catch(Exception e) {}
			break;
		case DLG_SHORTCUT:
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.setup_shot_title)
						.setIcon(R.drawable.logo)
						.setMessage(R.string.setup_shot_msg)
						.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Asks the launcher to add a home screen icon that starts this
								// activity.
								Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

								// 快捷方式的标题
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
								shortcutIntent.putExtra("duplicate", false); // 不允许重复创建

								// 快捷方式的意图
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.setComponent(new ComponentName(getPackageName(), ".ActiveBrowser"));
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

								// 快捷方式的图标
								Intent.ShortcutIconResource iconRes =
										Intent.ShortcutIconResource.fromContext(ActiveBrowser.this, R.drawable.logo);
								shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
								sendBroadcast(shortcutIntent);
							}
						}).setNegativeButton(R.string.cancel, null);
				dialog = builder.create();
			}
			catch(Exception e) {}
			break;
		}
		return dialog;
	}

	@Override
	protected void onPause()
	{
		// Releasing update here means the update check started in onCreate lasts only until the
		// first pause.
		super.onPause();
		if(update != null)
		{
			update.onPause();
			update = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDb = DBHelper.getDb(this);
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		PackageManager pm = getPackageManager();
		// 140 is kept as the version only if the package lookup fails; otherwise the installed
		// version code is used.
		int version = 140;
		try
		{
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			version = info.versionCode;
		}
		catch(NameNotFoundException e)
		{
		}
		SharedPreferences settings = this.getSharedPreferences("obmedor", MODE_PRIVATE);
		anSettings = AnSettings.getInstance(settings, version);
		tabClickListener = new MyTabClickListener();
		pageControl = (PageControl) findViewById(R.id.page_control);
		pageControl.setPageEvent(new MyPageEvent());
		tabBar = (TabBar) findViewById(R.id.tab_bar);
		tabBar.setClickable(false);
		addressBar = (AddressBar) findViewById(R.id.address_bar);
		addressBar.setOnAddressBarEventListener(new MyAddressEvent());
		mainMenuBtn = findViewById(R.id.main_menu);
		TutuWebView myWebView = (TutuWebView) findViewById(R.id.web_view);
		registerForContextMenu(myWebView);
		registerForContextMenu(addressBar);
		registerForContextMenu(tabBar);
		registerForContextMenu(mainMenuBtn);
		webEvent = new MyWebLoadEvent();
		myWebView.setWebEvent(webEvent);
		tabManager = TabManager.createInstance(this, tabBar, myWebView);
		tabManager.setWebEvent(webEvent);
		// After recreation the tabs come from the saved bundle. On a fresh start the view or
		// user-load intent's data URL is opened, and the home page is used when that URL is empty
		// or the action is anything else.
		if(savedInstanceState != null)
		{
			tabManager.restoreState(savedInstanceState, tabClickListener);
			addressBar.setText(tabManager.getCurrentWebView().getUrl());
		}
		else
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			CharSequence url = null;
			if("com.obmedor.browser.action.USER_LOAD".equals(action) || Intent.ACTION_VIEW.equals(action))
			{
				url = intent.getDataString();
				if(TextUtils.isEmpty(url))
				{
					url = anSettings.getHomePage(screenWidth, screenHeight);
				}
				addTab(url, true);
			}
			else
			{
				url = anSettings.getHomePage(screenWidth, screenHeight);

				addTab(url, true);
			}
		}
		View addTab = findViewById(R.id.btnAddTab);
		addTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = anSettings.getHomePage(screenWidth, screenHeight);
				addTab(url, true);
			}

		});
		// Runs only on a fresh first run, 8 seconds after creation. The first run is reported and
		// firstRun cleared only while a network is connected, so without one the whole step
		// repeats on the next launch. The shortcut offer is made either way if no matching icon
		// exists.
		if(anSettings.firstRun && savedInstanceState == null)
		{
			new Handler()
			{
				public void handleMessage(Message msg)
				{
					if(msg.what == 1987)
					{
						ConnectivityManager connect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo network = connect.getActiveNetworkInfo();
						if(network != null && network.isConnected() == true)
						{
							JNILIB.reportInstall(ActiveBrowser.this);
							anSettings.firstRun = false;
							anSettings.bChange = true;
							anSettings.save();
						}
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setComponent(new ComponentName(getPackageName(), ".ActiveBrowser"));
						if(isFinishing() == false
								&& shortcutExists(getString(R.string.app_name), intent) == false)
						{
							showDialog(DLG_SHORTCUT);
						}
					}
				}
			}.sendEmptyMessageDelayed(1987, 8000);
		}
		// The update check and the run report happen only on a fresh start, not when the activity
		// is recreated after a configuration change.
		if(savedInstanceState == null)
		{
			update = new UpdateService(this);
			update.checkUpdate("versionBw");
			JNILIB.reportRun(this);
		}
	}

	/**
	 * Looks for a launcher icon with this title and exactly this intent URI. It returns false when
	 * neither launcher provider answers, when no row matches, or when the query throws
	 * SQLException; the cursor is closed in every case.
	 */
	private boolean shortcutExists(String name, Intent intent)
	{
		ContentResolver cr = getContentResolver();
		String columns[] =
		{
				"title", "intent"
		};
		String selectionArgs[] =
		{
				name, intent.toUri(0)
		};
		Cursor cursor = cr.query(ActiveBrowser.CONTENT_URIF1, columns, "title=? and intent=?", selectionArgs, null);
		if(cursor == null)
		{
			cursor = cr.query(ActiveBrowser.CONTENT_URIF2, columns, "title=? and intent=?", selectionArgs, null);
		}
		if(cursor == null)
		{
			return false;
		}
		boolean exists = false;
		try
		{
			if(cursor.moveToFirst())
			{
				exists = true;
			}
		}
		catch(SQLException e)
		{}
		finally
		{
			if(cursor != null && cursor.isClosed() == false)
			{
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Opens a tab for the URL. With isForce true it is created in the foreground and selected;
	 * with false it is created in the background and the current tab stays selected. A null tab
	 * from TabManager is returned as null.
	 */
	private TabView addTab(CharSequence url, boolean isForce)
	{
		TabView tab = tabManager.newTabView(url, !isForce);
		if(tab != null)
		{
			tab.setTabListener(tabClickListener);
			if(isForce)
			{
				tabManager.selectTabView(tab);
			}
		}
		return tab;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves tab state into the bundle that onCreate later passes to restoreState.
		tabManager.saveState(outState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mDb != null)
		{
			mDb.cleanup();
			mDb = null;
		}
	}

	private MenuItem menuBack;
	private MenuItem menuForward;
	private MenuItem menuRefresh;
	private MenuItem menuSettings;
	private MenuItem menuExit;
	private MenuItem menuScreen;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menuBack = menu.add(R.string.back);
		menuForward = menu.add(R.string.forward);
		menuScreen = menu.add(R.string.full_screen);
		menuSettings = menu.add(R.string.set_title);
		menuRefresh = menu.add(R.string.refresh);
		menuExit = menu.add(R.string.exit_app);
		menuForward.setIcon(R.drawable.ic_menu_forward);
		menuBack.setIcon(R.drawable.ic_menu_back);
		menuSettings.setIcon(R.drawable.set);
		menuScreen.setIcon(R.drawable.ic_menu_full_screen);
		menuRefresh.setIcon(R.drawable.ic_menu_refresh);
		menuExit.setIcon(R.drawable.ic_menu_exit);
		menuBack.setOnMenuItemClickListener(this);
		menuForward.setOnMenuItemClickListener(this);
		menuSettings.setOnMenuItemClickListener(this);
		menuRefresh.setOnMenuItemClickListener(this);
		menuExit.setOnMenuItemClickListener(this);
		menuScreen.setOnMenuItemClickListener(this);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first moves back in the tab's history; with no history it closes the current tab.
		// When closeTabView reports that nothing closed, the activity finishes. Other keys return
		// false.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			WebView w = tabManager.getCurrentWebView();
			if(w.canGoBack() == true)
			{
				w.goBack();
			}
			else
			{
				boolean isClose = tabManager.closeTabView(null);
				if(isClose == false)
				{
					finish();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Any failure while showing the exit dialog is ignored.
	 */
	private void exit()
	{
		try
		{
			showDialog(DLG_EXIT);
		}
		catch(Exception err)
		{
		}
	}

	/**
	 * Called before each menu display, so the back and forward items follow the current tab's
	 * history and the screen icon follows isFullScreen.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		WebView w = tabManager.getCurrentWebView();
		if(w.canGoBack() == true)
		{
			menuBack.setEnabled(true);
		}
		else
		{
			menuBack.setEnabled(false);
		}
		if(w.canGoForward() == true)
		{
			menuForward.setEnabled(true);
		}
		else
		{
			menuForward.setEnabled(false);
		}
		if(isFullScreen == false)
		{
			menuScreen.setIcon(R.drawable.ic_menu_full_screen);
		}
		else
		{
			menuScreen.setIcon(R.drawable.ic_menu_full_screen_restore);
		}
		return true;
	}

	/**
	 * The options menu items have no IDs, so the stored MenuItem fields are used to tell them
	 * apart.
	 */
	public boolean onMenuItemClick(MenuItem item)
	{
		if(item.equals(menuExit))
		{
			exit();
		}
		else
		{
			WebView w = tabManager.getCurrentWebView();
			if(item.equals(menuForward))
			{
				w.goForward();
			}
			else if(item.equals(menuBack))
			{
				w.goBack();
			}
			else if(item.equals(menuSettings))
			{
				Intent intent = new Intent();
				intent.setClass(this, AnSettingsList.class);
				startActivityForResult(intent, 202);
			}
			else if(item.equals(menuRefresh))
			{
				w.reload();
			}
			else if(item.equals(menuScreen))
			{
				// Full screen hides the tab bar and address bar, and the flag is flipped only
				// after the views have changed.
				if(isFullScreen == true)
				{
					tabBar.setVisibility(View.VISIBLE);
					addressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					tabBar.setVisibility(View.GONE);
					addressBar.setVisibility(View.GONE);
				}
				isFullScreen = !isFullScreen;
			}
		}
		return true;
	}

	private void savePage(CharSequence title, CharSequence url)
	{
		// Only the title reaches the save dialog.
		SaveDialog dlg = new SaveDialog(this);
		dlg.setTitle(title);
		dlg.show();
	}

	void addToHistory(CharSequence url, CharSequence title)
	{
		// Each call uses its own HistoryManager and releases its database when done.
		HistoryManager his = new HistoryManager(ActiveBrowser.this);
		his.insertHistory(url, title);
		his.db.cleanup();
	}

	void addToBookmark(CharSequence url, CharSequence title)
	{
		BookmarkManager book = new BookmarkManager(this);
		// A return of -1 from insertBookmark counts as failure, and any other value as success.
		if(book.insertBookmark(url, title) == -1)
		{
			Toast.makeText(this, getString(R.string.add_bookmark_fail), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.add_bookmark_success), Toast.LENGTH_SHORT).show();
		}
		book.db.cleanup();
	}

	/**
	 * Maps PageControl back and forward gestures to the current tab's history.
	 */
	class MyPageEvent implements PageControl.OnPageListener
	{
		@Override
		public void onPageBack()
		{
			WebView w = tabManager.getCurrentWebView();
			w.goBack();
		}

		@Override
		public void onPageForward()
		{
			WebView w = tabManager.getCurrentWebView();
			w.goForward();
		}

	}

	class MyAddressEvent implements AddressBar.OnAddressBarEventListener
	{

		/**
		 * Tapping the address hides the page control and opens the search UI with the current URL.
		 */
		@Override
		public void onAddressClick()
		{
			pageControl.hidePage();
			onSearchRequested();
		}

		@Override
		public void onLeftButtonClick(View btn)
		{
			mainMenuBtn.showContextMenu();
		}

		@Override
		public void onRightButtonClick(View btn)
		{
			WebView w = tabManager.getCurrentWebView();
			// The right button works as go/refresh while the page is fully loaded (progress 100)
			// and as stop while loading, switching the button drawable to match.
			if(w.getProgress() == 100)
			{
				addressBar.setStopOrRefreshDrawable(true);
				String url = addressBar.getText().toString();
				if(url.startsWith("http") == true || url.startsWith("file") == true)
				{
					w.loadUrl(url);
				}
				else
				{
					url = "http://" + url;
					w.loadUrl(url);
				}
			}
			else
			{
				addressBar.setStopOrRefreshDrawable(false);
				w.stopLoading();
			}
		}

		@Override
		public void onLongClick(View button)
		{
			addressBar.showContextMenu();
		}

	}

	private class MyTabClickListener implements TabView.TabClickListener
	{

		@Override
		public void onCloseClick(TabView tabView)
		{
			if(webEvent != null)
			{
				webEvent.onControlPage(false);
			}
			tabManager.closeTabView(tabView);
		}

		@Override
		public void onNormalClick(TabView tabView)
		{
			if(webEvent != null)
			{
				webEvent.onControlPage(false);
			}
			tabManager.selectTabView(tabView);
			// Each TabView's tag is its WebView; the address bar is filled from that view so it
			// shows the selected tab's URL and progress.
			WebView cw = (WebView) tabView.getTag();
			addressBar.setText(cw.getUrl());
			addressBar.setProgress(cw.getProgress());
		}

		@Override
		public void onLongClick(TabView tabView)
		{
			tabManager.longTabView = tabView;
			tabBar.showContextMenu();
		}

	}

	class MyWebLoadEvent implements TutuWebView.WebLoadEvent
	{

		/**
		 * Only this class shows or hides the page control, and always for the current tab's web
		 * view.
		 */
		@Override
		public void onControlPage(boolean isShow)
		{
			WebView s = tabManager.getCurrentWebView();
			if(isShow == true)
			{
				pageControl.showPage(s);
			}
			else
			{
				pageControl.hidePage();
			}
		}

		@Override
		public void onPageStart(WebView webview, String url)
		{
			pageControl.hidePage();
			// Events from background tabs must not change the address bar, so only the current web
			// view updates it.
			if(webview.equals(tabManager.getCurrentWebView()) == true)
			{
				addressBar.setProgress(0);
				addressBar.setText(url);
			}
		}

		@Override
		public void onPageEnd(WebView webview, boolean isError)
		{
			if(webview.equals(tabManager.getCurrentWebView()) == true)
			{
				addressBar.setProgress(100);
			}
			// History is written only for pages that loaded without error, and only when automatic
			// history saving is on.
			if(anSettings.autoSaveHis == true && isError == false)
			{
				addToHistory(webview.getUrl(), webview.getTitle());
			}
		}

		@Override
		public void onProgressChanged(WebView webview, int newProgress)
		{
			if(webview.equals(tabManager.getCurrentWebView()) == true)
			{
				addressBar.setProgress(newProgress);
			}
		}

		@Override
		public void onReceivedTitle(WebView webview, String title)
		{
			// The reverse link: a WebView's tag is its TabView, which shows the page title.
			TabView tabView = (TabView) webview.getTag();
			tabView.setTitle(title);
		}

		@Override
		public void onDownloadStart(String url,
				String userAgent,
				String contentDisposition,
				String mimetype,
				long contentLength)
		{
			downloadFile(url, userAgent, contentDisposition, mimetype, contentLength);
		}

		@Override
		public WebView onNewPage(CharSequence url, boolean isForce)
		{
			TabView tabView = addTab(url, isForce);
			return (WebView) tabView.getTag();
		}

	}

	class MyExitEvent implements ExitDialog.OnExitEvent
	{
		@Override
		public void onCancel()
		{
		}

		@Override
		public void onMinimize()
		{
			ActiveBrowser.this.moveTaskToBack(true);
		}

		@Override
		public void onOk(boolean isClearCache, boolean isClearHis, boolean isExit)
		{
			// A second confirm after the activity has begun finishing is ignored.
			if(isFinishing() == true)
			{
				return;
			}
			if(isClearCache == true)
			{
				tabManager.clearCache(true);
			}
			if(isClearHis == true)
			{
				tabManager.clearHistory();
				HistoryManager his = new HistoryManager(ActiveBrowser.this);
				his.deleteAll();
				his.db.cleanup();
			}
			// The cache and history choices are saved to settings as the new automatic-clear
			// defaults.
			anSettings.autoClearCache = isClearCache;
			anSettings.autoClearHis = isClearHis;
			anSettings.save();
			// Stop the download service first, then finish shortly after
			Handler h = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Message 10 stops DownloadService and schedules message 11 200 ms later, so
					// the service stop is requested before finish is called.
					if(msg.what == 10)
					{
						Intent service = new Intent(ActiveBrowser.this, DownloadService.class);
						stopService(service);
						sendEmptyMessageDelayed(11, 200);
					}
					else if(msg.what == 11)
					{
						finish();
					}
				}

			};
			h.sendEmptyMessage(10);
		}
	}
}
