/*
 * Fetches a property list of server settings once per process from the app's server, stores each
 * top-level entry as a string in the info shared preferences and posts systemServerInfoUpdated.
 * The shared instance starts a download as soon as it is created, and performTimedActions tries
 * again until a download has been parsed and stored. Stored entries also supply the offset used to
 * compute server time.
 */
package com.valvodex.generic;

import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.util.Date;
import java.util.Map;

public class GenServerInfoManager {

	private static final String CONNECTION_ID = "server info";
	private final static String configName = "info";
	private static final String TIME_OFFSET = "Time offset";
	
	private static GenServerInfoManager sharedManager = null;
	
	/**
	 * Non-null only while a download is in flight; downloadInfo uses it to avoid starting a second
	 * one.
	 */
	private GenURLConnection infoConnection = null;
	private boolean isLoaded = false;
	
	private GenServerInfoManager() {
	}
	
	public static GenServerInfoManager getSharedManager() {
		if (sharedManager == null) {
			sharedManager = new GenServerInfoManager();
			sharedManager.init();
		}
		return sharedManager;
	}
	
	private void init() {
		isLoaded = false;
		performTimedActions();
	}
	
	public void performTimedActions() {
		Log.i("Server Info Manager: performTimedActions");
		if (!isLoaded) {
			downloadInfo();
		}
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}
	
	public void downloadInfo() {
		if (infoConnection != null) {
			return;
		}
		final String uri = GenAppUtils.getFullServerURL("serverinfo.aspx");
		Log.i("Server Info Manager: download info from URL: %s", uri);
		this.infoConnection = new GenURLConnection(CONNECTION_ID,
				new GenURLConnection.OnDownloadCompleteListener() {
					
					@Override
					public void onDownloadComplete(String connectionId, boolean success,
							byte[] data) {
						if (!success) {
							Log.w("Server Info Manager: download error (URL:%s)", uri);
							// Clearing the connection on failure lets the next performTimedActions
							// call retry.
							infoConnection = null;
							return;
						}
						Log.i("Server Info Manager: download success");
						
						buildInfoDictionary(data);
						
						infoConnection = null;
					}
				});
		infoConnection.execute(uri);
	}
	
	protected void buildInfoDictionary(byte[] data) {
		// Any parse or cast error is swallowed, leaving isLoaded false so a later
		// performTimedActions downloads again.
		try {
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(data);
			SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, 0);
			SharedPreferences.Editor editor = settings.edit();
			for (Map.Entry<String, NSObject> entry : rootDict.entrySet()) {
				Log.d("Server Info Manager data ->");
				Log.d("   %s: %s", entry.getKey(), entry.getValue().toString());
				editor.putString(entry.getKey(), entry.getValue().toString());
			}
			// commit writes synchronously, so observers of the notification below can already read
			// the new values.
			editor.commit();

			GenNotificationCenter.getSharedCenter()
				.postNotification("systemServerInfoUpdated", this, null);
			this.isLoaded = true;
		} catch (Exception e) {
		}
	}
	
	public long getTimeOffset() {
		SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, 0);
		// The offset is stored as a string; it defaults to 0 before any server info has arrived.
		return Long.parseLong(settings.getString(TIME_OFFSET, "0"));
	}
	
	public Date getServerDate() {
		// Adds the offset in milliseconds to the local clock; an offset of 5000 puts server time 5
		// seconds ahead.
		return new Date((new Date()).getTime() + getTimeOffset());
	}
}
