/*
 * Shows a screen of sort choices and reports the pick back to the activity that started it for a
 * result. Each sort button carries its sort key as a view tag; tapping one returns RESULT_OK with
 * that key under the "key" extra, while the view button returns RESULT_CANCELED with no key. Every
 * exit closes the screen with no transition animation.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class GenVolumesSortActivity extends GenericActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volumes_sort);
        findViewById(R.id.sort_oldest).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.sort_newest).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.sort_az).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.sort_za).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.sort_mine).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.sort_buy).setOnClickListener(onSortButtonClickListener);
        findViewById(R.id.view).setOnClickListener(onViewClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    /**
     * Back closes the screen without calling setResult, so the caller gets the default cancelled
     * result with no data intent, unlike the view button, which sends one.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The tag on each sort button must be a String, or the cast fails. The caller reads the chosen
     * sort from the "key" extra.
     */
    private View.OnClickListener onSortButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String str = (String)v.getTag();
            Uri mUri = Uri.parse("content://result_uri");
            Intent intent = new Intent("com.conecptispuzzles.RESULT_SORT_ACTION", mUri);
            intent.putExtra("key", str);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    };

    private View.OnClickListener onViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri mUri = Uri.parse("content://result_uri");
            Intent intent = new Intent("com.conecptispuzzles.RESULT_SORT_ACTION", mUri);
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    };
}
