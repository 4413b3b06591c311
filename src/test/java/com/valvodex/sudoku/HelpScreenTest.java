package com.valvodex.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: help shows the how-to and rules pages, and its "more" items send their intents. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void helpShowsPagesAndMoreItemsSendTheirIntents() throws Exception {
        SudHelpActivity help = Robolectric.buildActivity(SudHelpActivity.class).setup().get();
        WebView page = help.findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help/html/howto.html", shadowOf(page).getLastLoadedUrl());
        help.getAssets().open("help/html/howto.html").close();

        Button rules = help.findViewById(R.id.techniquesButton);
        assertEquals("Rules", rules.getText().toString());
        rules.performClick();
        assertEquals("file:///android_asset/help/html/rules.html", shadowOf(page).getLastLoadedUrl());
        help.getAssets().open("help/html/rules.html").close();
        assertFalse(rules.isEnabled());

        help.findViewById(R.id.moreButton).performClick();
        ListView more = help.findViewById(R.id.helpMoreListView);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(6, more.getAdapter().getCount());
        assertEquals("Share This App", text(more.getAdapter().getView(0, null, more), R.id.moreHelpItemTextView));
        assertEquals("Visit Our Website", text(more.getAdapter().getView(4, null, more), R.id.moreHelpItemTextView));
        View copyright = more.getAdapter().getView(5, null, more);
        assertEquals("Sum Sudoku for Android", text(copyright, R.id.helpMoreNameTextView));
        assertTrue(text(copyright, R.id.helpMoreVersionTextView).startsWith("Version " + BuildConfig.VERSION_NAME));

        more.performItemClick(null, 0, 0);
        Intent share = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + help.getPackageName()));

        more.performItemClick(null, 1, 1);
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(help.getString(R.string.GenHelpMoreFeedbackEmailRecipient),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        more.performItemClick(null, 2, 2);
        assertEquals(Uri.parse("market://details?id=" + help.getPackageName()),
                shadowOf(help).getNextStartedActivity().getData());
        more.performItemClick(null, 3, 3);
        assertEquals("search", shadowOf(help).getNextStartedActivity().getData().getHost());
        more.performItemClick(null, 4, 4);
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).getNextStartedActivity().getAction());
    }
}
