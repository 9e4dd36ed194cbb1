/*
 * Loads a native library and passes event reports to its native doData method on a background
 * thread. Each public report method calls logData with a type code: 0 for install, 1 for run and 2
 * for the timed report. logData first fills the static OEMID and SOFTID from the first setting
 * element of the default_settings XML resource. It then starts a thread that checks the active
 * network, reads the app's version code and hands everything to the native call. The two ids are
 * shared static state, and the XML is read again only while either one is still empty.
 */
package com.obmedor.Utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import com.obmedor.anbrowser.R;

public class JNILIB {
	static{  
	   // Runs once when the class is first used, before any of the native methods below can be
	   // called.
	   System.loadLibrary("ObmedorUtility");  
	 } 
	
	private static String OEMID = null;
	private static String SOFTID = null;
	private static native int doData(Object context, String oemid, String softid, int versionCode, int sdkver, int type);
	public static native String encString(String original);
	public static native String decString(String encrypted);
	private static void readXML( Context context){
		// The parse is skipped once both ids hold non-empty values from an earlier call.
		if(!TextUtils.isEmpty(OEMID) && !TextUtils.isEmpty(SOFTID))
			return;
		XmlResourceParser xr = context.getResources().getXml(R.xml.default_settings);
		try{
			// Walks parser events until END_DOCUMENT and stops at the first setting tag; an
			// attribute missing from that tag comes back null, which logData treats as empty.
			while(xr != null && xr.getEventType() != XmlPullParser.END_DOCUMENT){
				if(xr.getEventType() == XmlPullParser.START_TAG){
					if(xr.getName().equals("setting")){
						OEMID = xr.getAttributeValue(null, "oemid");
						SOFTID = xr.getAttributeValue(null, "softid");
						break;
					}
				}
				xr.next();
			}
		}catch(Exception e){
			// A parse failure clears both ids, so logData starts no thread.
			OEMID = null;
			SOFTID = null;
		}
		if(xr != null) {
			xr.close();
		}
	}
	
	private static void logData( final Context context, final int type){
		readXML(context);
		if(TextUtils.isEmpty(OEMID) || TextUtils.isEmpty(SOFTID))
			return;
		Thread thread = new Thread(){
			public void run(){
				try {
					ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			    	NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			    	// A missing or disconnected network ends the thread before the native call; an
			    	// exception thrown by the check itself is swallowed, and the report still goes
			    	// ahead.
			    	if ( networkinfo == null) {
			    		return;
			    	}else{
			    		if(!networkinfo.isConnected()){
			    			return;
			    		}
			    	}
				}
				catch(Exception e) {
		    		
		    	}

				/*app version code*/
				int versionCode = 0;
		        // versionCode stays 0 if the package lookup fails.
		        try {
		            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		        } catch (Exception e) {
		        }
				try{
					doData(context, OEMID, SOFTID, versionCode, android.os.Build.VERSION.SDK_INT, type);
				}catch(Exception e){
					
				}
			}
		};
		thread.start();
	}
	
	public static void reportInstall( final Context context){
		logData(context, 0);
	}
	
	public static void reportRun( final Context context ){
		logData(context, 1);
	}
	
	public static void reportOnTime( final Context context ){
		logData(context, 2);
	}
	
}
