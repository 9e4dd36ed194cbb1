/*
 * Preference screen for the browser settings, built from the settings resource on the first
 * resume. It shows the current home page as the summary of the home_page entry and writes save_his
 * changes straight to the default shared preferences. On pause it asks the shared AnSettings
 * instance to copy the home page and save-history values from those preferences.
 */
package com.obmedor.anbrowser;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

public class AnSettingsList extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	
	/**
	 * Fetched when the activity object is constructed; passing null keeps whatever instance
	 * already exists.
	 */
	private AnSettings anSettings = AnSettings.getInstance(null, 0);
	
	public AnSettingsList(){
		super();
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are added on the first resume only; later resumes keep the same screen.
		if(getPreferenceScreen() == null){
			addPreferencesFromResource(R.layout.settings);
		}
		ListView lv = getListView();
		lv.setBackgroundColor( Color.argb(255, 18, 17, 32));
		lv.setCacheColorHint( Color.TRANSPARENT );
		Preference homePage = findPreference("home_page");
		// The window size is passed along so that getHomePage records it before choosing a default
		// page.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		homePage.setSummary(anSettings.getHomePage(width, height));
		findPreference("save_his").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean bRet = false;
		// Returns true only for save_his, so the preference framework keeps a changed value only
		// for that key.
		if( preference.getKey().equals("save_his") ){
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("save_his", (Boolean)newValue);
			editor.commit();
			bRet = true;
		}
		return bRet;
	}

	@Override
	protected void onPause() {
		anSettings.readBySharedPreferences( PreferenceManager.getDefaultSharedPreferences(this) );
		super.onPause();
	}
	
	
}
