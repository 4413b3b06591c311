/*
 * Base for screens shown as dialogs. On tablets it adds an action bar and shrinks the window to a
 * dimmed box that is sized again on configuration changes; every instance uses the title action
 * bar layout. Back closes the dialog directly instead of navigating up.
 */
package com.valvodex.generic;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class GenericDialog extends GenericActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Action bar for tablet dialogs
        if (GenAppUtils.isDeviceTablet()) {
            // The window feature must be requested before any content is set, so this happens
            // ahead of super.onCreate.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }

        super.onCreate(savedInstanceState);

        resizeForTablet();
        setCustomActionBar(R.layout.activity_title_action_bar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        resizeForTablet();

        super.onConfigurationChanged(newConfig);
    }

    private void resizeForTablet() {
        if (GenAppUtils.isDeviceTablet()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // Width is 60% of the screen but at least 480 px, capped at 85%; height is 61.5% but
            // at least 820 px, capped at 85%. A 1600x1200 screen gives 960x820, and a 500 px wide
            // screen gets 425.
            int dialogWidth  = (int)Math.min(Math.max(width*0.6, 480), width*0.85);
            int dialogHeight = (int)Math.min(Math.max(height*0.615, 820), height*0.85);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = dialogHeight;
            params.width = dialogWidth;
            params.alpha = 1.0f;
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Needs the custom action bar set in onCreate, whose layout holds the titleImage view.
     */
    protected void setCustomTitleDrawable(int resId) {
        ImageView imageView = (ImageView)getActionBar().getCustomView().findViewById(R.id.titleImage);
        imageView.setImageResource(resId);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
