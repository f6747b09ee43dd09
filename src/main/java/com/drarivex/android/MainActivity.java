/*
 * Runs the home screen: a ViewPager of fragments from HomeFragmentPagerAdapter, a row of four
 * TabButtons kept in step with it by index, and a floating add button that opens
 * FinanceAddActivity. onCreate first checks the stored user id. If none is valid, it upgrades the
 * older preference store, or hands off to SplashActivity before any layout exists. It then starts
 * background start-up work on a thread pool and wires up the UI. Pages are found by a fragment tag
 * built from the pager id and page index. The "Me" tab badge is read from a bound feed service
 * each time the page changes.
 */
package com.drarivex.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drarivex.android.adapter.HomeFragmentPagerAdapter;
import com.drarivex.android.fragments.Unselectable;
import com.drarivex.android.preference.AppSharedPreferenceV1;
import com.drarivex.android.runnable.GetcaiUploadPicListener;
import com.drarivex.android.service.IFeedBinder;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.TabButton;
import com.drarivex.android.util.ChannelUtil;
import com.drarivex.android.util.ServiceUtil;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.pi.common.api.GetWPasswordApi;
import com.pi.common.fragment.MemoryReducable;
import com.pi.common.fragment.Refreshable;
import com.pi.common.fragment.Selectable;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.location.PiLocationListener;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.UploadPicRunnable;
import com.drarivex.android.util.ApplicationUtil;
import com.drarivex.android.util.LogUtil;
import com.pi.common.util.NativeUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.SystemLogUtil;
import com.pi.common.util.ThreadPoolUtil;

public class MainActivity extends FragmentActivity {

    /**
     * Set up in InitTabHost; stays null if onCreate returned early for the splash screen, which
     * getActiveFragment guards against.
     */
    private HomeFragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private TabButton tbtnFinance;
    private TabButton tbtnFollowFeed;
    private TabButton tbtnTop;
    private TabButton tbtnMe;
    /**
     * Created and shown by CheckHandler for message 11 and dismissed by it for any other message.
     */
    ProgressDialog pdDialog;

    private FrameLayout flAddFinance;

    private ImageView ivAddFinanceHighlight;// 拍摄提示图片
    private Animation addFinanceHighlightAnim;// 拍摄提示图片闪烁动画
    /**
     * Hides the hint image when its blink animation ends, so each cameraHighlight call shows the
     * hint once.
     */
    private Animation.AnimationListener addFinanceHighlightListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ivAddFinanceHighlight.setVisibility(View.GONE);
        }
    };

    /**
     * Guards the add button against repeat taps: set on the first click before the click animation
     * runs and cleared again in onResume.
     */
    private boolean addClicked = false;
    AppSharedPreference prefV2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static references to this instance; only mainActivity is cleared in onDestroy.
        GetcaiApplication.mainActivity = this;
        PiApplication.initialActivity = this;
        prefV2 = AppSharedPreference.getInstance();
        // A non-positive id means the current store has no user. A valid older store is migrated
        // and start-up continues; otherwise the method returns before setContentView, leaving
        // every view field null.
        if (prefV2.validUserId() <= 0) {
            AppSharedPreferenceV1 prefV1 = new AppSharedPreferenceV1();
            if (!prefV1.validate()) {
                toSplashActivity();
                return;
            } else {
                prefV1.upgradeFromV1ToV2();
            }
        }
        // Order matters: InitTabHost must assign mPager and tbtnMe before onNewIntent and
        // showNewCount use them, and initAddFinanceButton must load the hint view and animation
        // before cameraHighlight plays it.
        setContentView(R.layout.main_activity);
        appInitHandler();
        InitTabHost(); // 初始化底部切换选项卡，以及content的各个Fragment
        initAddFinanceButton(); // 初始化加号这里有一个比较特殊的动画效果
        cameraHighlight(); // 加号提示图片闪烁
        SystemLogUtil.sendCmLog("b");
        // 处理启动时的切换选项卡请求
        onNewIntent(getIntent());
        // The badge query waits 500 ms after the pager is set up.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNewCount();
            }
        }, 500);

        if (PiCommonSetting.DEV_DEBUG) {
            Log.i("feedActivity", "MainActivity onCreate");
        }

        // initialize fetchers
        FetcherHolder.getLargeImageFetcher();
        FetcherHolder.getSmallImageFetcher();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the presence of the "tab_intent" extra is checked, not its value. The switch to
        // page 3 (tbtnMe in the indicator array) is delayed 400 ms.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("tab_intent")) {
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // setCurrentItem on the page already shown does not fire onPageSelected, so
                    // onSelected is called directly here; otherwise the scroll triggers it through
                    // PageChangeListener.
                    if (mPager.getCurrentItem() == 3) {
                        Fragment fragment = getActiveFragment();
                        if (fragment != null && fragment instanceof Selectable) {
                            ((Selectable) fragment).onSelected();
                        }
                    } else {
                        mPager.setCurrentItem(3, true);
                    }
                }
            }, 400);
        }
    }

    /**
     * Puts a placeholder entry into the saved state so that it is never empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the pool thread from appInitHandler and writes the preference only when the
     * installed version code differs from the stored one.
     */
    private void saveVersionCode() {
        int oldVersionCode = prefV2.getVersionCode();
        int versionCode = ApplicationUtil.getAppVersionCode();
        if (versionCode != oldVersionCode) {
            prefV2.setVersionCode(versionCode);
        }
    }

    /**
     * Binds the feed service each time it is called. The badge shows the count only when there are
     * unread entries, e.g. feedId 120, readFeedId 100, count 5 shows 5, while readFeedId 120 shows
     * 0.
     */
    public void showNewCount() {
        ServiceUtil.bindService(new ServiceUtil.IBindServiceListener() {
            @Override
            public void bindSuccess(IFeedBinder feedServiceBinder) {
                try {
                    long feedId = feedServiceBinder.getFeedId();
                    long readFeedid = feedServiceBinder.getReadFeedId();
                    int feedCnt = feedServiceBinder.getFeedCnt();
                    if (feedCnt > 0 && readFeedid < feedId) {
                        tbtnMe.setCount(feedCnt);
                    } else {
                        tbtnMe.setCount(0);
                    }
                } catch (RemoteException e) {
                    // On a remote failure the badge keeps its previous value.
                    LogUtil.recordException(toString(), e);
                }
            }
        });
    }

    /**
     * finish() removes this activity, so Back from the splash screen does not return to an
     * uninitialised home screen.
     */
    private void toSplashActivity() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * After a click, the add button's animation hides it before FinanceAddActivity opens; coming
     * back restores it as visible, static and clickable again.
     */
    @Override
    protected void onResume() {
        LogUtil.i(toString(), "MainActivity onResume");
        super.onResume();
        addClicked = false;
        flAddFinance.clearAnimation();
        flAddFinance.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GetcaiApplication.mainActivity = null;
    }

    private void InitTabHost() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager());
        // Keeps up to three pages on each side of the current one alive, so fragments of other
        // tabs can still be found by tag.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mAdapter);
        tbtnFinance = (TabButton) findViewById(R.id.tbtnFinance);
        tbtnFollowFeed = (TabButton) findViewById(R.id.tbtnFollowFeed);
        tbtnTop = (TabButton) findViewById(R.id.tbtnTop);
        tbtnMe = (TabButton) findViewById(R.id.tbtnMe);
        tbtnFinance.setIconResource(R.drawable.ic_tab_main_finance_off, R.drawable.ic_tab_main_finance_on);
        tbtnFollowFeed.setIconResource(R.drawable.ic_tab_main_follow_off, R.drawable.ic_tab_main_follow_on);
        // The Top tab's icons depend on the stored channel type; setChannelType is public so they
        // can be swapped again later.
        setChannelType(AppSharedPreference.getInstance().getChannelType());
        tbtnMe.setIconResource(R.drawable.ic_tab_main_me_off, R.drawable.ic_tab_main_me_on);
        // The array order defines the page mapping: 0 finance, 1 follow feed, 2 top, 3 me.
        mPager.setOnPageChangeListener(new PageChangeListener(new TabButton[] { tbtnFinance, tbtnFollowFeed, tbtnTop, tbtnMe }));
    }

    public void setChannelType(PiUrl.ChannelType channelType) {
        tbtnTop.setIconResource(ChannelUtil.getChannelTabNormalResource(channelType),
                ChannelUtil.getChannelTabCheckedResource(channelType));
    }

    private void appInitHandler() {
        if (PiCommonSetting.DEV_DEBUG) {
            Log.d("app", "sendUeHandler");
        }
        // The steps run in order on one pool thread: bind the service with no listener, save the
        // version code, fetch the Weibo password (errors logged so later steps still run), send
        // the UE log, then run the picture upload inline on this same thread.
        ThreadPoolUtil.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                ServiceUtil.bindService(null);
                saveVersionCode();
                try {
                    getWeiboPassword();
                } catch (Exception e) {
                    LogUtil.recordException("getWeiboPassword", e);
                }
                SystemLogUtil.sendUEHandler();
                UploadPicRunnable uploadPicRunnable = new UploadPicRunnable(GetcaiApplication.mContext);
                uploadPicRunnable.setUploadPicListener(new GetcaiUploadPicListener());
                uploadPicRunnable.run();
            }
        });
    }

    /**
     * Runs only for a Weibo login with no stored password. A non-numeric uid makes Long.valueOf
     * throw, which the caller logs. The fetched password is stored only after NativeUtil.encrypt.
     */
    private void getWeiboPassword() throws Exception {
        AppSharedPreference pref = AppSharedPreference.getInstance();
        if (pref.getWeiboLogin() && StringUtil.isEmpty(pref.getWeiboPassword())) {
            GetWPasswordApi getWPasswordApi = new GetWPasswordApi(Long.valueOf(pref.getWeiboUid()), pref.getWeiboToken());
            getWPasswordApi.handleHttpPost();
            pref.setWeiboPassword(NativeUtil.encrypt(getWPasswordApi.getWPassword()));
        }
    }

    /*
     * 延时显示加号提示图片并播放闪烁动画
     */
    private void cameraHighlight() {
        // After 500 ms the hint is made visible and blinks; addFinanceHighlightListener hides it
        // again at the end.
        ivAddFinanceHighlight.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivAddFinanceHighlight.setVisibility(View.VISIBLE);
                ivAddFinanceHighlight.startAnimation(addFinanceHighlightAnim);
            }
        }, 500L);
    }

    private void initAddFinanceButton() {
        flAddFinance = (FrameLayout) findViewById(R.id.fl_add_finance);
        ivAddFinanceHighlight = (ImageView) findViewById(R.id.iv_camera_highlight);
        addFinanceHighlightAnim = AnimationUtils.loadAnimation(this, R.anim.camera_highlight);
        addFinanceHighlightAnim.setAnimationListener(addFinanceHighlightListener);
        flAddFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!addClicked) {
                    // Location updates are started on every first tap, before the add screen
                    // opens.
                    PiLocationListener.getInstance().start();
                    final Animation cameraButtonClickAnim = AnimationUtils.loadAnimation(v.getContext(),
                            R.anim.camera_button_click_animation);
                    int currentTab = mPager.getCurrentItem();
                    // 释放非当前选项卡的内存
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        LogUtil.i("MemoryReduce", "currentTab: " + currentTab + " i: " + i);
                        // Before leaving for the add screen, every tab except the current one is
                        // asked to release memory if its fragment implements MemoryReducable. Both
                        // image caches' memory is then cleared.
                        if (i != currentTab) {
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                                    StringUtil.makeFragmentName(mPager.getId(), i));
                            if (fragment instanceof MemoryReducable) {
                                ((MemoryReducable) fragment).reduceMemory();
                            }
                        }
                    }
                    FetcherHolder.getLargeImageFetcher().getImageCache().clearMemoryCache();
                    FetcherHolder.getSmallImageFetcher().getImageCache().clearMemoryCache();
                    // Set before the animation starts, so taps during the animation do nothing
                    // until onResume resets it.
                    addClicked = true;
                    cameraButtonClickAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The button stays hidden while the add screen is open and is shown
                            // again in onResume.
                            flAddFinance.setVisibility(View.GONE);
                            Intent intent = new Intent(MainActivity.this, FinanceAddActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    });
                    flAddFinance.startAnimation(cameraButtonClickAnim);
                }

            }
        });
    }

    /**
     * Ties pager pages to the tab buttons by array index, in both directions.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private TabButton[] indicators;

        public PageChangeListener(TabButton[] buttons) {
            this.indicators = buttons;
            // Checks the button for the page shown at construction and gives each button a click
            // listener holding its index.
            int size = buttons.length;
            for (int i = 0; i < size; i++) {
                if (mPager.getCurrentItem() == i) {
                    buttons[i].setChecked(true);
                }
                buttons[i].setOnClickListener(new IndicatorClick(i));
            }
        }

        @Override
        public void onPageScrollStateChanged(int status) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The badge is refreshed on every page change, whichever tab is chosen.
            showNewCount();
            // For a valid position, every other button is unchecked and its fragment, if
            // Unselectable, is told so. The active fragment's onSelected runs even when the
            // position is out of range.
            if (position >= 0 && position < indicators.length) {
                for (int i = 0; i < indicators.length; i++) {
                    indicators[i].setChecked((i == position));
                    if (i != position) {
                        Fragment fragment = getFragmentAtIndex(i);
                        if (fragment instanceof Unselectable) {
                            ((Unselectable) fragment).onUnselected();
                        }
                    }
                }
            }
            Fragment mFragment = getActiveFragment();
            if (mFragment instanceof Selectable) {
                ((Selectable) mFragment).onSelected();
            }
        }

        private class IndicatorClick implements View.OnClickListener {
            private int position;

            public IndicatorClick(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // Tapping the tab already shown refreshes its fragment if it is Refreshable
                // instead of scrolling.
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position, true);
                } else {
                    if (getActiveFragment() instanceof Refreshable) {
                        ((Refreshable) getActiveFragment()).doRefresh();
                    }
                }
            }

        }

    }

    /**
     * Returns null when no fragment with that page's tag has been added to the fragment manager
     * yet.
     */
    public Fragment getFragmentAtIndex(int itemIndex) {
        String tag = StringUtil.makeFragmentName(mPager.getId(), itemIndex);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Null when the pager was never created or the current page has no fragment.
     */
    public Fragment getActiveFragment() {
        Fragment localFragment = null;
        if (mPager != null) {
            localFragment = getFragmentAtIndex(mPager.getCurrentItem());
        }
        return localFragment;
    }

    /**
     * Each message 11 creates a new dialog and replaces pdDialog, so later dismissals reach only
     * the newest one.
     */
    class CheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 11:
                pdDialog = new ProgressDialog(MainActivity.this, getString(R.string.message_loading), null);
                pdDialog.show();
                break;
            default:
                if (pdDialog != null) {
                    pdDialog.dismiss();
                }
                break;
            }
        }
    }
}
