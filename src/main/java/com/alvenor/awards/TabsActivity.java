/*
 * Runs the app's five-tab main screen on a FragmentTabHost, passing launch-intent extras to the
 * main and vote fragments as arguments and changing the top bar whenever the tab changes. Scroll
 * listeners, handed out through getters, feed AutoSlideTabLayout, which slides the bottom tab bar
 * out while content scrolls down and back in when it scrolls up. Season JSON from the intent or
 * saved state sets the vote tab's result button, and notice JSON can open a dialog that links to a
 * web page. A static instance and the one-shot goNewsTab/goVoteTab values let other screens switch
 * tabs and pass a value along.
 */
package com.alvenor.awards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.charge.ChargeFreeFragment;
import com.alvenor.awards.main.MainFragment;
import com.alvenor.awards.news.NewsFragment;
import com.alvenor.awards.settings.SettingsFragment;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.vote.VoteFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class TabsActivity extends BaseActivity {

    private static final String TAG = TabsActivity.class.getSimpleName();
    private final String STATE_JSON_SEASON_INFO = "stateJsonSeasonInfo";
    private final int SCROLLING_Y_OFFSET = 10;
    private final int TAB_LAYOUT_ANI_DURATION = 100;
    /**
     * Only the main and vote tabs turn this on. Every tab change first turns it off, so the other
     * tabs keep the bar fixed in view.
     */
    private boolean misEnableSlideTabLayout = true;
    private long mlBackKeyPressedTime = 0;
    /**
     * Set by goNewsTab and cleared by the first getSelectedNewsTabUrl call, so the news tab sees
     * the URL once.
     */
    private String msSelectedNewsTabUrl = null;
    private String msSelectedAwardType = null;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a
     * newer activity's reference is never wiped.
     */
    private static TabsActivity self;
    private String msJsonSeason = null;
    private FragmentTabHost mTabHost;
    private TabWidget mTabWidget;
    private String msNotiURL;
    private String msVoteTRButtonUrl = null;
    private String msVoteTRButtonTitle = null;
    private String msVoteTRButtonSeasonType = null;
    private boolean mIsShowVoteTRButton = false;
    private boolean mIsShowChargeButton = false;

    /**
     * Each change first shows the bar and stops auto-sliding, then builds the top bar for the
     * chosen tag. The vote tab shows its result icon only when the last parsed season JSON had
     * IsShowButton = Y.
     */
    private TabHost.OnTabChangeListener mTabChangedListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            setDisableSlideTabLayoutAndShow();
            if (tabId.equals(getString(R.string.tab_tag1))) {
                setFirstTopBar();
            } else if (tabId.equals(getString(R.string.tab_tag2))) {
                if (mIsShowVoteTRButton) {
                    setTopBar(getString(R.string.title_vote), ICON_TYPE.CUSTOMER_CENTER, null, ICON_TYPE.RESULT_TOTAL, mResultTotalClickListener);
                } else {
                    setTopBar(getString(R.string.title_vote), ICON_TYPE.CUSTOMER_CENTER, null, ICON_TYPE.NONE, null);
                }
                setTitleSize(getResources().getDimensionPixelSize(R.dimen.text_size_very_big));
                setEnableSlideTabLayout(true);
                slideTabLayoutToTop();
            } else if (tabId.equals(getString(R.string.tab_tag3))) {
                setTopBar(getString(R.string.title_charge), ICON_TYPE.CHARGE_GUIDE, ICON_TYPE.CUSTOMER_CENTER);
                setTitleSize(getResources().getDimensionPixelSize(R.dimen.text_size_very_big));
            } else if (tabId.equals(getString(R.string.tab_tag4))) {
                setTopBar(getString(R.string.title_news), ICON_TYPE.CUSTOMER_CENTER, ICON_TYPE.NONE);
                setTitleSize(getResources().getDimensionPixelSize(R.dimen.text_size_very_big));
            } else if (tabId.equals(getString(R.string.tab_tag5))) {
                setTopBar(getString(R.string.title_settings), ICON_TYPE.NONE, ICON_TYPE.NONE);
                setTitleSize(getResources().getDimensionPixelSize(R.dimen.text_size_very_big));
            }
        }
    };

    private NestedScrollView.OnScrollChangeListener mScrollChangeListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            AutoSlideTabLayout(scrollX, scrollY, oldScrollX, oldScrollY);
        }
    };

    /**
     * RecyclerView gives only deltas, so the old offset is current minus delta, e.g. offset 240
     * with dy 30 gives old 210.
     */
    private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int nScrollX = recyclerView.computeHorizontalScrollOffset();
            int nScrollY = recyclerView.computeVerticalScrollOffset();
            int oldnScrollX = nScrollX - dx;
            int oldnScrollY = nScrollY - dy;
            AutoSlideTabLayout(nScrollX, nScrollY, oldnScrollX, oldnScrollY);
        }
    };

    /**
     * Opens the ButtonURL from the last successful setSeasonInfo; it is attached only while
     * mIsShowVoteTRButton is true.
     */
    private View.OnClickListener mResultTotalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TabsActivity.this, WebBrowserActivity.class);
            intent.putExtra("url", msVoteTRButtonUrl);
            startActivity(intent);
        }
    };

    /**
     * msNotiURL is filled by showNotiAlert before the dialog appears, so this opens that notice's
     * link.
     */
    private DialogInterface.OnClickListener mLinkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            Intent intent = new Intent(TabsActivity.this, WebViewActivity.class);
            intent.putExtra("title", "Notice");
            intent.putExtra("url", msNotiURL);
            startActivity(intent);
        }
    };

    @Override
    public void onDestroy() {
        // getInstance then no longer hands out a destroyed activity.
        if (self == this) self = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        // Set before setupTabs so fragments created by the tab host can already reach this
        // activity through getInstance.
        self = this;
        mTabHost = findViewById(android.R.id.tabhost);
        mTabWidget = findViewById(android.R.id.tabs);
        setupTabs();

        // setupTabs has already applied the intent's SeasonInfo; the saved JSON is parsed
        // afterwards and so overrides it after recreation.
        if (savedInstanceState != null) {
            setSeasonInfo(savedInstanceState.getString(STATE_JSON_SEASON_INFO));
        }

        showNotification(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();

        mTabWidget.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tab taps are blocked while paused and enabled again in onResume.
        mTabWidget.setEnabled(false);
    }

    private void setupTabs() {
        if (mTabHost == null) {
            return;
        }
        // setup must run before addTab; fragments are placed in the tabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        final String TAG_TAB1 = getString(R.string.tab_tag1);
        final String TAG_TAB2 = getString(R.string.tab_tag2);
        final String TAG_TAB3 = getString(R.string.tab_tag3);
        final String TAG_TAB4 = getString(R.string.tab_tag4);
        final String TAG_TAB5 = getString(R.string.tab_tag5);

        View tab1 = View.inflate(this, R.layout.view_tab, null);
        View tab2 = View.inflate(this, R.layout.view_tab, null);
        View tab3 = View.inflate(this, R.layout.view_tab, null);
        View tab4 = View.inflate(this, R.layout.view_tab, null);
        View tab5 = View.inflate(this, R.layout.view_tab, null);

        ImageView imgTabIcon1 = tab1.findViewById(R.id.imgTabIcon);
        ImageView imgTabIcon2 = tab2.findViewById(R.id.imgTabIcon);
        ImageView imgTabIcon3 = tab3.findViewById(R.id.imgTabIcon);
        ImageView imgTabIcon4 = tab4.findViewById(R.id.imgTabIcon);
        ImageView imgTabIcon5 = tab5.findViewById(R.id.imgTabIcon);

        imgTabIcon1.setImageResource(R.drawable.drawable_tab_1);
        imgTabIcon2.setImageResource(R.drawable.drawable_tab_2);
        imgTabIcon3.setImageResource(R.drawable.drawable_tab_3);
        imgTabIcon4.setImageResource(R.drawable.drawable_tab_4);
        imgTabIcon5.setImageResource(R.drawable.drawable_tab_5);

        // Only the main and vote tabs get arguments; both receive the same candidate tab name and
        // type arrays, and the other three tabs get null.
        Bundle mainBundle = new Bundle();
        Bundle voteBundle = new Bundle();

        Intent intent = getIntent();

        mainBundle.putString("WinnerInfo", intent.getStringExtra("WinnerInfo"));
        mainBundle.putString("HeadLine", intent.getStringExtra("HeadLine"));
        mainBundle.putString("SNSLink", intent.getStringExtra("SNSLink"));
        mainBundle.putStringArray("CandidateTabName", intent.getStringArrayExtra("CandidateTabName"));
        mainBundle.putStringArray("CandidateTabType", intent.getStringArrayExtra("CandidateTabType"));

        voteBundle.putString("SeasonInfo", intent.getStringExtra("SeasonInfo"));
        voteBundle.putStringArray("CandidateTabName", intent.getStringArrayExtra("CandidateTabName"));
        voteBundle.putStringArray("CandidateTabType", intent.getStringArrayExtra("CandidateTabType"));

        // The order of addTab sets the indexes used by setCurrentTab, goVoteTab (1) and goNewsTab
        // (3).
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TAB1).setIndicator(tab1), MainFragment.class, mainBundle);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TAB2).setIndicator(tab2), VoteFragment.class, voteBundle);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TAB3).setIndicator(tab3), ChargeFreeFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TAB4).setIndicator(tab4), NewsFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TAB5).setIndicator(tab5), SettingsFragment.class, null);

        // setOnTabChangedListener does not run for the tab already showing, so the first top bar
        // is set directly.
        mTabHost.setOnTabChangedListener(mTabChangedListener);
        setFirstTopBar();

        setSeasonInfo(intent.getStringExtra("SeasonInfo"));
        showNotiAlert(intent.getStringExtra("NotiInfo"));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showNotification(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the season JSON is saved; notice and one-shot tab values are not kept.
        if (msJsonSeason != null) {
            outState.putString(STATE_JSON_SEASON_INFO, msJsonSeason);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // 2초안에 두번 클릭을 하지 않으면 Toast 띄우고, 2번 누르면 종료되도록 한다.
        if (System.currentTimeMillis() > mlBackKeyPressedTime + 2000) {
            mlBackKeyPressedTime = System.currentTimeMillis();
            AlertDialogManager.showToast(this, R.string.alert_confirm_finish);
            return;
        }
        super.onBackPressed();
    }

    /**
     * A change must be more than SCROLLING_Y_OFFSET to count: old 100 to new 115 hides the bar,
     * old 100 to new 105 does nothing. At offset 0 the bar always comes back.
     */
    public void AutoSlideTabLayout(int nScrollX, int nScrollY, int oldnScrollX, int oldnScrollY) {
        if (misEnableSlideTabLayout) {
            if (nScrollY != 0) {
                if (oldnScrollY + SCROLLING_Y_OFFSET < nScrollY) {  // scroll up
                    if (mTabWidget.getVisibility() == View.VISIBLE) {
                        slideTabLayoutToBottom();
                    }
                } else if (oldnScrollY - SCROLLING_Y_OFFSET > nScrollY) { // scroll down
                    if (mTabWidget.getVisibility() == View.GONE) {
                        slideTabLayoutToTop();
                    }
                }
            } else {
                if (mTabWidget.getVisibility() == View.GONE) {
                    slideTabLayoutToTop();
                }
            }
        }
    }

    /**
     * This returns the instance stored by the most recent onCreate, or null once it is destroyed.
     */
    public static TabsActivity getInstance() {
        return self;
    }

    /**
     * The main tab title size depends on the upper-cased language code, e.g. "ko" becomes KO and
     * uses the Korean size.
     */
    private void setFirstTopBar() {
        setTopBar(getString(R.string.title_main), ICON_TYPE.GUIDE, ICON_TYPE.NONE);

        String lang = LocaleUtil.getLanguage().toUpperCase();
        if ("KO".equals(lang)) {
            setTitleSize(getResources().getDimensionPixelSize(R.dimen.main_title_text_size_ko));
        } else if ("ZH".equals(lang)) {
            setTitleSize(getResources().getDimensionPixelSize(R.dimen.main_title_text_size_zh));
        } else {
            setTitleSize(getResources().getDimensionPixelSize(R.dimen.main_title_text_size_other));
        }

        setEnableSlideTabLayout(true);
        slideTabLayoutToTop();
    }

    private void showNotification(Intent intent) {

        // Shows IntentExtraMsg as a dialog on both create and onNewIntent; a null or empty message
        // shows nothing.
        if (null != intent) {
            final String sMsg = intent.getStringExtra("IntentExtraMsg");
            intent.getStringExtra("IntentExtraType");

            if (null != sMsg && !"".equals(sMsg)) {
                AlertDialogManager.showAlertDialog(TabsActivity.this, sMsg);
            }
        }
    }

    public RecyclerView.OnScrollListener getRecyclerViewScrollListener() {
        return mRecyclerViewScrollListener;
    }

    public NestedScrollView.OnScrollChangeListener getNestedScrollViewScrollListener() {
        return mScrollChangeListener;
    }

    /**
     * Called on every tab change, so switching tabs never leaves the bar hidden.
     */
    public void setDisableSlideTabLayoutAndShow() {
        setEnableSlideTabLayout(false);
        slideTabLayoutToTop();
    }

    public void setEnableSlideTabLayout(boolean enable) {
        misEnableSlideTabLayout = enable;
    }

    public boolean isEnableSlideTabLayout() {
        return misEnableSlideTabLayout;
    }

    /**
     * Visibility goes to GONE at once while the animation moves the bar down by its height; the
     * visibility check makes repeated calls do nothing.
     */
    public void slideTabLayoutToBottom() {
        if (mTabWidget.getVisibility() == View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mTabWidget.getHeight());
            anim.setDuration(TAB_LAYOUT_ANI_DURATION);
            anim.setFillBefore(true);
            mTabWidget.startAnimation(anim);
            mTabWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of slideTabLayoutToBottom: the bar becomes VISIBLE and slides up from its own height
     * to 0; calling it while already visible does nothing.
     */
    public void slideTabLayoutToTop() {
        if (mTabWidget.getVisibility() == View.GONE) {
            TranslateAnimation anim = new TranslateAnimation(0, 0, mTabWidget.getHeight(), 0);
            anim.setDuration(TAB_LAYOUT_ANI_DURATION);
            anim.setFillAfter(true);
            mTabWidget.startAnimation(anim);
            mTabWidget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Index follows the addTab order in setupTabs, 0 to 4.
     */
    public void setCurrentTab(int index) {
        mTabHost.setCurrentTab(index);
    }

    /**
     * Stores the URL before switching so it is ready when the news tab reads it.
     */
    public void goNewsTab(String url) {
        msSelectedNewsTabUrl = url;
        mTabHost.setCurrentTab(3);
    }

    /**
     * Returns the pending URL and clears it, so a second call gives null.
     */
    public String getSelectedNewsTabUrl() {
        String url = msSelectedNewsTabUrl;
        msSelectedNewsTabUrl = null;
        return url;
    }

    /**
     * Works like goNewsTab, with index 1 being the vote tab.
     */
    public void goVoteTab(String awardType) {
        msSelectedAwardType = awardType;
        mTabHost.setCurrentTab(1);
    }

    /**
     * Read-once like getSelectedNewsTabUrl: returns the stored award type and then clears it.
     */
    public String getSelectedAwardType() {
        String awardType = msSelectedAwardType;
        msSelectedAwardType = null;
        return awardType;
    }

    /**
     * All four keys are required; if one is missing, getString throws, the catch logs it and no
     * dialog appears. Noti_URL is stored before the flags are checked, for mLinkClickListener.
     */
    public void showNotiAlert(String sJson) {
        try {
            JSONObject json = new JSONObject(sJson);
            String sIsNoti = json.getString("IsNoti");
            String sMsg = json.getString("Msg");
            String sIsNotiURL = json.getString("IsNoti_URL");
            msNotiURL = json.getString("Noti_URL");

            // IsNoti = Y shows the message; IsNoti_URL = Y adds a confirm button that opens the
            // link.
            if (sIsNoti.toUpperCase().equals("Y")) {
                if (sIsNotiURL.toUpperCase().equals("Y")) {
                    AlertDialogManager.showAlertDialog(this, sMsg, getString(R.string.alert_confirm), mLinkClickListener, getString(R.string.alert_cancel), null);
                } else {
                    AlertDialogManager.showAlertDialog(this, sMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument leaves all season state unchanged. A missing key stops parsing: fields
     * assigned before it keep their new values, while msJsonSeason keeps the previous JSON.
     */
    public void setSeasonInfo(String sJson) {
        if (sJson != null) {
            try {
                JSONObject json = new JSONObject(sJson);
                msVoteTRButtonUrl = json.getString("ButtonURL");
                msVoteTRButtonTitle = json.getString("ButtonTitle");
                msVoteTRButtonSeasonType = json.getString("CurrentSeason");
                mIsShowVoteTRButton = json.getString("IsShowButton") == null ? false : "Y".equals(json.getString("IsShowButton").toUpperCase());
                mIsShowChargeButton = json.getString("IsShowChargeButton") == null ? false : "Y".equals(json.getString("IsShowChargeButton").toUpperCase());
                // Stored only after every key has been read, so onSaveInstanceState saves JSON
                // that parsed fully.
                msJsonSeason = sJson;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
