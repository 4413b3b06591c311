/*
 * Adapts the shared help screen: the techniques button is relabelled as the rules tab, and each
 * tab loads a localized HTML page from the app's assets into the web view.
 */
package com.valvodex.sudoku;

import android.os.Bundle;

import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenHelpActivity;

public class SudHelpActivity extends GenHelpActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		techniquesButton.setText(R.string.GenHelpTabRules);
	}
	
	@Override
	protected void howToHelpDisplay() {
		enableDisableButtons();
		String pageUrl = GenAppUtils.getLocalizedAssetPath("help/html/howto.html");
		// The relative asset path is prefixed with the android_asset file URL.
		webView.loadUrl(String.format("file:///android_asset/%s", pageUrl));
	}
	
	@Override
	protected void techniquesHelpDisplay() {
		enableDisableButtons();
		String pageUrl = GenAppUtils.getLocalizedAssetPath("help/html/rules.html");
		webView.loadUrl(String.format("file:///android_asset/%s", pageUrl));
	}
}
