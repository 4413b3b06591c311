/*
 * Shows the app's boolean settings as a list, lets the user toggle them, and on Done writes them
 * to the shared preferences file and returns them in a result intent. SettingsArrayAdapter loads
 * SettingsObject items through loadSettings, builds one row per item, and changes the same objects
 * that Done later saves. Backup and restore rows open other activities, unless a puzzle activity
 * is current. When backup and restore is not supported, a footer button starts a catalog sync
 * whose two observers are removed on the first outcome or on pause. The static getters read the
 * same preferences file with per-key defaults.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class GenSettingsActivity extends GenericDialog {
	
	public final static String SHOW_TIME = "Settings-ShowTime";
	public final static String SHOW_TABLET_VOLUMES = "Settings-ShowTabletOnlyVolumes";
	public final static String SHOW_ERRORS = "Settings-ShowErrors";
	public final static String SHOW_PRECISION_CURSOR = "Settings-PrecisionCursor";
	public final static String PUZZLE_BACKUP = "Settings-Backup";
	public final static String PUZZLE_RESTORE = "Settings-Restore";
		
	public static final String FILE_ID = "Cocos2dxPrefsFile";
	
	/**
	 * Caller activity class.
	 */
	public static Class<?> classCaller = null;
	
	protected SettingsArrayAdapter settingsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = GenericApplication.getCurrentActivity();
		if (activity != null)
			classCaller = activity.getClass();
			
		setContentView(R.layout.activity_settings_list);
		
		setCustomTitleDrawable(R.drawable.title_settings);
		
		settingsAdapter = new SettingsArrayAdapter(this);
			
		ListView settings = (ListView)findViewById(R.id.listview);
		
		// The footer is inflated every time but attached only when backup and restore is
		// unsupported; addFooterView runs before setAdapter, which older platform versions
		// require.
		View footer = getLayoutInflater().inflate(R.layout.activity_settings_list_footer, null);
		
		if (!GenericApplication.getIsBackupAndRestoreSupported()) {
			settings.addFooterView(footer);
		}
						
		settings.setAdapter(settingsAdapter);
		settings.setDividerHeight(0);
		settings.setDivider(null);
		
		// Same condition as the footer above, so the sync button is wired only when its footer is
		// shown.
		if (!GenericApplication.getIsBackupAndRestoreSupported()) {
			Button syncButton = (Button)footer.findViewById(R.id.syncButton);
			syncButton.setOnClickListener(onSyncPurchases);
		}
	}
	
	@Override
	protected void onDestroy() {
		classCaller = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Removes both sync observers so a notification arriving after the pause no longer reaches
		// this activity; the wait dialog is hidden with them.
		GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
		GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
		hideWaitDialog();
		
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dlg_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.button_done) {
			// Collects every adapter item in list order, including backup and restore rows, whose
			// value was never set and so is false; saveSettings writes each one under its id.
			ArrayList<SettingsObject> result = new ArrayList<SettingsObject>();
			for (int i = 0; i < settingsAdapter.getCount(); i++) {
				result.add((SettingsObject)settingsAdapter.getItem(i));
			}
			saveSettings(result);
			
			Intent intent = new Intent("com.conecptispuzzles.RESULT_SETTINGS", Uri.parse("content://result_uri"));
			// The list goes in as a Serializable extra; each SettingsObject uses its own
			// writeObject and readObject below.
			intent.putExtra("settings", result);
			setResult(RESULT_OK, intent);
			
			finish();
			
			overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
	}
	
	/**
	 * Each getter opens the same preferences file as saveSettings; defaults are true for time,
	 * tablet volumes and precision cursor, and false for errors.
	 */
	public static boolean getShowTime()	{
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE);
		return preferences.getBoolean(SHOW_TIME, true);
				
	}
		
	public static boolean getShowTabletVolumes()	{
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE);
		return preferences.getBoolean(SHOW_TABLET_VOLUMES, true);
				
	}
	
	public static boolean getShowErrors()	{
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE);
		return preferences.getBoolean(SHOW_ERRORS, false);
				
	}
	
	public static boolean getShowPrecisionCursor()	{
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE);
		return preferences.getBoolean(SHOW_PRECISION_CURSOR, true);
				
	}
		
	/**
	 * Holds the settings list in load order, plus a map from id to object for getItem(String);
	 * with duplicate ids the map keeps the last object.
	 */
	protected class SettingsArrayAdapter extends BaseAdapter 
	{
		/**
		 * Array list
		 */
		private ArrayList<SettingsObject> data = new ArrayList<SettingsObject>();
		
		/**
		 * Map with custom ID
		 */
		private HashMap<String, SettingsObject> dataMap;
		
		/**
		 * Layout inflater used by the adapter.
		 */
		private LayoutInflater inflater;
		
		/**
		 * Initializes ArrayAdapter
		 */
		public SettingsArrayAdapter(Context context) 
		{
			// Loads settings into objects
			GenSettingsActivity.this.loadSettings(data);
			
			// Maps objects by ID
			dataMap = new HashMap<String, SettingsObject>();
			for (SettingsObject object : data) {
				dataMap.put(object.id.intern(), object);
			}
										
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		
		public Object getItem(String key) {
			return dataMap.get(key);
		}

		/**
		 * The id's hashCode is used as the row id, matching hasStableIds returning true below.
		 */
		@Override
		public long getItemId(int position) {
			SettingsObject item = (SettingsObject)getItem(position);
			return item.id.hashCode();
		}

		/**
		 * Inflates a new row on every call and ignores convertView, so backup and restore rows can
		 * use their own layout without checking a recycled view's type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final SettingsObject item = (SettingsObject)getItem(position);
			
			int layoutResourceId = R.layout.activity_settings_list_item;
			if (PUZZLE_BACKUP.equals(item.id) || PUZZLE_RESTORE.equals(item.id)) {
				layoutResourceId = R.layout.activity_settings_list_item_backup_and_restore;
			}
			
			View rowView = inflater.inflate(layoutResourceId, parent, false);
			
			TextView header = (TextView)rowView.findViewById(R.id.headerLabel);
			header.setText(item.name);
			
			TextView description = (TextView)rowView.findViewById(R.id.descriptionLabel);
			description.setText(item.description);
			
			if (PUZZLE_BACKUP.equals(item.id)) {
				rowView.setOnClickListener(onPuzzleBackup);
			}
			else if (PUZZLE_RESTORE.equals(item.id)) {
				rowView.setOnClickListener(onPuzzleRestore);
			}
			else {
				// Plain settings rows are not clickable; only their switch reacts.
				rowView.setOnClickListener(null);
				
				CompoundButton enabledSwitch = (CompoundButton)rowView.findViewById(R.id.enabledSwitch);
				enabledSwitch.setEnabled(true);
				// The tag is false while the stored value is applied and true afterwards, and the
				// listener is attached only after that, so only later user toggles change
				// item.value.
				enabledSwitch.setTag(Boolean.valueOf(false));			
				enabledSwitch.setChecked(item.value);
				enabledSwitch.setTag(Boolean.valueOf(true));
				
				enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)	{
						if ((Boolean)buttonView.getTag()){
							// Writes into the shared SettingsObject held by the adapter, so Done
							// saves the new value; subclasses see each change through
							// onSettingsObjectChanged.
							item.value = isChecked;
							onSettingsObjectChanged(item);
						}
					}
				});
			}
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}		
	}
	
	/**
	 * While a puzzle activity is current, shows an info alert and does not open the backup screen;
	 * otherwise starts it with a slide-in animation.
	 */
	View.OnClickListener onPuzzleBackup = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (GenPuzzleActivity.currentPuzzleActivity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
				builder.setTitle(R.string.GenInfoAlertTitle)
					.setMessage(R.string.GenBackupRestoreDisabledMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				
				return;
			}
			
			Intent intent = new Intent(getApplicationContext(), GenSettingsBackupActivity.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);									
		}
	};
	
	/**
	 * Same check as backup: restore opens only when no puzzle activity is current.
	 */
	View.OnClickListener onPuzzleRestore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (GenPuzzleActivity.currentPuzzleActivity != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
				builder.setTitle(R.string.GenInfoAlertTitle)
					.setMessage(R.string.GenBackupRestoreDisabledMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				
				return;
			}
			
			Intent intent = new Intent(getApplicationContext(), GenSettingsRestoreActivity.class);
			startActivity(intent);
			
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_none);
		}
	};
	
	/**
	 * Asks for confirmation first; on OK the wait dialog is shown and both observers are
	 * registered before the sync starts, so a notification posted during synchronizeCatalog is not
	 * missed.
	 */
	View.OnClickListener onSyncPurchases = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
			builder.setTitle(R.string.GenSyncMyPurchasesAlertTitle)
				.setMessage(R.string.GenSyncMyPurchasesAlertMessage)
				.setCancelable(false)
				.setNegativeButton(R.string.GenButtonTitleCancel, null)
				.setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showWaitDialog(R.string.GenActivityMessagePleaseWait);
						
						GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onUpdateSuccess);
						GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onUpdateFailure);		
						
						GenInAppPurchaseManager.getSharedManager().synchronizeCatalog(true);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	// Called when the volumes have been updated
	private GenNotificationCenter.Observer onUpdateSuccess = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification inNotification) {
			// Each observer removes both, so only the first outcome, success or failure, is
			// handled.
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
			
			// Hides wait status message
			GenSettingsActivity.this.hideWaitDialog();
		}
	};
	
	private GenNotificationCenter.Observer onUpdateFailure = new GenNotificationCenter.Observer() {
		@Override
		public void onNotification(GenNotificationCenter.Notification inNotification) {
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateSuccess);
			GenNotificationCenter.getSharedCenter().removeObserver(onUpdateFailure);
			
			// Hides wait status message
			GenSettingsActivity.this.hideWaitDialog();
			
			// Any non-null "cancelled" entry counts as a cancellation and shows nothing; otherwise
			// the "error" string from the notification is shown.
			boolean cancelled = inNotification.getUserInfo().get("cancelled") != null;
			if (!cancelled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsActivity.this);
				builder.setTitle(R.string.GenErrorAlertTitle)
					.setMessage((String)inNotification.getUserInfo().get("error"))
					.setCancelable(false)
					.setPositiveButton(R.string.GenButtonTitleOk, null);
				AlertDialog alert = builder.create();
				alert.show();
			}			
		}
	};
	
	/**
	 * Empty hook called after a switch changes a value; subclasses override it to react
	 * immediately.
	 */
	protected void onSettingsObjectChanged(SettingsObject object) {
		
	}
	
	/**
	 * Order here fixes the row order: errors, time, tablet volumes (phones only), then backup and
	 * restore items. Show errors reads its default inline (false), the same default getShowErrors
	 * uses.
	 */
	protected void loadSettings(ArrayList<SettingsObject> result) {
        SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE);
        
        // Shows errors
        SettingsObject showErrors = new SettingsObject();
        showErrors.id = SHOW_ERRORS;
        showErrors.name = getString(R.string.AllSettingsNameShowErrors);
        showErrors.description = getString(R.string.AllSettingsDescriptionShowErrors);
        showErrors.value = preferences.getBoolean(showErrors.id, false);
        result.add(showErrors);
        
        // Show time
        SettingsObject showTime = new SettingsObject();
        showTime.id = SHOW_TIME;
        showTime.name = getString(R.string.AllSettingsNameShowTime);
        showTime.description = getString(R.string.AllSettingsDescriptionShowTime);
        showTime.value = getShowTime();
        result.add(showTime);
        
        // Shows tablet volumes on a phone device
        if (GenAppUtils.isDevicePhone()) {
	        SettingsObject showTabletOnlyVolumes = new SettingsObject();
	        showTabletOnlyVolumes.id = SHOW_TABLET_VOLUMES;
	        showTabletOnlyVolumes.name = getString(R.string.AllSettingsNameShowTabletVolumes);
	        showTabletOnlyVolumes.description = getString(R.string.AllSettingsDescriptionShowTabletVolumes);
	        showTabletOnlyVolumes.value = getShowTabletVolumes();
	        result.add(showTabletOnlyVolumes);
        }
        
        // Adds settings items related to backup and restore support
        addSupportedBackupAndRestoreItems(result);
    }
	
	/**
	 * Adds action rows only when backup and restore is supported; their value stays false, and
	 * getView gives them a click handler instead of a switch.
	 */
	protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> result) {
		if (GenericApplication.getIsBackupAndRestoreSupported()) {
	        SettingsObject backup = new SettingsObject();
	        backup.id = PUZZLE_BACKUP;
	        backup.name = getString(R.string.AllSettingsNameBackup);
	        backup.description = getString(R.string.AllSettingsDescriptionBackup);
	        result.add(backup);
	        
	        SettingsObject restore = new SettingsObject();
	        restore.id = PUZZLE_RESTORE;
	        restore.name = getString(R.string.AllSettingsNameRestore);
	        restore.description = getString(R.string.AllSettingsDescriptionRestore);
	        result.add(restore);
		}
	}
		
	/**
	 * Writes each object's value under its id in one editor; apply commits to memory at once and
	 * writes to disk in the background.
	 */
	protected void saveSettings(ArrayList<SettingsObject> result) {
        SharedPreferences.Editor editor = GenericApplication.getAppContext().getSharedPreferences(FILE_ID, MODE_PRIVATE).edit();
        
        for (SettingsObject object : result) {
        	editor.putBoolean(object.id.intern(), object.value);
        }
        editor.apply();	
	}
	
	public class SettingsObject implements Serializable {
		
		private static final long serialVersionUID = 2710464036548460172L;
        
        public String id;
		
		public String name;
		
		public String description;
				
		public boolean value;
		
		/**
		 * writeUTF throws NullPointerException for a null string, so id, name and description must
		 * all be set before serializing; readObject reads the fields in the same order.
		 */
		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			outputStream.writeUTF(this.id);
			outputStream.writeUTF(this.name);
			outputStream.writeUTF(this.description);
			outputStream.writeBoolean(this.value);
		}
		
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
			this.id = inputStream.readUTF();
			this.name = inputStream.readUTF();
			this.description = inputStream.readUTF();
			this.value = inputStream.readBoolean();
		}
	}			
}
