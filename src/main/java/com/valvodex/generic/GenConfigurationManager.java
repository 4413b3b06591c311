/*
 * Keeps a remote application configuration and a set of downloaded news resources in the private
 * "config" preferences, and refreshes both on timers. performTimedActions runs once when the
 * shared instance is created. It starts downloadConfiguration when NEXT_DOWNLOAD has passed, and
 * onDownloadComplete then parses the property list into preferences, schedules the next check and,
 * on success, asks the purchase manager to download its catalog. A changed news URL zeroes
 * NEWS_CACHE_DATE, so a reloadMobileNewsData call becomes due on a later timed pass; it fetches an
 * XML index, downloads each listed resource into a temporary directory and swaps that directory in
 * once all have arrived. enforceVerion compares the app version with stored values and shows a
 * blocking update dialog or a dismissible message.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GenConfigurationManager implements GenURLConnection.OnDownloadCompleteListener {
	private static final String NEXT_DOWNLOAD = "Next download time";
	private static final String CATALOG_URL = "Catalog URL";
	private static final String UPDATE_URL = "Update URL";
	private static final String MESSAGE_URL = "Message URL";
	private static final String MESSAGE_TITLE = "Message title";
	private static final String MESSAGE_BODY = "Message body";
	private static final String NEWS_URL = "Mobile News Resources URL";
	private static final String MESSAGE_VERSION = "Message version";
	private static final String DISMISSED_MESSAGE_VERSION = "Dismissed message version";
	private static final String UPDATE_VERSION = "Update version";
	private static final String configName = "config";
	private static final String NEWS_LOCAL_URL = "Mobile News local URL";
	private static final String NEWS_CACHE_DATE = "Mobile News cache date";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day until the next configuration check after a
	 * download that parsed.
	 */
	private static final int SUCCESS_RECHECK_TIME = 1000 * 60 * 60 * 24;
	/**
	 * 3,600,000 ms, one hour until the next check after a failed download or a parse failure.
	 */
	private static final int FAILURE_RECHECK_TIME = 1000 * 60 * 60;
	/**
	 * 300,000 ms written as the next check time just before a download starts, so timed passes
	 * within five minutes do not start a second download; onDownloadComplete overwrites it.
	 */
	private static final int WAIT_RECHECK_TIME = 1000 * 60 * 5;
	// reload mobile news every day
	private static final int MOBILE_NEWS_REFRESH_TIMEOUT = 86400000;
	// timeout in 2.5 minutes
	private static final int MOBILE_NEWS_LOCK_TIMEOUT = 150000;

	/**
	 * Attribute names read from each <resource> element of the news index XML.
	 */
	private static final String MOBILE_NEWS_RES_SERVER_URL = "serverUrl";
	private static final String MOBILE_NEWS_RES_LOCAL_URL = "localUrl";
	private static final String MOBILE_NEWS_RES_LOAD = "load";

	/**
	 * Resources are written under the temporary directory and renamed to the final one only after
	 * every resource of a reload has been saved.
	 */
	private static final String MOBILE_NEWS_LOCAL = "mobilenews";
	private static final String MOBILE_NEWS_LOCAL_TMP = "mobilenews-tmp";

	private static GenConfigurationManager sharedManager = null;
	/**
	 * Handles the news index download; its fields are shared by the per-resource callbacks it
	 * creates, which is how they detect the last completion and any earlier failure.
	 */
	private GenURLConnection.OnDownloadCompleteListener downloadMobileNewsCompleted = new GenURLConnection.OnDownloadCompleteListener() {

		// Set by any resource callback that fails; later callbacks then skip writing and the final
		// rename never happens.
		boolean error = false;
		// Count is advanced per saved resource, total per <resource> element parsed; the directory
		// swap runs when they become equal.
		int count = 0;
		int total = 0;
		// Relative path "mobilenews/<localPath>" of the resource whose load attribute parses as
		// true, stored as NEWS_LOCAL_URL.
		String rootLocalPath = null;

		public boolean isError() {
			return error;
		}

		public void setError(boolean error) {
			this.error = error;
		}

		public int getTotal() {
			return total;
		}

		public int getCount() {
			return count;
		}

		public void advanceCount() {
			++count;
		}

		public String getRootLocalPath() {
			return rootLocalPath;
		}

		public void setRootLocalPath(String rootLocalPath) {
			this.rootLocalPath = rootLocalPath;
		}

		@Override
		public void onDownloadComplete(String baseUrl, boolean succeded, byte[] data) {
			if (!succeded) {
				Log.e("GenConfigurationManager: Mobile news data download error");
			} else {
				Log.d("CPConfigurationManager: Mobile news data download success");
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(new ByteArrayInputStream(data), Xml.Encoding.UTF_8.name());
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Each resource element starts its own asynchronous download; parsing
						// continues without waiting for it.
						if (eventType == XmlPullParser.START_TAG && parser.getName().equals("resource")) {
							total++;
							String serverUrl = parser.getAttributeValue(null, MOBILE_NEWS_RES_SERVER_URL);
							final String localPath = parser.getAttributeValue(null, MOBILE_NEWS_RES_LOCAL_URL);
							final String load = parser.getAttributeValue(null, MOBILE_NEWS_RES_LOAD);
							Uri uri = Uri.parse(serverUrl);
							// A relative serverUrl keeps the scheme and authority of the index URL
							// but takes its own path and query.
							if (uri.isRelative()) {
								Uri.Builder b = Uri.parse(baseUrl).buildUpon();
								b.path(uri.getPath());
								b.query(uri.getQuery());
								uri = b.build();
							}
							// The built URI is percent-decoded before use, so escaped characters
							// reach GenURLConnection in plain form.
							final String connectionUrl = URLDecoder.decode(uri.toString(), "UTF-8");
							GenURLConnection urlConn = new GenURLConnection("", new GenURLConnection.OnDownloadCompleteListener() {

								@Override
								public void onDownloadComplete(String url, boolean ok, byte[] data) {
									if (!ok) {
										Log.e("GenConfigurationManager: Mobile news resource download error for URL:%s)",
												connectionUrl);
										setError(true);
									} else {
										if (!isError()) {
											// Builds a file URI for <data
											// root>/mobilenews-tmp/<localPath>; getPath() yields
											// the plain file-system path.
											Uri.Builder b = new Uri.Builder();
											b.scheme("file");
											b.appendPath(GenAppUtils.getDataDirRoot()).appendPath(
													MOBILE_NEWS_LOCAL_TMP);
											File baseDir = new File(b.build().getPath());
											b.appendPath(localPath);
											File fd = new File(b.build().getPath());
											try {
												// Canonical paths are compared, so a localPath such
												// as "../x" that resolves outside the temporary
												// directory raises the exception and marks the
												// reload as failed.
												if (!isInsideDirectory(baseDir, fd)) {
													throw new IOException("Invalid resource path: " + localPath);
												}
												// Parent directories are created first, since
												// localPath may contain subdirectories.
												GenAppUtils.makeDataDir(fd.getParentFile().getAbsolutePath());
												if (!fd.exists()) {
													fd.createNewFile();
												}
												FileOutputStream fos = new FileOutputStream(fd);
												fos.write(data);
												fos.close();
											} catch (Exception e) {
												Log.e("GenConfigurationManager: Mobile news failed to write file: %s",
														fd.toString());
												setError(true);
												return;
											}
											if (Boolean.parseBoolean(load)) {
												String l = new File(MOBILE_NEWS_LOCAL, localPath).getPath();
												setRootLocalPath(l);
											}
											advanceCount();
											// Reached by the callback that completes the last
											// resource; it replaces the live directory and
											// publishes the new entry path.
											if (getCount() == getTotal()) {
												GenAppUtils.renameDataDir(MOBILE_NEWS_LOCAL_TMP, MOBILE_NEWS_LOCAL,
														true);
												SharedPreferences prefs = GenericApplication.getAppContext()
														.getSharedPreferences(configName, Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = prefs.edit();
												editor.putString(NEWS_LOCAL_URL, getRootLocalPath());
												// The cache date is only moved to now when it is
												// already positive, so a value of 0 written after a
												// URL change is left as is here.
												if (prefs.getLong(NEWS_CACHE_DATE, 0) > 0) {
													// mark mobile news as
													// freshly loaded
													editor.putLong(NEWS_CACHE_DATE, new Date().getTime());
												}
												// apply resources changes
												editor.commit();
												// notify that we have new
												// settings...
												GenNotificationCenter
														.getSharedCenter()
														.postNotification(
																"systemConfigUpdated",
																this, null);
											}
										}
									}
								}
							});
							urlConn.setUseCaches(false);
							urlConn.execute(connectionUrl);
						}
						eventType = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Creates the single instance on first use and runs one timed pass at that moment; later calls
	 * return the same instance without further timed work.
	 */
	public static GenConfigurationManager getSharedManager() {
		if (sharedManager == null) {
			sharedManager = new GenConfigurationManager();
			sharedManager.performTimedActions();
		}

		return sharedManager;
	}

	private GenConfigurationManager() {

	}

	/**
	 * Appending the separator keeps a sibling such as "mobilenews-tmp2/a" from matching the prefix
	 * "mobilenews-tmp"; canonical paths resolve "..", and an IOException from them propagates.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Each call checks two independent schedules stored in preferences: the configuration download
	 * and the news reload.
	 */
	public void performTimedActions() {
		Log.d("Configuration Manager: performTimedActions");
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		{
			// refresh application config
			long time = prefs.getLong(NEXT_DOWNLOAD, 0);
			long currentTime = new Date().getTime();
			// A missing NEXT_DOWNLOAD reads as 0, so the first run always downloads.
			if (currentTime >= time) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(NEXT_DOWNLOAD, currentTime + WAIT_RECHECK_TIME);
				editor.apply();
				downloadConfiguration();
			} else {
				// The cast binds before the division, so the millisecond difference is cast to int
				// and then divided by 1000.
				Log.i("Configuration Manager: next config download in %d seconds", (int) (time - currentTime) / 1000);
			}
		}
		{
			// reload cached mobile news if required
			long time = prefs.getLong(NEWS_CACHE_DATE, 0) + MOBILE_NEWS_REFRESH_TIMEOUT;
			long currentTime = new Date().getTime();
			// With the cache date at 0, time is 86,400,000 and a reload is due at once; after a
			// reload it is due one day after the stored date.
			if (isLoaded() && currentTime >= time) {
				// postpone the next reload attempt by the lock timeout
				SharedPreferences.Editor editor = prefs.edit();
				// reset mobile news update time (reload it)
				editor.putLong(NEWS_CACHE_DATE, currentTime + MOBILE_NEWS_LOCK_TIMEOUT - MOBILE_NEWS_REFRESH_TIMEOUT);
				// apply resources changes
				editor.commit();
				// notify that we have new settings...
				GenNotificationCenter.getSharedCenter().postNotification(
						"systemConfigUpdated", this, null);
				// reload mobile news resources
				reloadMobileNewsData();
			}
		}
	}

	/**
	 * Reports whether getSharedPreferences returned a non-null object; it does not check whether
	 * any configuration has been downloaded.
	 */
	public boolean isLoaded() {
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		return (prefs != null);
	}

	/**
	 * The configuration URL comes from GenAppUtils; the result arrives asynchronously in this
	 * object's onDownloadComplete.
	 */
	public void downloadConfiguration() {
		Log.d("Configuration Manager: downloadConfiguration");

		String configurationURL = GenAppUtils.getConfigurationURL();
		Log.d("Configuration Manager: configuration URL: %s", configurationURL);
		{
			GenURLConnection urlConn = new GenURLConnection("configuration", this);
			urlConn.execute(configurationURL);
		}
	}

	@Override
	public void onDownloadComplete(String url, boolean succeeded, byte[] data) {
		// The download failure path only reschedules; stored configuration values stay unchanged.
		if (!succeeded) {
			Log.w("Configuration Manager: configuration download error");
			SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// try to reload only after 1 hour after error
			editor.putLong(NEXT_DOWNLOAD, new Date().getTime() + FAILURE_RECHECK_TIME);
			editor.apply();
		} else {
			Log.d("Configuration Manager: Configuration download success");
			// Parsing happens before the rescheduling, so a body that fails to parse is retried
			// after one hour like a failed download.
			boolean success = buildConfigurationDictionary(data);
			SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// if got everything OK set next download after 1 day, otherwise
			// after 1 hour
			editor.putLong(NEXT_DOWNLOAD, success ? new Date().getTime() + SUCCESS_RECHECK_TIME : new Date().getTime()
					+ FAILURE_RECHECK_TIME);
			editor.apply();
			if (success) {
				GenInAppPurchaseManager.getSharedManager().downloadCatalog();
			}
		}
	}

	/**
	 * Copies every top-level key of the property list into preferences as its string form, then
	 * decides whether the news resources must be reloaded; any exception makes it return false
	 * without committing the edits.
	 */
	private boolean buildConfigurationDictionary(byte[] configData) {
		boolean isGood = false;
		try {
			NSDictionary propertyList = (NSDictionary) PropertyListParser.parse(configData);
			SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String, NSObject> el : propertyList.entrySet()) {
				Log.d("Configuration Manager: %s: %s", el.getKey(), el.getValue().toString());

				editor.putString(el.getKey(), el.getValue().toString());
			}
			isGood = true;
			{
				// Process mobile news if it was changed
				String newValue = propertyList.get(NEWS_URL).toString();
				// The editor has not been committed yet, so this still reads the value stored by
				// the previous configuration.
				String oldValue = prefs.getString(NEWS_URL, "");
				boolean isNewValueAssigned = (newValue != null);

				boolean isOldValueEmpty = (oldValue == null) || (oldValue.length() == 0)
						|| oldValue.equalsIgnoreCase("about:blank");
				boolean isNewValueEmpty = (newValue == null) || (newValue.length() == 0)
						|| newValue.equalsIgnoreCase("about:blank");

				boolean isOldValueAssigned = (oldValue != null);
				boolean isOldValueEqualToNew = isOldValueAssigned && oldValue.equalsIgnoreCase(newValue);

				if (isNewValueAssigned &&
						(isOldValueEmpty != isNewValueEmpty || (!isOldValueEmpty && !isOldValueEqualToNew))) {
					// reset cache date, it will be reloaded
					editor.putLong(NEWS_CACHE_DATE, 0);
				}
			}
			editor.commit();
			// notify that we have new settings...
			GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated",
					GenConfigurationManager.this, null);
		} catch (Exception e) {
			isGood = false;
		}
		return isGood;
	}

	/**
	 * Reads the minimum version (UPDATE_VERSION), message version and dismissed message version
	 * from preferences. Example: cur=5, min=3, war=7, dis=6 shows the message dialog; Close stores
	 * dis=7 and it is not shown again until a higher message version arrives.
	 */
	public void enforceVerion() {
		// Check did we even loaded it?
		boolean showAlert = isLoaded();
		// do we have target activity?
		if (showAlert) {
			Activity targetActivity = GenericApplication.getCurrentActivity();
			// Without a foreground activity no dialog can be shown, so the check is skipped until
			// the next call.
			if (targetActivity == null)
				return;

			final SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
					Context.MODE_PRIVATE);

			final int min = prefs.getInt(UPDATE_VERSION, 0);
			final int war = prefs.getInt(MESSAGE_VERSION, 0);
			final int cur = GenAppUtils.getAppVersion();
			final int dis = prefs.getInt(DISMISSED_MESSAGE_VERSION, 0);

			// time left until the next configuration download
			final long nextDownloadIn = prefs.getLong(NEXT_DOWNLOAD, new Date().getTime())
					- new Date().getTime();

			Log.d("Configuration Manager: enforceVerion: min=%d war=%d cur=%d dis=%d", min, war, cur, dis);
			Log.i("Configuration Manager: next config download in %d seconds", nextDownloadIn / 1000);

			// The minimum-version dialog cannot be cancelled; its choices are Exit or, when an
			// update URL is set, opening that URL and exiting.
			if (cur < min) {
				// Enforce min version!
				boolean hasUpdateURL = !prefs.getString(UPDATE_URL, "").equals("");

				AlertDialog.Builder builder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
				builder
						.setTitle(R.string.GenGameUpdateRequiredAlertTitle)
						.setMessage(R.string.GenGameUpdateRequiredAlertMessage)
						.setCancelable(false)
						.setNegativeButton(R.string.GenButtonTitleExit,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										System.exit(0);
									}
								});
				if (hasUpdateURL) {
					builder.setPositiveButton(R.string.GenButtonTitleUpdate,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Uri uri = Uri.parse(prefs.getString(UPDATE_URL, ""));
									GenericApplication.getAppContext().startActivity(
											new Intent(Intent.ACTION_VIEW, uri));
									if (cur < min) {
										System.exit(0);
									}
								}
							});
				}
				builder.create().show();
			}
			// check are we warned about it (should we show?)
			else if (cur < war && dis < war) {
				{
					boolean hasUpdateURL = !prefs.getString(MESSAGE_URL, "").equals("");

					AlertDialog.Builder builder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
					builder
							.setTitle(prefs.getString(MESSAGE_TITLE, ""))
							.setMessage(prefs.getString(MESSAGE_BODY, ""))
							.setCancelable(false)
							.setNegativeButton(R.string.GenButtonTitleClose,
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											SharedPreferences.Editor editor = prefs.edit();
											// Storing the message version as dismissed keeps later
											// calls from showing the same message.
											editor.putInt(DISMISSED_MESSAGE_VERSION, war);
											editor.apply();
										}
									});
					if (hasUpdateURL) {
						builder.setPositiveButton(R.string.GenButtonTitleUpdate,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Uri uri = Uri.parse(prefs.getString(UPDATE_URL, ""));
										GenericApplication.getAppContext().startActivity(
												new Intent(Intent.ACTION_VIEW, uri));
										if (cur < min) {
											System.exit(0);
										}
									}
								});
					}
					builder.create().show();
				}

			}
		}
	}

	public String getCatalogURL() {
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		return prefs.getString(CATALOG_URL, "");

	}

	/**
	 * Returns the local entry path saved after a completed reload, or "" when none is stored.
	 */
	public String getMobileNewsURL() {
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		return prefs.getString(NEWS_LOCAL_URL, "");
	}

	/**
	 * Clears any half-finished temporary directory first, so files from an earlier failed reload
	 * cannot be merged into the new set.
	 */
	public void reloadMobileNewsData() {
		Log.d("GenConfigurationManager: reloadMobileNewsData");
		// Remove old directory with possible downloaded resources
		GenAppUtils.removeDataDir(MOBILE_NEWS_LOCAL_TMP, true);
		// get configuration preferences to adjust resource parameters
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// resources URL
		String mobileNewsUrl = prefs.getString(NEWS_URL, "");
		// With no news URL, NEWS_LOCAL_URL is set to that same empty or blank value and listeners
		// are notified without any download.
		if (mobileNewsUrl.length() == 0 || mobileNewsUrl.equalsIgnoreCase("about:blank")) {
			// if resources is not set, clear preferences to forcefully clear
			// cached values
			Log.d("Mobile News no data");
			editor.putString(NEWS_LOCAL_URL, mobileNewsUrl);
			if (prefs.getLong(NEWS_CACHE_DATE, 0) > 0) {
				// mark mobile news as freshly loaded
				editor.putLong(NEWS_CACHE_DATE, new Date().getTime());
			}
			// apply resources changes
			editor.commit();
			// notify that we have new settings...
			GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated",
					GenConfigurationManager.this, null);
		} else {
			String language = GenAppUtils.getAppCurrentLocale().getLanguage();
			String en = new Locale("en").getLanguage();

			if (!language.equals(en)) {
				Uri.Builder b = Uri.parse(mobileNewsUrl).buildUpon();
				b.appendQueryParameter("language", language);
				try {
					mobileNewsUrl = URLDecoder.decode(b.build().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					mobileNewsUrl = "about:blank";
				}
			}
			Log.d("Mobile News URL: %s", mobileNewsUrl);
			{
				// The shared listener carries its counters and error flag over from any earlier
				// reload.
				GenURLConnection urlConn = new GenURLConnection(mobileNewsUrl, downloadMobileNewsCompleted);
				urlConn.execute(mobileNewsUrl);
			}
		}
	}
}
