/*
 * Lets the user pick the automatic backup interval (off, daily, weekly or monthly), marks the
 * current choice with a checkmark, and stores a new choice in the shared cloud backup manager as
 * soon as it is tapped. onCreate reads the stored interval to place the checkmark. When started
 * for a result, the screen uses a custom action bar and disables Done, and leaving by the up
 * action returns RESULT_OK.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class GenSettingsAutoBackupActivity extends GenericDialog {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
						
		setContentView(R.layout.activity_settings_auto_backup_view);
		
		if (getCallingActivity() != null) {
			setCustomActionBar(R.layout.activity_settings_backup_action_bar);
		}
		
		// Clears all marks before checking one. Stored values match 86400, 604800 (7 × 86400) and
		// 2592000 (30 × 86400); any other value, including the Long.MAX_VALUE stored by off, marks
		// the off button.
		clearAllChecks();
		
		if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 86400L) {
			Button dailyButton = (Button)findViewById(R.id.intervalDailyButton);
			dailyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 604800L) {
			Button weeklyButton = (Button)findViewById(R.id.intervalWeeklyButton);
			weeklyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == 2592000L) {
			Button monthlyButton = (Button)findViewById(R.id.intervalMonthlyButton);
			monthlyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
		else {
			Button offButton = (Button)findViewById(R.id.intervalOffButton);
			offButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		}
	}
	
	/**
	 * Removes the right-hand drawable from all four buttons, so at most one checkmark shows after
	 * the caller sets one.
	 */
	private void clearAllChecks() {
		Button offButton = (Button)findViewById(R.id.intervalOffButton);
		offButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		Button dailyButton = (Button)findViewById(R.id.intervalDailyButton);
		dailyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		Button weeklyButton = (Button)findViewById(R.id.intervalWeeklyButton);
		weeklyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		
		Button monthlyButton = (Button)findViewById(R.id.intervalMonthlyButton);
		monthlyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dlg_menu, menu);
		// Started for a result: the Done item is blanked and disabled, leaving the up action,
		// which sets a result.
		if(getCallingActivity()!=null){
			menu.findItem(R.id.button_done).setTitle("");
			menu.findItem(R.id.button_done).setEnabled(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		if (item.getItemId() == R.id.button_done)
		{
			finish();
			
			overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
	
	@Override
	public void onUpPressed(View view) {
		// Returns RESULT_OK with this action string to the caller; back press finishes without
		// setting a result.
		setResult(RESULT_OK, new Intent("com.conecptispuzzles.RESULT_AUTO_BACKUP_ACTION", Uri.parse("content://result_uri")));
		finish();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_right);
	}
	
	public void intervalOffButtonAction(View view) {
		clearAllChecks();
		
		Button offButton = (Button)findViewById(R.id.intervalOffButton);
		offButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		
		// Long.MAX_VALUE matches none of the three intervals, so onCreate shows it as off.
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(Long.MAX_VALUE);
	}
	
	public void intervalDailyButtonAction(View view) {
		clearAllChecks();
		
		Button dailyButton = (Button)findViewById(R.id.intervalDailyButton);
		dailyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(86400L);
	}
	
	public void intervalWeeklyButtonAction(View view) {
		clearAllChecks();
		
		Button weeklyButton = (Button)findViewById(R.id.intervalWeeklyButton);
		weeklyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(604800L);
	}
	
	public void intervalMonthlyButtonAction(View view) {
		clearAllChecks();
		
		Button monthlyButton = (Button)findViewById(R.id.intervalMonthlyButton);
		monthlyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checkmark, 0);
		
		GenCloudBackupManager.getSharedManager().setAutoBackupInterval(2592000L);
	}
}
