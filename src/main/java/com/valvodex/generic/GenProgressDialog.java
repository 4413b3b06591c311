/*
 * Progress dialog built from an AlertDialog holding an inflated layout with a progress bar and a
 * text view. The setters forward to those views or to the dialog, and the dialog starts
 * non-cancelable.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GenProgressDialog {

	private AlertDialog dialog;
	private ProgressBar progressBar;
	private TextView textView;
	public GenProgressDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(false);
		
		View view = View.inflate(context, R.layout.gen_progress_dialog, null);
		builder.setView(view);
		dialog = builder.create();
		// The views are looked up only when the dialog was created; otherwise the fields stay
		// null.
		if(dialog != null)
		{
			progressBar = (ProgressBar)view.findViewById(R.id.progressBarProgress);
			textView = (TextView)view.findViewById(R.id.progressText);
		}
	}
	
	public void setMax(int max) {
		progressBar.setMax(max);		
	}


	public void setProgressStyle(int progressBarStyleHorizontal) {
	}

	public void setMessage(CharSequence message) {
		textView.setText(message);
	}


	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	public void show()
	{
		// show and hide act only when the showing state differs, so a repeated call does nothing.
		if(dialog != null && !dialog.isShowing())
		{
			dialog.show();
		}
	}

	public void hide() {
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}	
	
	public void setCancelable(boolean flag)
	{
		dialog.setCancelable(flag);
	}

	public void setCanceledOnTouchOutside(boolean flag)
	{
		dialog.setCanceledOnTouchOutside(flag);
	}
	
	public void setColor(int color)
	{
		// The colour is multiplied into the indeterminate drawable only; the determinate progress
		// drawable is left untouched.
		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
