/*
 * Overlay screen of puzzle actions that is opened for a result. Each action button returns its
 * view tag as the key extra with RESULT_OK. Tapping the background view returns RESULT_CANCELED,
 * and back only finishes, so the caller gets RESULT_CANCELED with no data. The solved and time
 * extras from the launching intent decide which buttons are active and what the paused-time label
 * shows.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class GenPuzzleActionsActivity extends GenericActivity {

	private  View.OnClickListener onActionButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is cast to String, so every view wired to this listener must carry a String
			// tag.
			String requestAction = (String)v.getTag();
			
			Intent intent = new Intent("com.conecptispuzzles.RESULT_PUZZLE_ACTION", Uri.parse("content://result_uri"));			
			intent.putExtra("key", requestAction);
			
			setResult(Activity.RESULT_OK, intent);
			finish();
			// Passing 0, 0 right after finish turns off the exit animation.
			overridePendingTransition(0, 0);
		}
	};	

	private  View.OnClickListener onViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent("com.conecptispuzzles.RESULT_PUZZLE_ACTION", Uri.parse("content://result_uri"));			
			
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			overridePendingTransition(0, 0);
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle_actions);
		
		
		boolean solved = getIntent().getBooleanExtra("solved", false);
		
		ImageButton button;
		button = (ImageButton)findViewById(R.id.actionbutton_show);
		button.setEnabled(!solved);
		// When solved, show and check are disabled, dimmed to alpha 135 of 255 and left without a
		// listener.
		button.setImageAlpha(solved ? 135 : 255);
		if(!solved)
		{
			button.setOnClickListener(onActionButtonClickListener);
		}
		button = (ImageButton)findViewById(R.id.actionbutton_check);
		boolean isDot = GenericApplication.getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix);
		// When this boolean resource is true, check stays disabled whether or not the puzzle is
		// solved.
		if(isDot)
		{
			button.setEnabled(false);
			button.setImageAlpha(135);
		}
		else
		{
			button.setEnabled(!solved);
			button.setImageAlpha(solved ? 135 : 255);
			if(!solved)
			{
				button.setOnClickListener(onActionButtonClickListener);
			}
		}

		findViewById(R.id.actionbutton_restart).setOnClickListener(onActionButtonClickListener);

		findViewById(R.id.actionbutton_info).setOnClickListener(onActionButtonClickListener);

		findViewById(R.id.actionbutton_settings).setOnClickListener(onActionButtonClickListener);
		
		findViewById(R.id.actionbutton_help).setOnClickListener(onActionButtonClickListener);
		
		findViewById(R.id.view).setOnClickListener(onViewClickListener);
		
		long time = getIntent().getLongExtra("time",-1);
		TextView textView = (TextView)findViewById(R.id.action_play_time);
		Resources res = getResources();
		// time is in seconds, and -1 (extra absent) gives an empty label; e.g. 3725 is passed as
		// 1, 2 and 5 for hours, minutes and seconds.
		String text = time < 0 ? "" : String.format(res.getString(R.string.GenMoreActionsLabelGamePausedFmt), time / 3600,(time % 3600) / 60 ,time % 60);
		textView.setText(text);

	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
}
