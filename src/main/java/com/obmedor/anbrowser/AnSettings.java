/*
 * Holds the browser's option flags and home page in one shared static instance, loaded from and
 * saved to SharedPreferences. An older path reads and writes the same flags as a five-element
 * boolean array through DBHelper. getInstance builds a fresh instance when none exists or when a
 * different preferences object is passed, then fills it from those preferences. save writes the
 * fields back only after bChange has been set. getDefaultHomePage picks a start page from the
 * default locale and the screen size last passed to getHomePage.
 */
package com.obmedor.anbrowser;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class AnSettings {
	private static AnSettings self = null;
	private SharedPreferences sharePref;
	private int versionCode;
	private DBHelper dbHelper;
	/**
	 * Display density of the system resources, read once at class load and used by dipToPixel.
	 */
	public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
	/**
	 * Callers set this after changing a field; save and saveOld write nothing while it is false.
	 */
	public boolean bChange = false;
	public boolean exitTipDlg = true;
	public boolean autoSaveHis = true;
	public boolean autoClearHis = false;
	public boolean autoClearCache = false;
	public boolean firstRun = true;
	private String homepage = null;	 // 默认主页
	/**
	 * These sizes are static so the static getDefaultHomePage can see the last size passed to
	 * getHomePage; they stay 0 until then, which selects the small-screen pages.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0; 
	
	private AnSettings(int verCode){
		versionCode = verCode;
	}
	
	public static AnSettings getInstance(SharedPreferences share, final int verCode ){
		// A null share reuses the existing instance; only a non-null share that differs from the
		// stored one rebuilds it.
		if( self == null || (share != null && !share.equals(self.sharePref)) ){
			self = new AnSettings(verCode);
			if(self != null){
				self.sharePref = share;
				self.readBySharedPreferences(null);
			}
		}
		return self;
	}
	
	public static AnSettings getInstanceOld( DBHelper helper, final int verCode ){
		// The existing instance is returned when no helper is given or the same helper is passed.
		// Otherwise a new instance passes its default flags to helper.getOption and copies the
		// array back through writeOption.
		if( self != null && (helper == null || helper.equals( self.dbHelper ) ) ){
			return self;
		}
		self = new AnSettings(verCode);
		boolean[] sets = self.getSets();
		helper.getOption(sets);
		try {
			self.writeOption( sets );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		self.dbHelper = helper;
		return self;
	}
	
	/**
	 * The array order must match getSets: exit tip, save history, clear cache, clear history,
	 * first run. Any length other than 5 throws.
	 */
	private void writeOption( boolean[] sets ) throws Exception{
		if( sets.length != 5 )
			throw new Exception("setting length error!");
		int temp = 0;
		exitTipDlg = sets[temp++];
		autoSaveHis = sets[temp++];
		autoClearCache = sets[temp++];
		autoClearHis = sets[temp++];
		firstRun =sets[temp++];
	}
	private boolean[] getSets(){
		boolean[] sets = { exitTipDlg, autoSaveHis, autoClearCache,autoClearHis, firstRun  };
		return sets;
	}
	
	public static int dipToPixel( int dip ){
		// Rounds to the nearest pixel; for example, 10 dip at density 1.5 gives 15.0 + 0.5 = 15.5,
		// which truncates to 15.
		return (int) (dip*DENSITY + 0.5f);
	}

	public String getHomePage( final int width, final int height ){
		// Only positive sizes overwrite the stored ones, so passing 0 keeps the last known size.
		if(width > 0)
			screenWidth = width;
		if(height > 0)
			screenHeight = height;
		return TextUtils.isEmpty(homepage) ? getDefaultHomePage() : homepage;
	}
	
	public static String getDefaultHomePage(){
		Locale local = Locale.getDefault();
		String lang = local.getLanguage();
		String country = local.getCountry();
		String homePage = null;
		// Both sides must be under 1000 for the small pages; for example, 720x1280 fails the
		// height test and takes the 1000 variants. Within each size group, zh with CN, TW or HK
		// returns a region page, and every other locale gets the fallback page.
		if(screenWidth < 1000 && screenHeight < 1000){
			if(lang.compareToIgnoreCase("zh") == 0 ){	//中文环境
				if(country.compareToIgnoreCase("CN") == 0){	//中国
					return "http://www.start-cn.example/ab/";
				}
				else if(country.compareToIgnoreCase("TW") == 0){ //台湾
					return "http://www.start-tw.example/ab/index.html";
				}
				else if(country.compareToIgnoreCase("HK") == 0){ //香港
					return "http://www.start-hk.example/ab/index.html";
				}
			}
			homePage = "http://www.start-cn.example/ab/index-en.html";	//其他国家
		}else{
			if(lang.compareToIgnoreCase("zh") == 0 ){	//中文环境
				if(country.compareToIgnoreCase("CN") == 0){	//中国
					return "http://www.start-cn.example/ab/index1000.html";
				}
				else if(country.compareToIgnoreCase("TW") == 0){ //台湾
					return "http://www.start-tw.example/ab/index1000.html";
				}
				else if(country.compareToIgnoreCase("HK") == 0){ //香港
					return "http://www.start-hk.example/ab/index1000.html";
				}
			}
			homePage = "http://www.start-cn.example/ab/index-en1000.html";	//其他国家
		}
		return homePage;
	}
	
	public void saveOld(){
		if(bChange){
			boolean[] sets = getSets();
			dbHelper.saveOption(sets);
			bChange = false;
		}
	}
	
	public void save() {
		if(bChange) {
			SharedPreferences.Editor editor = sharePref.edit();
			editor.putBoolean("save_his", autoSaveHis);
			editor.putBoolean("clear_cache", autoClearCache);
			editor.putBoolean("clear_his", autoClearHis);
			// The first-run flag is stored per version code, so a new version code reads its
			// default of true again.
			editor.putBoolean("first_run" + versionCode, firstRun);
			editor.putBoolean("exit_tip", exitTipDlg);
			// An empty or null homepage is stored as an empty string, which getHomePage treats as
			// having no custom page.
			if(TextUtils.isEmpty(homepage)){
				editor.putString("home_page", "");
			}
			else{
				editor.putString("home_page", homepage);
			}
			editor.commit();
			bChange = false;
		}
	}

	public void readBySharedPreferences(SharedPreferences share){
		// With null, every field is reloaded from the stored preferences. Otherwise only the home
		// page and save-history values are copied from the given preferences into the stored ones,
		// which are then committed.
		if(share == null){
			homepage = sharePref.getString("home_page", "");
			autoSaveHis = sharePref.getBoolean("save_his", true);
			autoClearCache = sharePref.getBoolean("clear_cache", false);
			autoClearHis = sharePref.getBoolean("clear_his", false);
			firstRun = sharePref.getBoolean("first_run" + versionCode, true);
			exitTipDlg = sharePref.getBoolean("exit_tip", true);
		}
		else{
			homepage = share.getString("home_page", "");
			autoSaveHis = share.getBoolean("save_his", true);
			
			SharedPreferences.Editor editor = sharePref.edit();
			editor.putBoolean("save_his", autoSaveHis);
			editor.putString("home_page", homepage);
			editor.commit();
		}
	}
}
