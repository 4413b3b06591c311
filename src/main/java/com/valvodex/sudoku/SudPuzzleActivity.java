/*
 * Adds an automatic pencil-mark toggle to the puzzle screen and keeps its toolbar icon in step
 * with the native engine. Native calls run on the GL thread, while menu and dialog work runs on
 * the UI thread; the static callbacks have no instance and act on currentPuzzleActivity. Turning
 * the toggle on fills marks at once. Turning it off asks whether to delete the marks, keep them,
 * or cancel and stay on.
 */
package com.valvodex.sudoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import com.valvodex.generic.GenPuzzleActivity;

public class SudPuzzleActivity extends GenPuzzleActivity {
	/**
	 * Local copy of the engine's autofill flag, refreshed whenever the menu is prepared and
	 * flipped by the toolbar handler.
	 */
	protected boolean autoPencilmarksMode = false;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The engine's flag is fetched before the icon is picked, so the icon follows the engine
		// rather than an old local value.
		runOnGLThreadAndWait(new Runnable() {
			@Override
			public void run() {
				autoPencilmarksMode = nativeGetIsAutoFillOn();
			}
		});

		MenuItem mi1 = menu.findItem(R.id.barbutton_auto_pencilmarks);
		// The on icon shows only when the puzzle is unsolved and the mode is on; a solved puzzle
		// disables the item and dims its icon to alpha 130.
		mi1.setIcon(!isPuzzleSolved && autoPencilmarksMode?R.drawable.barbutton_auto_pencilmarks_on:R.drawable.barbutton_auto_pencilmarks);
		mi1.setEnabled(!isPuzzleSolved);
		mi1.getIcon().setAlpha(!isPuzzleSolved?255:130);
    	return super.onPrepareOptionsMenu(menu);
	}
	
	public static void onNativePuzzleShowZeroCombination() {
		if(currentPuzzleActivity != null) {
			currentPuzzleActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            // Uses the shared error title and an OK button; setCancelable(false) stops the
		            // back key from dismissing it.
		            AlertDialog.Builder builder = new AlertDialog.Builder(com.valvodex.sudoku.SudPuzzleActivity.currentPuzzleActivity);
		           	builder.setTitle(R.string.GenErrorAlertTitle)
		           	.setMessage(R.string.KakWrongNumberInBlockErrorAlertMessage)
			           	.setCancelable(false)
			           	.setPositiveButton(R.string.GenButtonTitleOk, null);
		           	builder.create().show();
				}
			});
		}
	}	
	
	public static void onNativeRefreshToolbar() {
		if(currentPuzzleActivity != null) {
			currentPuzzleActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the activity may have been cleared between posting and
					// running.
					if(currentPuzzleActivity != null) {
						currentPuzzleActivity.invalidateOptionsMenu();
					}
				}
			});		
		}
	}

	@Override
	protected void onNativePuzzleChangedExt(int hr) {
            // The change code hr is not used; any change just rebuilds the toolbar.
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	invalidateOptionsMenu();
            }});
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    		case R.id.barbutton_auto_pencilmarks: {
    			if(!autoPencilmarksMode) {
    				autoPencilmarksMode = true;
    				item.setIcon(R.drawable.barbutton_auto_pencilmarks_on);
    				runOnGLThread(new Runnable() {
    					@Override
    					public void run() {
    						nativeAutofillMarks();
    					}
    				});
    			} else {
    	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	           	builder.setTitle(R.string.GenKeepPencilmarksWarningAlertTitle)
    	           	.setMessage(R.string.GenKeepPencilmarksWarningAlertMessage)
    	           	.setCancelable(false)
    	           	.setNeutralButton(R.string.GenButtonTitleDelete, new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
        					// Delete and Keep both turn the mode off and restore the plain icon;
        					// they differ only in the native call.
        					autoPencilmarksMode = false;
        					item.setIcon(autoPencilmarksMode?R.drawable.barbutton_auto_pencilmarks_on:R.drawable.barbutton_auto_pencilmarks);
        					runOnGLThread(new Runnable() {
        						@Override
        						public void run() {
        							nativeClearMarks();
        						}
        					});
    	               }
    	           	})
    	           	.setPositiveButton(R.string.GenButtonTitleKeep, new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
        					autoPencilmarksMode = false;
        					item.setIcon(autoPencilmarksMode?R.drawable.barbutton_auto_pencilmarks_on:R.drawable.barbutton_auto_pencilmarks);
    						runOnGLThread(new Runnable() {
    							@Override
    							public void run() {
    								nativeClearKeepMarks();
    							}
    						});
    	               }
    	           	})
    	           	.setNegativeButton(R.string.GenButtonTitleCancel, new DialogInterface.OnClickListener() {
    	               // Cancel leaves the mode on and posts an empty task.
    	               public void onClick(DialogInterface dialog, int id) {
    						runOnGLThread(new Runnable() {
    							@Override
    							public void run() {
    							}
    						});
    	               }
    	           	});
    	           	builder.create().show();
    			}
    			break;
    		}
    		default: {
    			result = super.onOptionsItemSelected(item);
    			break;
    		}
    	}
    	return result;
	}	
	private static native void nativeClearMarks();
	private static native void nativeClearKeepMarks();
	private static native boolean nativeGetIsAutoFillOn();
	private static native void nativeAutofillMarks();
	private static native boolean nativeIsClearMarks();
}
