/*
 * Runs a help screen with three tabs. Two tabs load localized HTML pages from the app's assets
 * into one WebView. The third shows a list of actions (share, feedback email, store rating,
 * publisher search, website) followed by an app name and version row. whoWasPressed records the
 * active tab, and each display path calls enableDisableButtons first. The More list is built on
 * its first press, and the list and the WebView are swapped by visibility and bringToFront. List
 * taps are dispatched by row position, so the order in which items are added must match the action
 * constants.
 */
package com.valvodex.generic;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class GenHelpActivity extends GenericDialog {

    protected Button   howToButton;
    protected Button   techniquesButton;
    protected Button   helpMoreButton ;
    
    protected WebView  webView;
    
    /**
     * Is 1 until the More list has been built once and 2 afterwards, which keeps moreList from
     * gaining duplicate rows on later presses.
     */
    private int  helpMoreFirst;
    /**
     * Is looked up only on the first More press, so it stays null until then; the other tab
     * listeners touch it only when the More tab was active.
     */
    private ListView helpMoreList;
    
    /**
     * Holds one of the WHO_WAS_ values; it drives enableDisableButtons and tells the tab listeners
     * whether the list must be hidden.
     */
    int whoWasPressed;
    final int SHARE_THIS_APP = 0;
    final int EMAIL_FEEDBACK = 1;
    final int RATE_AND_REVIEW = 2;
    final int MORE_GAMES = 3;
    final int VISIT_OUR_WEBSITE = 4;
    
    /**
     * Type tags returned by Item.itemType, so getView knows which row layout to inflate and which
     * class to cast to.
     */
    final int MORE_HELP_ITEM = 1;
    final int MORE_HELP_SECTION = 2;
    final int MORE_HELP_COPYRIGHT = 3;
    
    final int WHO_WAS_HOWTO = 1;
    final int WHO_WAS_TECHNIQ = 2;
    final int WHO_WAS_MORE = 3;
    /**
     * Backing list for the More adapter; it is filled once by populateMoreHelpList and read by
     * position in getView.
     */
    private ArrayList<Item> moreList =new ArrayList<Item>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
                
        // inflate layout
        setContentView(R.layout.activity_help_view);
        
        // set the title drawable
        this.setCustomTitleDrawable(R.drawable.title_help);
        
        howToButton = (Button)findViewById(R.id.howToButton);
        howToButton.setOnClickListener(howToListener);
        
        techniquesButton = (Button)findViewById(R.id.techniquesButton);
        techniquesButton.setOnClickListener(techniquesListener);

        helpMoreButton = (Button)findViewById(R.id.moreButton);
        helpMoreButton.setOnClickListener(helpMoreListener);
        
        webView = (WebView)findViewById(R.id.helpWebView);
        
        // Make sure the webview background is always transparent
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        
        // Start on the how-to tab, with the More list not yet built.
        whoWasPressed=WHO_WAS_HOWTO;
        helpMoreFirst=1;
        howToHelpDisplay();
    }

    
    /**
     * Marks the active tab: the pressed button is disabled and gets family_color, and the other
     * two are enabled with family_color_mid. Any value outside the three WHO_WAS_ constants is
     * treated as how-to.
     */
    protected void enableDisableButtons() {
     
        Button pressedButton,notPressedButton1,notPressedButton2;
        switch (whoWasPressed) {
            case WHO_WAS_HOWTO:
                pressedButton=howToButton;
                notPressedButton1=techniquesButton;
                notPressedButton2=helpMoreButton;
                break;
            case WHO_WAS_TECHNIQ:
                pressedButton=techniquesButton; 
                notPressedButton1=howToButton;
                notPressedButton2=helpMoreButton;
                break;
            case WHO_WAS_MORE:
                pressedButton=helpMoreButton; 
                notPressedButton1=techniquesButton;
                notPressedButton2=howToButton;
                break;
            default:
                pressedButton=howToButton;
                notPressedButton1=techniquesButton; 
                notPressedButton2=helpMoreButton;
        }
        // A disabled button ignores taps, so pressing the tab already shown does nothing.
        pressedButton.setEnabled(false);
        notPressedButton1.setEnabled(true);
        notPressedButton2.setEnabled(true);
        pressedButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color, null));
        notPressedButton1.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null));
        notPressedButton2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.family_color_mid, null));

    }

    protected void howToHelpDisplay() {
        
        enableDisableButtons();
        
        String rulesFilePathFmt = "help/html/rules.html";
        String rulesFilePath = GenAppUtils.getLocalizedAssetPath(rulesFilePathFmt);
        webView.loadUrl(String.format("file:///android_asset/%s", rulesFilePath));
        
    }
    
    private View.OnClickListener howToListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            // helpMoreList is still null if More was never pressed, so it is hidden only when
            // leaving the More tab, which guarantees it exists.
            if (whoWasPressed==WHO_WAS_MORE){
                helpMoreList.setVisibility(View.INVISIBLE);
            }
            whoWasPressed=WHO_WAS_HOWTO; 
            // Raises the WebView above the list, undoing the bringToFront in
            // populateMoreHelpListView.
            webView.bringToFront();
            howToHelpDisplay();
        }
    };
    
    protected void techniquesHelpDisplay() {

        enableDisableButtons();
        
        String techniFilePathFmt = "help/html/techniques.html";
        String techniFilePath = GenAppUtils.getLocalizedAssetPath(techniFilePathFmt);
        webView.loadUrl(String.format("file:///android_asset/%s", techniFilePath));
        
    }

    
    private View.OnClickListener techniquesListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (whoWasPressed==WHO_WAS_MORE){
                helpMoreList.setVisibility(View.INVISIBLE);
            }
            whoWasPressed=WHO_WAS_TECHNIQ;
            webView.bringToFront();
            techniquesHelpDisplay();
        }
    };
    
    private View.OnClickListener helpMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
               
             whoWasPressed=WHO_WAS_MORE;
             // Blanks the WebView so the previous page is not left behind the list.
             webView.loadUrl("about:blank");
             helpMoreProcess();
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        // Reuses the dialog menu's done item, retitled as Close.
        final MenuItem menuItem = (MenuItem) menu.findItem(R.id.button_done);
        menuItem.setTitle(R.string.GenButtonTitleClose);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Every menu item closes the screen; calling the transition override after finish replaces
       // the default exit with a downward slide.
       this.finish();
       overridePendingTransition(R.anim.slide_none,R.anim.slide_out_down);
       return (true);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide-out as the menu close.
        this.overridePendingTransition(R.anim.slide_none,R.anim.slide_out_down);
    }
    
    private void helpMoreProcess() {
        
        enableDisableButtons();
        
        // First press only: fill moreList, look up the list view and attach the tap listener;
        // later presses just attach a new adapter.
        if (helpMoreFirst==1){
            helpMoreFirst=2;
            populateMoreHelpList();
            helpMoreList = ((ListView)findViewById(R.id.helpMoreListView));
            helpMoreList.setOnItemClickListener(helpMoreListListener);
        }
        populateMoreHelpListView();
    }
        
    /**
     * Header row carrying a string resource id; a header at position 0 has its separator line made
     * transparent.
     */
    public class MoreHelpSection  implements Item {
        private int header;
        public MoreHelpSection(int h){
            this.header=h;
        }
        public int getHeader(){
            return this.header;
        }
        
        public int itemType() {
            return MORE_HELP_SECTION;         
        }
    }
    
    /**
     * Row with no data of its own; getView fills in the app name and version when it draws it.
     */
    public class MoreHelpCopyright  implements Item {

        public MoreHelpCopyright(){}
        
        public int itemType() {
            return MORE_HELP_COPYRIGHT;         
        }
    }
    
    /**
     * Action row holding a string resource id for its label and a drawable id for its icon.
     */
    public class MoreHelpItem implements Item {
        private int moreOption;
        private int iconId;
        
        public MoreHelpItem(int amoreOption, int aIconId) {
            this.moreOption = amoreOption;
            this.iconId = aIconId;
        }

        public int getMoreOption() {
            return moreOption;
        }
        public void setMoreOption(int amoreOption) {
            this.moreOption = amoreOption;
        }
        public int getIconId() {
            return iconId;
        }
        public void setIconId(int aiconId) {
            this.iconId = aiconId;
        }
        
        public int itemType() {
            return MORE_HELP_ITEM;          
        }
    }
    
    /**
     * Common type of moreList entries; itemType returns one of the MORE_HELP_ constants.
     */
    public interface Item{
        int itemType();
    }
    
    private class MoreHelpListAdapter extends ArrayAdapter<Item> { 
    
        private LayoutInflater vi;
        
        public MoreHelpListAdapter(Context context,ArrayList<Item> helpMoreList) {
            super(context, 0, helpMoreList);
           vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {  
            
            View v = convertView;
            // Reads the activity's moreList rather than the adapter's own copy; these are the same
            // list because populateMoreHelpListView passes moreList in.
            Item p = moreList.get(position);
            // A null entry returns convertView unchanged.
            if (p == null) {
                return v;
            }
            // Each call inflates a fresh row in the layout for the item's type; convertView is not
            // reused.
            if (p.itemType()==MORE_HELP_SECTION) {
                MoreHelpSection aSectionItem = (MoreHelpSection)p;
                v = vi.inflate(R.layout.activity_help_more_section_item,parent,false);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                TextView st = (TextView)v.findViewById(R.id.helpMoreSectionTextView);
                st.setText((int)aSectionItem.getHeader());
                // At the top of the list the separator is made transparent, so no line is drawn
                // above the first header.
                if (position ==0) {
                    View sv = (View)v.findViewById(R.id.helpMoreSectionLine);
                    sv.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
                }
            } else if (p.itemType()==MORE_HELP_COPYRIGHT) {
                v = vi.inflate(R.layout.activity_help_more_copyright_item,parent,false);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                // Name and version are formatted into string resources each time the row is drawn.
                String appName = GenHelpActivity.this.getString(R.string.GenHelpMoreLabelAppNameFmt, GenAppUtils.getLocalizedFamilyName());
                TextView logo =(TextView)v.findViewById(R.id.helpMoreNameTextView);
                logo.setText(appName);

                String appVersion = GenHelpActivity.this.getString(R.string.GenHelpMoreLabelAppVersionFmt, GenAppUtils.getAppVersionName());
                TextView version =(TextView)v.findViewById(R.id.helpMoreVersionTextView);
                version.setText(appVersion);
                
            } else {
                MoreHelpItem aMoreItem = (MoreHelpItem)p;
                v = vi.inflate(R.layout.activity_help_more_list_item,parent,false);
                ImageView i = (ImageView)v.findViewById(R.id.moreHelpItemImageView);
                i.setImageResource((int)aMoreItem.getIconId());
                TextView t = (TextView)v.findViewById(R.id.moreHelpItemTextView);
                t.setText((int)aMoreItem.getMoreOption());
            }
            return v;  
        }  
    }  
    
    private void populateMoreHelpList() {
        moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelShareThisApp,R.drawable.morebutton_sharethisapp));
        moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelEmailFeedback,R.drawable.morebutton_feedback));
        moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelRateAndReview,R.drawable.morebutton_rate));
        moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelMoreGames,R.drawable.morebutton_moregames));
        moreList.add(new MoreHelpItem(R.string.GenHelpMoreLabelVisitOurWebsite,R.drawable.morebutton_visitsite));
        moreList.add(new MoreHelpCopyright());
    }

    
    private AdapterView.OnItemClickListener helpMoreListListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            switch(pos){
                case SHARE_THIS_APP:
                    shareThisApp();
                    break;
                case EMAIL_FEEDBACK:
                    sendFeedbackEmail();
                    break;
                case RATE_AND_REVIEW:
                case MORE_GAMES:
                    rateReviewMore(pos);              
                    break;
                case VISIT_OUR_WEBSITE:
                     visitOurWebSite(); 
                     break;
              default:
            }
        }
    };
    
    private void populateMoreHelpListView() {

        // Builds a new adapter over the same moreList on every More press, then shows the list and
        // raises it above the WebView.
        MoreHelpListAdapter adapter = new MoreHelpListAdapter(this, moreList);
        helpMoreList.setAdapter(adapter);
        helpMoreList.setVisibility(View.VISIBLE);
        helpMoreList.bringToFront();
    }
    
    /**
     * @return  formatted String with Market URL for this app
     * @throws  PackageManager.NameNotFoundException
     */
    private String getGoogleUrl() throws PackageManager.NameNotFoundException {
    
        // The %% escape survives formatting as %3D, a URL-encoded equals sign, so the result ends
        // in id=<package>&referrer=utm_source%3Dsharethisapp.
        PackageManager pacman = getPackageManager();
        // Get an instance of PackageManager
        PackageInfo pacInfo = pacman.getPackageInfo(getPackageName(), 0);
        // Get info for this app
        
        String googleUrlFmt = "https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3Dsharethisapp";
        // Format the Market URL
        return String.format(googleUrlFmt, pacInfo.packageName);
    }

    /**
     * @return  formatted String with Amazon URL for this app
     * @throws  PackageManager.NameNotFoundException
     */
    @SuppressWarnings("unused")
    private String getAmazonUrl() throws PackageManager.NameNotFoundException {
    
        PackageManager pacman = getPackageManager();
        // Get an instance of PackageManager
        PackageInfo pacInfo = pacman.getPackageInfo(getPackageName(), 0);
        // Get info for this app
        
        String amazonUrlFmt = "http://www.amazon.com/gp/mas/dl/android?p=%s";
        
        // Format the Amazon URL
        return String.format(amazonUrlFmt, pacInfo.packageName);
    }
 
    /**
     * Allow user to share the current app (via text, email, etc.)
     */
    private void shareThisApp() {
    
        Resources res = getResources();
        
        String url;
        // If the package lookup fails, the share still goes ahead instead of aborting.
        try {
            url = getGoogleUrl();
        } catch (PackageManager.NameNotFoundException e1) {
            url = "";
        }
        // Get the app's web link URL.
        
        String familyName = GenAppUtils.getLocalizedFamilyName();
        
        // A plain-text ACTION_SEND is wrapped in createChooser, so the user picks the target app
        // each time.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        String subjectString = res.getString(R.string.GenHelpMoreTitleShareOnEmail, familyName);
        
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);

        // The message format receives the family name and the URL, in that order.
        String msg = res.getString(R.string.GenHelpMoreMessageShareFmt, familyName, url);
        
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        // Set the message
        
        sendIntent.setType("text/plain");
        // Set the type

        startActivity(Intent.createChooser(sendIntent, getString(R.string.GenHelpMoreChooserShareTitle)));
        // Launch the share / message activity
    }
    
    /**
     * Allow user to send feedback.
     * Start an activity for this to prompt user to choose the email program and account to create the feedback email from.
     */
    private void sendFeedbackEmail() {
        
        String familyName = GenAppUtils.getLocalizedFamilyName();
        String version = GenAppUtils.getAppVersionName();

        String title = getString(R.string.GenHelpMoreTitleFeedbackEmail, familyName, version);
        // Format the email title

        String to = getString(R.string.GenHelpMoreFeedbackEmailRecipient);
        // The email recipient
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array of recipients, and the message/rfc822 type limits the
        // chooser to apps that handle email messages.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.setType("message/rfc822");
        // Set the email params
        
        // Build the chooser to prompt the user to select the email program
        startActivity(Intent.createChooser(emailIntent, getString(R.string.GenHelpMoreChooserEmailTitle)));
    }
    
    /**
     * Launch the Rate & Review page of the Market, or the publisher's apps search if x is MORE_GAMES
     * 
     * @param x RATE_AND_REVIEW or MORE_GAMES
     */
    private void rateReviewMore(int x) {
        PackageManager pacman = getPackageManager();
        PackageInfo pacInfo = null;
        try {
            pacInfo = pacman.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        Uri marketLinkUri;
        Uri googleLinkUri;
        
        // Any x other than RATE_AND_REVIEW takes the publisher-search branch.
        if (x == RATE_AND_REVIEW) {
            marketLinkUri = Uri.parse("market://details?id=" + pacInfo.packageName);
            googleLinkUri = Uri.parse("http://play.google.com/store/apps/details?id=" + pacInfo.packageName);
        } else { // (x == MORE_GAMES)
            marketLinkUri = Uri.parse("market://search?q=pub:Example+Studio");
            googleLinkUri = Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio");
        }
        
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketLinkUri);
        // The market: scheme needs an installed store app. When none handles it, startActivity
        // throws ActivityNotFoundException and the same target is opened as a web URL instead.
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent googleIntent = new Intent(Intent.ACTION_VIEW, googleLinkUri);
            startActivity(googleIntent);
        }
    }

    private void visitOurWebSite() {
        // Opens the site in whichever app handles ACTION_VIEW for http links.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gamestudio.example/index.aspx?url=home&src=androidapps"));
        startActivity(browser);
    }
}
