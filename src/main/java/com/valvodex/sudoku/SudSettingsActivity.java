/*
 * Builds the settings list shown by the base screen from booleans stored in the Cocos2dxPrefsFile
 * preferences. Items appear in this order: visual enhancements, show errors, show time, a
 * left-handed item on tablets only, then the backup and restore items.
 */
package com.valvodex.sudoku;

import android.content.SharedPreferences;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenericApplication;

import java.util.ArrayList;

public class SudSettingsActivity extends GenSettingsActivity  {
	/**
	 * These ids double as preference keys, so renaming one reads a different stored value.
	 */
	private static final String VISUAL_ENHANCEMENTS = "Settings-VisualEnhancements";
	private static final String LEFT_HANDED = "Settings-LeftHanded";
	
	@Override
	protected void loadSettings(ArrayList<SettingsObject> settings) {
		SharedPreferences prefs = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		
        //Visual Enhancements
        SettingsObject ve = new SettingsObject();
        ve.id = VISUAL_ENHANCEMENTS;
        ve.name = getString(R.string.SudSettingsNameVisualEnhancements);
        ve.description = getString(R.string.SudSettingsDescriptionVisualEnhancements);
        // Visual enhancements default to on when no value is stored; show errors and left-handed
        // default to off.
        ve.value = prefs.getBoolean(ve.id, true);
        settings.add(ve);
        
        //Show Errors
        SettingsObject se = new SettingsObject();
        se.id = "Settings-ShowErrors";
        se.name = getString(R.string.AllSettingsNameShowConflicts);
        se.description = getString(R.string.AllSettingsDescriptionShowConflicts);
        se.value = prefs.getBoolean(se.id, false); 
        settings.add(se);
        
        //Show Time
        SettingsObject st = new SettingsObject();
        st.id = "Settings-ShowTime";
        st.name = getString(R.string.AllSettingsNameShowTime);
        st.description = getString(R.string.AllSettingsDescriptionShowTime);
        // Show time comes from the base class rather than from this preference file.
        st.value = getShowTime(); 
        settings.add(st);
        
        //Left Handed Operation
        if(GenAppUtils.isDeviceTablet()) {
            SettingsObject lh = new SettingsObject();
            lh.id = LEFT_HANDED;
            lh.name = getString(R.string.AllSettingsNameLeftHanded);
            lh.description = getString(R.string.AllSettingsDescriptionLeftHanded);
            lh.value = prefs.getBoolean(lh.id, false); 
            settings.add(lh);        
        }
        
        // Appended last so the backup and restore items stay at the end of the list.
        this.addSupportedBackupAndRestoreItems(settings);
	}
}
