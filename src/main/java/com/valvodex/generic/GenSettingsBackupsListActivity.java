/*
 * Shows a list of cloud backups passed in through the launching intent and lets the user either
 * pick one to restore or, in edit mode, select and delete one. The activity reads the "editMode"
 * flag and the "backups" parcelable list from the intent extras and hands the list to an inner
 * adapter, which sorts it and indexes it by cloud record id. Row taps set the shared selectedItem
 * and prevSelectedView fields, and the options menu reads selectedItem to decide whether Delete is
 * enabled. Restore returns the chosen record id to the caller as the activity result, while delete
 * runs through GenCloudBackupManager with a progress dialog and then updates the adapter.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GenSettingsBackupsListActivity extends GenericDialog {

	/**
	 * Holds the backups in display order in a list and also in a map keyed by cloud record id, so
	 * an item can be found by position or by id; removeBackup updates both so they stay in step.
	 */
	protected class BackupsArrayAdapter extends BaseAdapter
	{
		private ArrayList<GenCloudBackupItem> data = new ArrayList<GenCloudBackupItem>();
		private HashMap<String, GenCloudBackupItem>	dataMap;
		private LayoutInflater inflater;
		
		/**
		 * Removes the item from the map by its record id and from the list by object equality,
		 * then notifies the list view so the row disappears.
		 */
		public void removeBackup(GenCloudBackupItem backupItem) {
			String recordID = backupItem.cloudRecordId;
			recordID = recordID.intern();
			dataMap.remove(recordID);
			data.remove(backupItem);
			this.notifyDataSetChanged();
		}
		
		/**
		 * Sorts the caller's list in place before copying it, so the caller's list order is
		 * changed too; every element must be a GenCloudBackupItem or the cast in the comparator
		 * fails.
		 */
		public BackupsArrayAdapter(Context context, ArrayList<Parcelable> data)
		{
			// A freshly built GenCloudBackupItem is the reference: an item whose backupDeviceID
			// equals the reference's sorts first, then an item whose model matches when the
			// other's does not, and any remaining tie goes newest date first because the date
			// comparison is negated.
			Collections.sort(data, new Comparator<Parcelable>() {

				@Override
				public int compare(Parcelable pItem, Parcelable pItem2) {
					GenCloudBackupItem holder = new GenCloudBackupItem();
					GenCloudBackupItem backupItem = (GenCloudBackupItem)pItem;
					GenCloudBackupItem backupItem2 = (GenCloudBackupItem)pItem2;
					if (backupItem.backupDeviceID.equals(holder.backupDeviceID)) {
						return -1;
					} else if (backupItem2.backupDeviceID.equals(holder.backupDeviceID)) {
						return 1;
					} else {
						String model = holder.backupDeviceModel;
						String smodel = backupItem.backupDeviceModel;
						String smodel2 = backupItem2.backupDeviceModel;
						if (model.equals(smodel) && !model.equals(smodel2)) {
							return -1;
						} else if (!model.equals(smodel) && model.equals(smodel2)) {
							return 1;
						}
					} 
					// Negating compareTo gives descending order, e.g. a backup from a later date
					// comes before one from an earlier date.
					return -backupItem.backupDate.compareTo(backupItem2.backupDate);
				}
			});
			for (int i=0; i< data.size(); i++)
				this.data.add((GenCloudBackupItem)data.get(i));
			// Fills the id lookup map after the sorted copy; if two items share a record id, the
			// later one in sorted order wins in the map.
			dataMap = new HashMap<String, GenCloudBackupItem>();
			for (GenCloudBackupItem item : this.data) {
				String recordID = item.cloudRecordId;
				recordID = recordID.intern();
				dataMap.put(recordID, item);
			}
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Ids are derived from the record id hash in getItemId, so they stay the same for an item
		 * however the list is reordered or reset.
		 */
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		@Override
		public int getCount() 
		{
			return this.data.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return data.get(position);
		}
		
		/**
		 * Looks an item up by cloud record id, returning null when no item has that id.
		 */
		public Object getItem(String recordId) {
			return dataMap.get(recordId);
		}

		/**
		 * Positions at or past the end return -1 instead of throwing; otherwise the id is the hash
		 * of the record id string.
		 */
		@Override
		public long getItemId(int position)
		{
			if(position>=this.getCount())
				return -1;
			return ((GenCloudBackupItem)this.getItem(position)).cloudRecordId.hashCode();
		}
		
		/**
		 * Reuses the recycled row view when given one and inflates a new row only when convertView
		 * is null; every label is overwritten, so no text from the row's earlier item remains.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GenCloudBackupItem backupItem = (GenCloudBackupItem)this.getItem(position);

			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.activity_settings_backups_list_item, parent, false);
			}			
					                       
			TextView nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
            nameLabel.setText(backupDisplayName(backupItem));
            TextView dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
            // Formats the date as a medium-length date with a short time in the device's default
            // locale.
            dateLabel.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(backupItem.backupDate));
			
            TextView sizeLabel = (TextView) convertView.findViewById(R.id.sizeLabel);
            sizeLabel.setText(backupItem.backupSize);
			
			return convertView;
		}
	}

	/**
	 * False means choose-to-restore mode, true means manage-and-delete mode; set once in onCreate
	 * and read by the click handler and the menu code.
	 */
	private boolean editMode = false;
	protected BackupsArrayAdapter backupsAdapter;
	/**
	 * Holds the currently selected backup; null means nothing is selected, which disables the
	 * Delete menu item.
	 */
	private GenCloudBackupItem selectedItem = null;
	/**
	 * Remembers the highlighted row view in edit mode so its background can be reset when another
	 * row, or the same row, is tapped.
	 */
	private View prevSelectedView = null;
	private GenProgressDialog backupProgressDialog = null;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// With no extras the activity starts in choose mode with an empty list, which then shows
		// the no-backups label.
		Bundle extras = getIntent().getExtras();
		editMode = extras != null && extras.getBoolean("editMode");
		ArrayList<Parcelable> backupItems = null;
		if(extras != null)
			backupItems = extras.getParcelableArrayList("backups");
		else
			backupItems = new ArrayList<Parcelable>();
			
		setContentView(R.layout.activity_settings_backups_list);
		// Picks the action bar layout for manage or choose mode.
		int actionBarLayoutId = editMode ? R.layout.activity_settings_backups_manage_action_bar : R.layout.activity_settings_backups_choose_action_bar;
        setCustomActionBar(actionBarLayoutId);

		backupsAdapter = new BackupsArrayAdapter(this, backupItems);
		final ListView listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(backupsAdapter);

		// Sets single choice mode; row highlighting itself is done by hand through background
		// colours in the click handler.
		listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		    	selectedItem = (GenCloudBackupItem)listview.getItemAtPosition(position);
		    	// In edit mode a tap highlights the row and clears the previous highlight; tapping
		    	// the already highlighted row clears the selection, and the menu is rebuilt so
		    	// Delete follows the new selection.
		    	if (editMode) {
		    		listview.setSelection(position);
		    		view.setBackgroundColor(Color.LTGRAY);
		    		if (prevSelectedView != null) {
		    			prevSelectedView.setBackgroundColor(Color.WHITE);
		    		}
		    		if (prevSelectedView == view) {
		    			prevSelectedView = null;
		    		    selectedItem = null;
		    		} else {
		    			prevSelectedView = view;
		    		}
		    		invalidateOptionsMenu();
		    	} else {
		    		listview.setSelection(position);
		    		view.setBackgroundColor(Color.LTGRAY);
					AlertDialog.Builder builder = new AlertDialog.Builder(GenSettingsBackupsListActivity.this);
					builder.setTitle(R.string.GenWarningAlertTitle)
						.setMessage(R.string.GenRestoreViewProgressWarning)
						.setCancelable(false)
						.setNegativeButton(R.string.GenButtonTitleCancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// De-select the selected item
								ListView listview = (ListView) findViewById(R.id.listview);
								invalidateOptionsMenu();
								listview.setAdapter(backupsAdapter);
							}
						})
						.setPositiveButton(R.string.GenButtonTitleRestore, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Returns the chosen backup's record id to the caller under
								// "backupId" with RESULT_OK, then closes with the slide-out
								// animation.
								Intent intent = new Intent("com.conecptispuzzles.RESULT_BACKUPS_LIST", Uri.parse("content://result_uri"));
								intent.putExtra("backupId", selectedItem.cloudRecordId);
								setResult(RESULT_OK, intent);
								finish();
								overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
		    	}
		    }
		});
		
		// With no backups the list is hidden and the no-backups label is shown instead.
		if (backupsAdapter.getCount() == 0)	{
			listview.setVisibility(View.INVISIBLE);
			TextView noBackupsLabel = (TextView)findViewById(R.id.noBackupsLabel);
			noBackupsLabel.setVisibility(View.VISIBLE);
		}
		
		TextView backupListDescriptionLabel = (TextView)findViewById(R.id.backupListDescriptionLabel);
        int headerTextId = editMode ? R.string.GenBackupTableViewEditHeader : R.string.GenBackupTableViewHeader;
		backupListDescriptionLabel.setText(headerTextId);
	}
	
	/**
	 * In choose mode the done button is hidden; in edit mode it becomes Delete, enabled only when
	 * a row is selected, with its title tinted white when enabled and dark grey when disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.dlg_menu, menu);
        MenuItem doneItem = menu.findItem(R.id.button_done);
        if (!editMode) {
        	doneItem.setVisible(false);
        } else {
            doneItem.setTitle(R.string.GenButtonTitleDelete);
    		doneItem.setEnabled(selectedItem != null);
            SpannableString s = new SpannableString(doneItem.getTitle());
            int clr = selectedItem != null ? Color.WHITE : Color.DKGRAY;
            s.setSpan( new ForegroundColorSpan(clr), 0, s.length(), 0 );
            doneItem.setTitle(s);
        }
		return true;
	}
	
	/**
	 * Only the done button is handled, and only in edit mode, where it asks for confirmation with
	 * the backup's display name before deleting; every menu item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.button_done) {
			if (editMode) {
				String msgFormat = GenericApplication.getAppContext().getString(R.string.GenBackupTableViewDeleteWarning);		
				String msgText = String.format(msgFormat, backupDisplayName(selectedItem));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.GenWarningAlertTitle)
					.setMessage(msgText)
					.setCancelable(false)
					.setNegativeButton(R.string.GenButtonTitleCancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.setPositiveButton(R.string.GenButtonTitleDelete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteSelectedBackup();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
				
			}
		}
		return true;
	}

	/**
	 * Deletes the selected backup through the shared backup manager, showing progress and updating
	 * the list when the manager reports completion.
	 */
	private void deleteSelectedBackup() {
		if (selectedItem != null) {
			backupProgressDialog = new GenProgressDialog(this);
			// The manager reports progress as a fraction, scaled here to 0 to 100, e.g. 0.42
			// becomes 42; the dialog is only shown on the first progress update.
			backupProgressDialog.setMax(100);
			GenCloudBackupManager.getSharedManager().deleteBackupWithProgress(selectedItem.cloudRecordId,
	       		new GenCloudBackupManager.TaskProgressCallback() {
	       			@Override
  				    public void onProgress(String message, float progress)
  				    {
  					    if (backupProgressDialog != null) {
  					    	backupProgressDialog.setMessage(message);
  					    	backupProgressDialog.setProgress((int)(progress*100));
  							if (!backupProgressDialog.isShowing()) {
  								backupProgressDialog.show();
  							} 
  					    }
  				    } 
  				    }, new GenCloudBackupManager.RestoreCompletionCallback() {
		    			@Override
		    			public void onComplete(GenCloudBackupManagerErrors errorCode) {
		  					// Hides and drops the progress dialog whether the delete succeeded or
		  					// not, so later progress calls do nothing.
		  					if (backupProgressDialog != null) {
		  						backupProgressDialog.hide();
		  						backupProgressDialog = null;
		  					}
		  					if (errorCode == GenCloudBackupManagerErrors.Success) {
								ListView listview = (ListView) findViewById(R.id.listview);
		  						// On success the item is removed from the adapter, the selection
		  						// is cleared, the menu is refreshed, and the adapter is reset so
		  						// no row keeps the grey highlight.
		  						backupsAdapter.removeBackup(selectedItem);
		  						
		  						prevSelectedView = null;
		  						selectedItem = null;
								invalidateOptionsMenu();
								listview.setAdapter(backupsAdapter);
								if (backupsAdapter.getCount() == 0)	{
									listview.setVisibility(View.INVISIBLE);
									TextView noBackupsLabel = (TextView)findViewById(R.id.noBackupsLabel);
									noBackupsLabel.setVisibility(View.VISIBLE);
								}
		  					} else {
		  						completedWithError(errorCode, R.string.GenBackupTableViewDeleteFailureMessage);
		  					}
		  					// Cleanup on the shared manager runs after both success and failure.
		  					GenCloudBackupManager.getSharedManager().cleanup();
		    			}
	       			});
		}
	}
	

	/**
	 * Picks the alert title and message from the error code: Success uses the success title and
	 * message, three known errors have their own messages, and any other code falls back to the
	 * message id the caller passes.
	 */
	private void completedWithError(GenCloudBackupManagerErrors errorCode, int errorMsgID) {
		int title = R.string.GenErrorAlertTitle;
		String message = GenericApplication.getAppContext().getString(R.string.GenBackupViewBackupSuccessMessage);
		if (errorCode == GenCloudBackupManagerErrors.Success) {
			message = GenericApplication.getAppContext().getString(R.string.GenBackupViewBackupSuccessMessage);
			title = R.string.GenSuccessAlertTitle;
		} else {
			if (errorCode == GenCloudBackupManagerErrors.NoNetwork) {
				message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNetworkErrorMessage);
			} else if (errorCode == GenCloudBackupManagerErrors.CloudNotReady) {
				message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewCloudErrorMessage);
			} else if (errorCode == GenCloudBackupManagerErrors.NoDataError) {
				message = GenericApplication.getAppContext().getString(R.string.GenRestoreViewNoDataErrorMessage);
			} else {
				message = GenericApplication.getAppContext().getString(errorMsgID);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.GenButtonTitleOk, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds a row label from the backup's name and model, treating null fields as empty; for a
	 * name "Tab" and model "X1" the result is "Tab (X1)", and with an empty name it is just "X1".
	 */
	private String backupDisplayName(GenCloudBackupItem backupItem) {
		String deviceId = backupItem.backupDeviceID != null ? backupItem.backupDeviceID : "";
		String name = backupItem.backupDeviceName != null ? backupItem.backupDeviceName : "";
		String model = backupItem.backupDeviceModel != null ? backupItem.backupDeviceModel : "";
    	// When the backup's device id matches this device's id, ignoring case, the model is first
    	// wrapped in the "this device" string.
    	if (deviceId.equalsIgnoreCase(GenAppSecurity.getDeviceId())) {
			model = String.format(GenericApplication.getAppContext().getString(R.string.GenBackupTableViewThisDevice), model);
    	} 
    	if (name.length() > 0) {
    		name = String.format("%s (%s)", name, model);
    	} else {
    		name = String.format("%s", model);
    	}
    	return name;
	}
	
	/**
	 * Does nothing in this class; subclasses can override it.
	 */
	protected void onGenCloudBackupItemChanged(GenCloudBackupItem backupItem) {
		
	}
	
	/**
	 * Back reports RESULT_CANCELED with no backup id, so the caller restores nothing.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent("com.conecptispuzzles.RESULT_BACKUPS_LIST", Uri.parse("content://result_uri"));
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}

	/**
	 * The up button ends the activity the same way as back: a cancelled result and the slide-out
	 * animation.
	 */
	@Override
	public void onUpPressed(View v)
	{
		Intent intent = new Intent("com.conecptispuzzles.RESULT_BACKUPS_LIST", Uri.parse("content://result_uri"));
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}

}
