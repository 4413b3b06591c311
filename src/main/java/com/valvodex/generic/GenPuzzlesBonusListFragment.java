/*
 * Shows the puzzles of the family's bonus volume in a list, with a header countdown to the
 * volume's update date and a footer web page whose height is set by the page itself. onAttach
 * requires the host to implement the listener interface, and onCreateView builds the views, the
 * adapter, the WebView and a fallback thumbnail. While resumed, a handler tick every minute and
 * the "systemVolumesUpdated" notification both call reloadPuzzleTable, which re-reads the list,
 * recomputes the header and reloads the footer; onPause stops both. Footer sizing is a round trip:
 * the page loads, onPageFinished injects a script, and the script calls back into resize, which
 * adjusts the footer frame on the UI thread.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the list's item-click listener and as a notification observer; the showTime flag is
 * written by calculatePuzzlesStatus and by the adapter's notifyDataSetChanged, and read by the
 * adapter's getView.
 */
public class GenPuzzlesBonusListFragment extends Fragment implements AdapterView.OnItemClickListener, GenNotificationCenter.Observer
{
    /**
     * Footer inflated in onCreateView that holds the news WebView and its frame; reloadMobileNews,
     * resizeMobileNews and resize all reach the WebView through it.
     */
    private ViewGroup mobileNewsView;

    /**
     * Callbacks the host activity must provide; onPuzzlesUpdateSelected receives the bonus volume
     * id from the refresh button.
     */
    public interface BonusPuzzlesListFragmentListener {
        void onPuzzlesUpdateSelected(String volumeId);
        void onPuzzleSelected(String puzzleId);
        void onHelpSelected();
        void onSettingsSelected();
    }

    private BonusPuzzlesListFragmentListener listener;
    /**
     * Both are recreated in every onResume and the runnable is removed in onPause, so the minute
     * tick only runs while the fragment is resumed.
     */
    private Handler bonusTimeHandler;
    private Runnable bonusTimeRunnable;
    private PuzzlesArrayAdapter puzzlesAdapter;
    /**
     * Drawn once in onCreateView and used by rows whose puzzle has no small thumbnail.
     */
    private Bitmap defaultThumbnail;

    private boolean showTime;

    /**
     * Called once per onCreateView, so a subclass can override it to supply its own adapter.
     */
    protected PuzzlesArrayAdapter createAdapter(Context context) {
        return new PuzzlesArrayAdapter(context);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof BonusPuzzlesListFragmentListener) {
            listener = (BonusPuzzlesListFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement GenPuzzlesBonusListFragment.BonusPuzzlesListFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // load main view
        View view = inflater.inflate(R.layout.fragment_puzzles_bonus_list, container, false);

        // getArguments() must be non-null here; a missing key reads as false, which hides both
        // buttons. INVISIBLE keeps their space in the layout.
        boolean needActionButtons = this.getArguments().getBoolean("needActionButtons");

        // set the listener for the help button
        ImageButton helpButton = (ImageButton) view.findViewById(R.id.helpButton);
        helpButton.setVisibility(needActionButtons ? View.VISIBLE : View.INVISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelpSelected();
            }
        });


        // set the listener for the settings button
        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settingsButton);
        settingsButton.setVisibility(needActionButtons ? View.VISIBLE : View.INVISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsSelected();
            }
        });

        // set the listener for the refresh button
        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshSelected();
            }
        });

        // Only the text is set here; calculatePuzzlesStatus decides whether this label is visible.
        TextView expireLabel = (TextView) view.findViewById(R.id.expireLabel);
        expireLabel.setText(R.string.GenBonusVolumeHeaderLabelExpire);

        // add footer
        ListView listView = (ListView) view.findViewById(R.id.listview);

        // Inflated with the ListView as parent only for layout params; the false flag leaves
        // attaching to addFooterView.
        mobileNewsView = (ViewGroup) inflater.inflate(R.layout.activity_puzzles_mobile_news_footer, listView, false);
        mobileNewsView.setVisibility(View.INVISIBLE); // will be toggled on mobile news load
        // The false flag makes the footer non-selectable, so taps on it never reach onItemClick
        // and every clicked position maps to a puzzle. The footer is added before setAdapter,
        // which older Android versions require.
        listView.addFooterView(mobileNewsView, null, false);

        // set up the puzzles list
        listView.setAdapter(puzzlesAdapter = createAdapter(view.getContext()));
        listView.setOnItemClickListener(this);
        // Height zero and a null divider together remove row separators.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        final WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
        // JavaScript must be on for the injected height script and the resize bridge;
        // LOAD_NO_CACHE makes each reload fetch the page again.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new MobileNewsWebClient());
        // Exposes the @JavascriptInterface methods of this fragment (resize) under the name the
        // script in requestMobileNewsHeight calls, so the two strings must match.
        webView.addJavascriptInterface(this, "GenPuzzlesBonusListFragment");

        // install layout change listener to detect when the size of the content changes
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires after every layout; the early return limits footer reloads to real size
                // changes, for example 1080x1920 turning into 1920x1080 on rotation.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop)
                    return;

                reloadMobileNews();
            }
        });

        // Must follow setAdapter, because it reads puzzlesAdapter.getCount() to show or hide the
        // empty-list bubble.
        calculatePuzzlesStatus(view);

        // create default thumbnail
        DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();

        // Thumbnail is 44 dp with 10 dp padding; at density 2.0 that is an 88 px bitmap with the
        // icon drawn in the box 20..68 px.
        int thumbnailSize = Math.round(44 * metrics.density);
        int thumbnailPaddingSize = Math.round(10 * metrics.density);

        defaultThumbnail = Bitmap.createBitmap(metrics, thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultThumbnail);
        // Opaque white background under the tinted icon.
        canvas.drawColor(0xFFFFFFFF);

        int backgroundColor = ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null);

        // Wrapping lets DrawableCompat apply the family_color_mid tint across API levels.
        Drawable d = DrawableCompat.wrap(getResources().getDrawable(R.drawable.icon_pencil_list, null));
        d.setBounds(thumbnailPaddingSize, thumbnailPaddingSize, thumbnailSize - thumbnailPaddingSize, thumbnailSize - thumbnailPaddingSize);
        DrawableCompat.setTint(d, backgroundColor);
        d.draw(canvas);

        // draw border
        RectF rectf = new RectF(0, 0, thumbnailSize - 1, thumbnailSize - 1);

        Paint paint = new Paint();
        paint.setColor(Color.rgb(95, 95, 95));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(rectf, paint);


        return view;
    }

    @Override
    public void onResume()
    {
        final GenPuzzlesBonusListFragment instance = this;

        // Handler created on the main thread during onResume, so the runnable runs on the UI
        // thread.
        bonusTimeHandler = new Handler();
        bonusTimeRunnable = new Runnable() {
            @Override
            public void run() {
                instance.reloadPuzzleTable();

                // Re-run bonus view tick every minute, thus refreshing counters.
                bonusTimeHandler.postDelayed(this, 60 * 1000);
            }
        };
        // post runs the first tick at once, refreshing the table on resume; each tick then
        // reschedules itself 60 s later until onPause removes it.
        bonusTimeHandler.post(bonusTimeRunnable);

        reloadMobileNews();

        // Registered only while resumed; onPause removes every registration of this observer.
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, this);

        super.onResume();

        Appirater.checkRatingConditionsAndPrompt();
    }

    // ---------------------------------------------------------------------------------------------
    // Make sure to handle the activity resume/pause and stop appropriately
    @Override
    public void onPause()
    {
        // Stops the pending tick before pausing so no refresh runs while the fragment is paused.
        bonusTimeHandler.removeCallbacks(bonusTimeRunnable);
        GenNotificationCenter.getSharedCenter().removeObserver(this);
        super.onPause();
    }

    @Override
    public void onNotification(GenNotificationCenter.Notification notif) {
        // Only this notification name is handled; others are ignored.
        if (notif.getName().equals("systemVolumesUpdated")) {
            reloadPuzzleTable();

            Appirater.checkRatingConditionsAndPrompt();
        }
    }

    /**
     * Warns before replacing bonus puzzles only when the volume's update time has passed and it
     * still holds puzzles; otherwise the listener is called directly.
     */
    protected void onRefreshSelected()
    {
        GenVolumesManager.Volume vol = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();

        // Milliseconds until the update: update date plus the server time offset minus the local
        // clock. Example: an update 5 minutes ago gives -300000, and with 3 puzzles the dialog is
        // shown; with no volume the value is Long.MAX_VALUE, so no dialog.
        long remainingTime = (vol == null) ? Long.MAX_VALUE : (vol.getUpdateDate().getTime() + timeOffset - new Date().getTime());
        int puzzleCount = (vol == null) ? 0 : vol.getPuzzles().size();

        if (remainingTime < 0 && puzzleCount > 0)
        {
            // warn about replacing existing bonus puzzles
            final GenVolumesManager.Volume bonusVolume = vol;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so the user must press a button; Cancel has no handler and only
            // dismisses.
            builder.setTitle(R.string.GenWarningAlertTitle)
                    .setMessage(R.string.GenBonusReplaceWarningAlertMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onPuzzlesUpdateSelected(bonusVolume.getVolumeId());
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            listener.onPuzzlesUpdateSelected(vol.getVolumeId());
        }
    }

    /**
     * Refreshes rows, header and footer while keeping the scroll position: the first visible index
     * and its top child's offset from the list padding are saved before and restored after.
     * Example: index 3 with its top at -40 px is restored as row 3 shifted up 40 px.
     */
    public void reloadPuzzleTable()
    {
        View root = getView();
        int firstVisibleItemIndex = 0;
        int y = 0;

        // remember the scroll position
        if (root != null) {
            ListView puzzlesList = (ListView) root.findViewById(R.id.listview);
            firstVisibleItemIndex = puzzlesList.getFirstVisiblePosition();
            View v = puzzlesList.getChildAt(0);
            y = (v == null) ? 0 : (v.getTop() - puzzlesList.getPaddingTop());
        }

        puzzlesAdapter.notifyDataSetInvalidated();
        // The adapter's override of notifyDataSetChanged re-reads the bonus volume's puzzle list
        // and the show-time setting before the list redraws.
        puzzlesAdapter.notifyDataSetChanged();

        // calculatePuzzlesStatus dereferences its argument, so this path needs the fragment's view
        // to exist.
        this.calculatePuzzlesStatus(getView());

        this.reloadMobileNews();

        if (root != null) {
            ListView puzzlesList = (ListView) root.findViewById(R.id.listview);
            puzzlesList.setSelectionFromTop(firstVisibleItemIndex, y);
        }
    }

    /**
     * Sets the header to one of three states from the seconds left until the volume update:
     * expired (refresh badge shown), beyond 4*24*7*3600 = 2,419,200 s (everything hidden), or a
     * rounded-up countdown.
     */
    private void calculatePuzzlesStatus(View root)
    {
        GenVolumesManager.Volume vol = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();

        // Integer division truncates toward zero, so -500 ms becomes 0 s, which is not below zero
        // and shows the "1 minute" text.
        long seconds = (vol == null) ? Long.MAX_VALUE : (vol.getUpdateDate().getTime() + timeOffset - (new Date().getTime()))/1000;

        View expireLabelView = root.findViewById(R.id.expireLabel);
        TextView counterLabelView = (TextView) root.findViewById(R.id.counterLabel);
        View refreshBadgeView = root.findViewById(R.id.refreshBadge);

        if (seconds < 0)
        {
            String expireText = getString(R.string.GenBonusVolumeHeaderCounterExpired);

            // there may be some left over bonus puzzles, only show refresh button
            expireLabelView.setVisibility(View.INVISIBLE);
            counterLabelView.setVisibility(View.VISIBLE);
            refreshBadgeView.setVisibility(View.VISIBLE);

            counterLabelView.setText(expireText);
        }
        else if (seconds > 4 * 24 * 7 * 3600)
        {
            expireLabelView.setVisibility(View.INVISIBLE);
            counterLabelView.setVisibility(View.INVISIBLE);
            refreshBadgeView.setVisibility(View.INVISIBLE);
        }
        else
        {
            String expireText;

            if (seconds < 60)
            {
                expireText = getString(R.string.GenBonusVolumeHeaderCounterExpire1Minute);
            }
            else if (seconds < 60*60)
            {
                // Rounds up by one unit: 125 s gives 3 minutes and exactly 60 s gives 2; from 3541
                // s on, "1 hour" is shown instead.
                long minutes = seconds / 60;
                ++minutes;

                if (seconds > 60*60-60) { // show "in 1 hour"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpire1Hour);
                } else { // show "in y minutes"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpireMinutes, minutes);
                }
            }
            else if (seconds <= 60*60*24)
            {
                // Here 3600..86400 s: 7200 s gives 3 hours, and above 82800 s "1 day" is shown,
                // which also covers exactly 86400.
                long hours = seconds/3600;
                ++hours;

                if (seconds > 60*60*23) { // show "in 1 day"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpire1Day);
                } else { // show "in x hours"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpireHours, hours);
                }
            }
            else if (seconds <= 60*60*24*7)
            {
                // Here 86401..604800 s: 100000 s gives 2 days, and above 518400 s "1 week" is
                // shown.
                long days = seconds/(3600*24);
                ++days;

                if (seconds > 60*60*24*6) { // show "in 1 week"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpire1Week);
                } else { // show "in y days"
                    expireText = getString(R.string.GenBonusVolumeHeaderCounterExpireDays, days);
                }
            }
            else
            {
                // Here 604801..2419200 s: 1,000,000 s gives 2 weeks and the cap 2,419,200 s gives
                // 5.
                long weeks = seconds/(3600*24*7);
                ++weeks;

                // show "in y weeks"
                expireText = getString(R.string.GenBonusVolumeHeaderCounterExpireWeeks, weeks);
            }

            expireLabelView.setVisibility(View.VISIBLE);
            counterLabelView.setVisibility(View.VISIBLE);
            refreshBadgeView.setVisibility(View.INVISIBLE);

            counterLabelView.setText(expireText);
        }

        // The bubble appears only when the list is empty; GONE also removes its space when there
        // are rows.
        root.findViewById(R.id.bubbleLabel).setVisibility(puzzlesAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        this.showTime = GenSettingsActivity.getShowTime();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        GenVolumesManager.Puzzle selectedPuzzle = (GenVolumesManager.Puzzle)l.getItemAtPosition(position);
        // The current puzzle id is stored before the listener is told, and the table is redrawn
        // afterwards.
        GenVolumesManager.getSharedManager().setCurrentPuzzleId(selectedPuzzle.getPuzzleId());

        listener.onPuzzleSelected(selectedPuzzle.getPuzzleId());

        reloadPuzzleTable();
    }

    /*********************************************************************************************
     * Mobile News Handling
     */

    private class MobileNewsWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every link followed in the news page opens through an ACTION_VIEW intent, and
            // returning true keeps the WebView itself on the news page.
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            startActivity(intent);
            return true;
        }

        // this is deprecated in API 24, but shouldOverrideUrlLoading method above isn't available
        // on older API
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded its height can be measured; the answer arrives later
            // through resize.
            requestMobileNewsHeight();
            super.onPageFinished(view, url);
        }
    }

    /**
     * Does nothing when the fragment is detached or has no view.
     */
    public void reloadMobileNews()
    {
        FragmentActivity activity = getActivity();
        View root = getView();

        if (activity == null || root == null)
            return;

        ListView lv = (ListView) root.findViewById(R.id.listview);
        GenVolumesManager manager = GenVolumesManager.getSharedManager();

        String mobileNewsUrl = GenAppUtils.getMobileNewsURL();
        Log.d("reloadMobileNews url: %s", mobileNewsUrl);
        // With no usable URL or no available bonus puzzles the footer is hidden, its frame is
        // shrunk to 10 px and the URL is still loaded so the WebView content is replaced.
        if (mobileNewsUrl == null || mobileNewsUrl.isEmpty() || mobileNewsUrl.equalsIgnoreCase("about:blank")
                || manager.getFamily().getBonusVolume().getAvailablePuzzlesCount() == 0)
        {
            mobileNewsView.setVisibility(View.GONE);

            // clear the web view
            final WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
            resizeMobileNews(10);
            webView.loadUrl(mobileNewsUrl);

            return;
        }

        mobileNewsView.setVisibility(View.VISIBLE);

        final WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);

        // adjust the size of the ListView footer
        int maxHeight = Math.max(webView.getWidth(), webView.getHeight());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || mobileNewsView.getWidth() >= 600 * GenAppUtils.getDeviceDensity())
            maxHeight = Math.min(webView.getWidth()-1, webView.getHeight());
        resizeMobileNews(maxHeight);

        webView.loadUrl(mobileNewsUrl);
    }

    /**
     * Sets the frame height to the content height plus the WebView's top and bottom margins, so
     * the WebView fits inside. Example: 500 with margins 8 and 8 gives 516.
     */
    private void resizeMobileNews(int height)
    {
        WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);
        FrameLayout frame = mobileNewsView.findViewById(R.id.mobileNewsWebFrame);

        View root = getView();
        if (root == null)
            return;

        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        ViewGroup.LayoutParams frameParams = frame.getLayoutParams();

        Log.d("contentHeight = %d", height);

        frameParams.height = height + (webParams.topMargin + webParams.bottomMargin);
        frame.setLayoutParams(frameParams);
    }

    private void requestMobileNewsHeight()
    {
        // Injects a javascript: URL that measures the bounding height of the document element
        // (falling back to the body's parent, then the body) in CSS pixels and passes it to resize
        // with this WebView's hashCode, so replies can be matched to the instance that asked.
        final WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);

        // the page reports its height back through resize()
        webView.loadUrl(
                "javascript:GenPuzzlesBonusListFragment.resize((" +
                        "((t = document.documentElement) || (t = document.body.parentNode)) ? t : document.body" +
                        ").getBoundingClientRect().height, " +
                        webView.hashCode() + ")");
    }

    /**
     * Called from the page on a WebView thread, not the UI thread, so the work is posted to the UI
     * thread and dropped when the fragment has no activity.
     */
    @JavascriptInterface
    public void resize(final float height, final int viewId)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = mobileNewsView.findViewById(R.id.mobileNewsWebView);

                // Replies tagged with another WebView's hashCode are ignored; CSS pixels are
                // turned into device pixels by the density, so 300 at density 2.0 becomes 600.
                if (webView.hashCode() == viewId) {
                    Log.d("GenPuzzlesBonus::resize height=%d valid", (int) (height * GenAppUtils.getDeviceDensity()));
                    resizeMobileNews((int) (height * GenAppUtils.getDeviceDensity()));
                } else {
                    Log.d("GenPuzzlesBonus::resize height=%d **invalid**", (int) (height * GenAppUtils.getDeviceDensity()));
                }
            }
        });
    }

    /*********************************************************************************************
     * Puzzles ListView Adapter
     */

    public class PuzzlesArrayAdapter extends BaseAdapter
    {
        /**
         * The bonus volume's puzzle list, or an empty list when there is no volume; it is replaced
         * on every notifyDataSetChanged.
         */
        private ArrayList<GenVolumesManager.Puzzle> data;
        private LayoutInflater inflater;

        public PuzzlesArrayAdapter(Context context)
        {
            GenVolumesManager.Volume bonusVolume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();

            if (bonusVolume!=null)
                this.data=bonusVolume.getPuzzles();
            else
                this.data=new ArrayList<>();

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void notifyDataSetChanged() {
            GenVolumesManager.Volume bonusVolume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();

            if (bonusVolume!=null)
                this.data=bonusVolume.getPuzzles();
            else
                this.data=new ArrayList<>();

            showTime = GenSettingsActivity.getShowTime();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() { return data.size(); }
        @Override
        public Object getItem(int position) { return data.get(position); }
        @Override
        public long getItemId(int position) { return ((GenVolumesManager.Puzzle) getItem(position)).getPuzzleId().hashCode(); }
        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is passed in.
            View view = (convertView == null) ? inflater.inflate(R.layout.activity_puzzles_list_bonus_item, parent, false) : convertView;
            // Each item must be a BonusPuzzle, or this cast throws.
            GenVolumesManager.BonusPuzzle puzzle = (GenVolumesManager.BonusPuzzle) getItem(position);

            TextView tv;

            tv = (TextView) view.findViewById(R.id.variantLabel);
            tv.setText(GenAppUtils.getLocalizedVariantName(puzzle.getVariant()));

            tv = (TextView) view.findViewById(R.id.difficultyLabel);
            tv.setText(String.format("%s %s", puzzle.getSize(), puzzle.getDifficulty()));

            tv = (TextView) view.findViewById(R.id.timeLabel);
            int time = puzzle.getTime();

            // Time is in seconds and shown as hh:mm:ss, so 3725 becomes 01:02:05.
            if (showTime)
                tv.setText(String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60));
            else
                tv.setText("");

            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
            pb.setMax(100);
            // Progress is a fraction scaled to 0..100, so 0.456 becomes 45.
            pb.setProgress((int)(puzzle.getProgress()*100.0f));

            // Uses the same rounding thresholds as the header, but any negative value is "expired"
            // and there is no upper cap that hides the text.
            long secondsLeft = puzzle.getPublishTotalSeconds() - puzzle.getPublishCurrentSeconds();
            String expireText;

            if (secondsLeft < 0)
            {
                expireText = getString(R.string.GenBonusPuzzleCounterExpired);
            }
            else if (secondsLeft < 60)
            {
                expireText = getString(R.string.GenBonusPuzzleCounterExpire1Minute);
            }
            else if (secondsLeft < 60*60)
            {
                long minutes = secondsLeft / 60;
                ++minutes;

                if (secondsLeft > 60*60-60) { // show "in 1 hour"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpire1Hour);
                } else { // show "in y minutes"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpireMinutes, minutes);
                }
            }
            else if (secondsLeft <= 60*60*24)
            {
                long hours = secondsLeft/3600;
                ++hours;

                if (secondsLeft > 60*60*23) { // show "in 1 day"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpire1Day);
                } else { // show "in x hours"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpireHours, hours);
                }
            }
            else if (secondsLeft <= 60*60*24*7)
            {
                long days = secondsLeft/(3600*24);
                ++days;

                if (secondsLeft > 60*60*24*6) { // show "in 1 week"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpire1Week);
                } else { // show "in y days"
                    expireText = getString(R.string.GenBonusPuzzleCounterExpireDays, days);
                }
            }
            else
            {
                long weeks = secondsLeft/(3600*24*7);
                ++weeks;

                // show "in y weeks"
                expireText = getString(R.string.GenBonusPuzzleCounterExpireWeeks, weeks);
            }

            TextView expireLabelView = (TextView) view.findViewById(R.id.expireLabel);
            expireLabelView.setText(expireText);
            // Red below one day left, which includes expired puzzles.
            expireLabelView.setTextColor(secondsLeft < 3600*24 ? 0xFFC51015 : Color.BLACK);

            float currPrecentage = puzzle.getPublishCurrentPercentage();
            // Converts the elapsed publish fraction into the fraction remaining.
            currPrecentage = 1 - currPrecentage;

            // Eight segments of 1/8 each; segment i is fully opaque when i*0.125 is below the
            // remaining fraction. Example: elapsed 0.4 leaves 0.6, so segments 0..4 are opaque and
            // 5..7 dimmed to 0.3.
            for (int i = 0 ; i < 8 ; i++)
            {
                // Segment views are looked up by the names expireView1 to expireView8.
                View expireView = view.findViewById(GenAppUtils.getRId("id", "expireView" + Integer.toString(i + 1)));
                expireView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.family_color, null));
                expireView.setAlpha(i * 0.125f < currPrecentage ? 1 : 0.3f);
            }

            ImageView nowSolvingImage = (ImageView)view.findViewById(R.id.nowSolvingImage);
            // Marks the row whose puzzle id equals the manager's playing puzzle id.
            nowSolvingImage.setVisibility(puzzle.getPuzzleId().equals(GenVolumesManager.getSharedManager().getPlayingPuzzleId()) ? View.VISIBLE : View.INVISIBLE);

            ImageView thumbnailImage = (ImageView)view.findViewById(R.id.thumbnailImage);
            Bitmap thumbnail = puzzle.getSmallThumbnail();

            // Falls back to the bitmap drawn in onCreateView.
            thumbnailImage.setImageBitmap(thumbnail != null ? thumbnail : defaultThumbnail);

            return view;
        }
    }
}
