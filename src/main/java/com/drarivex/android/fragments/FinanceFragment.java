/*
 * Shows finance records grouped under dates in a pinned-header expandable list, loading them from
 * the local database on a pool thread and redrawing on the main thread when a handler gets the
 * result. When a local password is set, nothing loads until a password dialog reports a correct
 * entry. The fragment registers with the application's synchronization listener, and each callback
 * either shows progress in a sliding status panel or, once sync stops, reloads the data. Views,
 * adapter and listeners are built in onCreateView, and the callbacks that touch them rely on that
 * having run. A folder upgrade runnable may run first, behind a blocking progress dialog, before
 * finance edit work starts.
 */
package com.drarivex.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.adapter.FinanceExpandableListAdapter;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.runnable.GetFinnaceFromDbRunnable;
import com.drarivex.android.runnable.UpgradeFloderRunnable;
import com.drarivex.android.ui.base.DialogPassword;
import com.drarivex.android.ui.base.FinancePinnedHeaderExpandableListView;
import com.drarivex.android.ui.base.ISynchonous;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.util.UiUtil;
import com.pi.common.fragment.MemoryReducable;
import com.pi.common.fragment.Refreshable;
import com.pi.common.fragment.Selectable;
import com.drarivex.android.model.Finance;
import com.pi.common.preference.AppSharedPreference;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Finance tab of the host activity; besides the fragment lifecycle it answers refresh, tab
 * selection, memory reduction and sync progress calls from outside.
 */
public class FinanceFragment extends Fragment implements Refreshable, Selectable,
        MemoryReducable, ISynchonous, Unselectable {

    public final static int ADD_CODE = 1;
    public final static int EDIT_CODE = 2;

    private AppSharedPreference mPref;
    private Activity mActivity;
    private View ivNoFinance;

    /**
     * Group i of this list holds the records shown under mDates.get(i), so both lists must be
     * filled together. These same list objects are handed to the adapter in initViews and are only
     * cleared and refilled in place, never reassigned.
     */
    private List<List<Finance>> mFinances = new ArrayList<List<Finance>>();
    private List<Date> mDates = new ArrayList<Date>();

    private ProgressDialog progressDialog;
    private FinanceExpandableListAdapter mFinanceListAdapter;
    private DialogPassword dialogPassword;
    /**
     * Kept across recreation under the "photo_key" bundle key, both here and in
     * onSaveInstanceState.
     */
    private String photoName;

    /** 自定义ListView */
    private FinancePinnedHeaderExpandableListView mListView;

    private View v;
    private View llSychronous;
    private TextView tvSynchState;
    private ProgressBar pbSynchProgress;
    /**
     * Set while a running sync has been reported, so the finishing callback knows there is a panel
     * to hide.
     */
    private boolean synchRunning = false;
    /**
     * Stored by hideSynchronous; while true, showSynchronous leaves the panel hidden even during a
     * sync.
     */
    private boolean manualHideSynch = false;

    /**
     * True while a local password exists and has not been entered correctly; every data load
     * checks it first.
     */
    private boolean isNeedPassword = false;
    /**
     * Whether this tab is the selected one; onResume raises the password dialog only then.
     */
    private boolean isSelected = false;

    private GetcaiApplication getcaiApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = AppSharedPreference.getInstance();
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Needs mActivity, so getActivity must not return null here.
        getcaiApplication = (GetcaiApplication) mActivity.getApplication();
        if (savedInstanceState != null && savedInstanceState.containsKey("photo_key")) {
            photoName = savedInstanceState.getString("photo_key");
        }
        // Static reference lets other code reach this fragment; onDestroy clears it so no
        // destroyed fragment stays reachable.
        GetcaiApplication.financeFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.finance_activity, container, false);
        initViews();
        initListeners();

        // Appends this tab's marker to a shared static visit string.
        GetcaiApplication.visitActivity += "0,";
        // After registering, sync progress arrives through halderShardData.
        getcaiApplication.synchronousTaskListener.regisetSynchonous(this);
        if (StringUtil.isEmpty(mPref.getLocalPassword())) {
            isNeedPassword = false;
        } else {
            isNeedPassword = true;
        }
        // While locked, loading is left to passwordDismiss, which calls initList once the password
        // is right.
        if (!isNeedPassword) {
            initList();
        }

        // If the main path file exists, the upgrade runnable runs first and its handler starts the
        // edit task on code 1; otherwise the edit task starts at once.
        if (UpgradeFloderRunnable.getMainPathFile().exists()) {
            UpgradeFloderRunnable runnable = new UpgradeFloderRunnable();
            runnable.setHandler(upgradeFolderHandler);
            ThreadPoolUtil.getInstance().runTask(runnable);
        } else {
            getcaiApplication.doEditFinanceTask(mActivity);
        }
        isSelected = true;
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Drops any sync state from before the launched activity, hides the panel at once without
        // animation and registers again so later sync callbacks reach this fragment.
        synchRunning = false;
        manualHideSynch = false;
        llSychronous.setVisibility(View.GONE); // 直接隐藏同步信息
        getcaiApplication.synchronousTaskListener.regisetSynchonous(this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        GetcaiApplication.financeFragment = null;
        super.onDestroy();
    }

    /**
     * initData loads asynchronously, so the notify below redraws the current lists and the
     * loader's handler redraws again. After 50 ms the first group is expanded, and 50 ms later it
     * is selected; with 3 groups group 0 opens, but with only 1 group nothing is expanded because
     * the count must exceed 1.
     */
    public void addDataChanged() {
        if (!isNeedPassword) {
            initData();
            mFinanceListAdapter.notifyDataSetChanged();
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFinanceListAdapter.getGroupCount() > 1) {
                        mListView.expandGroup(0);
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setSelectedGroup(0);
                            }
                        }, 50);
                    }
                }
            }, 50);
        }
    }

    /**
     * Reloads without touching expansion or selection, unlike addDataChanged.
     */
    public void editDataChanged() {
        if (!isNeedPassword) {
            initData();
            mFinanceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Dismissing fires passwordDismiss, which keeps the fragment locked unless the dialog
        // reports a correct password.
        if (dialogPassword != null) {
            dialogPassword.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Same reset as in onActivityResult, so returning to the screen never shows a panel left
        // over from an earlier sync.
        synchRunning = false;
        manualHideSynch = false;
        llSychronous.setVisibility(View.GONE); // 直接隐藏同步信息
        getcaiApplication.synchronousTaskListener.regisetSynchonous(this);
        super.onResume();
        if (mFinances != null && mFinances.size() > 0 && mFinanceListAdapter != null) {
            mFinanceListAdapter.notifyDataSetChanged();
        }
        // A new dialog is built on each resume while locked and selected; onSelected only reshows
        // the last one.
        if (isNeedPassword && isSelected) {
            dialogPassword = new DialogPassword(mActivity, true);
            dialogPassword.setOnDismissListener(passwordDismiss);
            dialogPassword.show();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photo_key", photoName);
    }

    @Override
    public void doRefresh() {
        // Refreshes the list when unlocked and always starts the edit task, here with the static
        // application context.
        if (!isNeedPassword) {
            initList();
        }
        getcaiApplication.doEditFinanceTask(GetcaiApplication.mContext);
        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Reads the group count when the post runs, not when the refresh began. With 3
                // groups it collapses 0, 1 and 2, then expands and selects group 0; with none it
                // does nothing.
                int groupSize = mFinances.size();
                for (int i = 0; i < groupSize; i++) {
                    mListView.collapseGroup(i);
                }
                if (groupSize > 0) {
                    mListView.expandGroup(0);
                    mListView.setSelectedGroup(0);
                }
            }
        }, 50);
    }

    @Override
    public void reduceMemory() {
        // Empties both lists and the view; onSelected reloads because mDates is then empty.
        mFinances.clear();
        mDates.clear();
        mFinanceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSelected() {
        // Reshows the last password dialog, if one was built, when the tab comes back while still
        // locked.
        if (isNeedPassword && dialogPassword != null) {
            dialogPassword.show();
        }
        // Loads only if nothing is held, such as after reduceMemory, so switching tabs does not
        // reload each time.
        if (!isNeedPassword && mDates.size() == 0) {
            initData();
            mFinanceListAdapter.notifyDataSetChanged();
        }
        isSelected = true;
    }

    @Override
    public void onUnselected() {
        // Hiding the dialog also runs passwordDismiss, leaving the fragment locked unless the
        // entry was correct.
        if (dialogPassword != null && dialogPassword.isShowing()) {
            dialogPassword.dismiss();
        }
        isSelected = false;
    }

    /**
     * Overrides dispatchMessage, so these codes are handled here and handleMessage is never
     * reached. Code 0 shows a progress dialog the user cannot cancel; code 1 dismisses it and
     * starts the edit task; code 3 and any other code only dismiss it.
     */
    Handler upgradeFolderHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressDialog = new ProgressDialog(mActivity,
                            getString(R.string.message_loading), null);
                    progressDialog.setCancelable(false);// 不能被用户取消
                    progressDialog.show();
                    break;
                case 1:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    getcaiApplication.doEditFinanceTask(mActivity);
                    break;
                case 3:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                default:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Locks first, then unlocks and loads only on a correct password, so any other way of closing
     * the dialog leaves the data hidden.
     */
    private DialogInterface.OnDismissListener passwordDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isNeedPassword = true;
            if (((DialogPassword) dialog).getPasswordRight()) {
                initList();
                isNeedPassword = false;
            }
        }
    };

    @Override
    public void halderShardData(Synchronous synchronous) {
        if (isAdded()) {
            if (synchronous.isRunning()) {
                // Sets the same listener object again; its first flag lives in that object, so the
                // scroll listener is still attached at most once.
                mListView.setOnGroupExpandListener(groupFirstExpandListener);
                // Type 0 fills the bar (max 1, progress 1) without opening the panel; types 1 and
                // 4 show counts, type 5 a database message, and other running types only set
                // synchRunning.
                if (synchronous.getType() == 0) {
                    tvSynchState.setText(getString(R.string.checking_difference));
                    pbSynchProgress.setMax(1);
                    pbSynchProgress.setProgress(1);
                }
                if (synchronous.getType() == 1) {
                    showSynchronous();
                    // With currentTotal 3 and total 10 the text ends in "3/10" and the bar stands
                    // at 30%. Both longs are cast to int for the progress bar.
                    tvSynchState.setText(getString(R.string.downloading_finances) + " "
                            + Long.toString(synchronous.getCurrentTotal()) + "/"
                            + Long.toString(synchronous.getTotal()));
                    pbSynchProgress.setMax((int) synchronous.getTotal());
                    pbSynchProgress.setProgress((int) synchronous.getCurrentTotal());
                }
                if (synchronous.getType() == 4) {
                    showSynchronous();
                    tvSynchState.setText(getString(R.string.uploading_finances) + " "
                            + Long.toString(synchronous.getCurrentTotal()) + "/"
                            + Long.toString(synchronous.getTotal()));
                    pbSynchProgress.setMax((int) synchronous.getTotal());
                    pbSynchProgress.setProgress((int) synchronous.getCurrentTotal());
                }
                if (synchronous.getType() == 5) {
                    showSynchronous();
                    tvSynchState.setText(getString(R.string.updating_database));
                }
                if (!synchRunning) {
                    synchRunning = true;
                }
            } else {

                // The panel is hidden only if a running state was seen, so a stop report alone
                // does not animate anything.
                if (synchRunning) {
                    hideSynchronous(false);// 隐藏同步信息
                }
                if (!isNeedPassword) {
                    initData();
                    mFinanceListAdapter.notifyDataSetChanged();
                    // Reads mDates right after starting the asynchronous load, so this expansion
                    // uses the lists held before it finishes.
                    if (mDates.size() > 0) {
                        mListView.expandGroup(0);// 展开第一项
                    }
                }
                synchRunning = false;

            }
        }
    }

    /**
     * 本地加载列表
     */
    private void initList() {
        // Each load gets a fresh runnable and a handler bound to that runnable, so the results are
        // read from the same runnable that finished.
        GetFinnaceFromDbRunnable getFinnaceRunnable = new GetFinnaceFromDbRunnable();
        getFinnaceRunnable.setHandler(new GetFinanceHandler(getFinnaceRunnable));
        ThreadPoolUtil.getInstance().runTask(getFinnaceRunnable);
    }

    /**
     * 本地加载数据
     */
    private void initData() {
        // Same steps as initList; callers use this name for reloads after changes.
        GetFinnaceFromDbRunnable feDbRunnable = new GetFinnaceFromDbRunnable();
        feDbRunnable.setHandler(new GetFinanceHandler(feDbRunnable));
        ThreadPoolUtil.getInstance().runTask(feDbRunnable);
    }

    private void initViews() {
        /** 获取自定义组件 */
        mListView = (FinancePinnedHeaderExpandableListView) v.findViewById(R.id.lv_finance);
        llSychronous = (View) v.findViewById(R.id.ll_synchronous);
        tvSynchState = (TextView) v.findViewById(R.id.tv_sychronous_state);
        ivNoFinance = (View) v.findViewById(R.id.iv_no_finance);
        pbSynchProgress = ((ProgressBar) v.findViewById(R.id.pb_sychronous_progress));
        // Needs a stored user, since its user id is passed to the adapter.
        mFinanceListAdapter = new FinanceExpandableListAdapter(getActivity(), mDates, mFinances,
                mListView, AppSharedPreference.getInstance().getMyUser().getUserId());
        mListView.setAdapter(mFinanceListAdapter);
        UiUtil.replaceEdgeGlow(mListView);
        try {
            // View alpha exists only from API 11, hence the version check; failures are just
            // logged.
            if (Build.VERSION.SDK_INT > 10) {
                llSychronous.setAlpha((float) 0.9);
            }
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
        }
    }

    private void initListeners() {
        // Returning true consumes group taps, so headers never expand or collapse by touch and
        // groups change only from code.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                return true;
            }

        });
        mListView.setOnGroupExpandListener(groupFirstExpandListener);
    }

    /**
     * The scroll listener is attached on the first group expansion and not before.
     */
    private ExpandableListView.OnGroupExpandListener groupFirstExpandListener = new ExpandableListView.OnGroupExpandListener() {
        private boolean first = true; // 记录展开状态

        @Override
        public void onGroupExpand(int groupPosition) {
            if (first) {
                mListView.setOnScrollListener(listScroll);
                first = false;
            }
        }
    };
    private AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Converts the first visible flat row to packed group and child positions for the pinned
        // header; when that row is a group header, the child position is -1.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            FinancePinnedHeaderExpandableListView v = (FinancePinnedHeaderExpandableListView) view;
            // 得到指定位置上的对象
            long flatPos = v.getExpandableListPosition(firstVisibleItem);
            // 获取到对象的解包后的组和(或)子ID
            int groupPosition = ExpandableListView.getPackedPositionGroup(flatPos);
            int childPosition = ExpandableListView.getPackedPositionChild(flatPos);
            v.configureHeaderView(groupPosition, childPosition);
        }

    };

    /**
     * Animates only from GONE and when not hidden by hand, so repeated progress callbacks do not
     * restart the slide-in.
     */
    private void showSynchronous() {
        if (llSychronous.getVisibility() == View.GONE && !manualHideSynch) {
            Animation showSynch = AnimationUtils.loadAnimation(mActivity,
                    R.anim.synchronous_show);
            llSychronous.clearAnimation();
            llSychronous.startAnimation(showSynch);
            llSychronous.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the field, hence this.manualHideSynch below. Does nothing if the panel
     * is already gone.
     */
    private void hideSynchronous(boolean manualHideSynch) {
        if (llSychronous.getVisibility() != View.GONE) {
            Animation hideSynch = AnimationUtils.loadAnimation(mActivity,
                    R.anim.synchronous_hide);
            hideSynch.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set only when the slide-out ends, so the panel stays visible while it
                    // animates.
                    llSychronous.setVisibility(View.GONE);
                }
            });
            llSychronous.clearAnimation();
            llSychronous.startAnimation(hideSynch);
            this.manualHideSynch = manualHideSynch;
        }
    }

    class HandlerFinance extends Handler {
        private GetFinnaceFromDbRunnable mGetFinnaceFromDbRunnable;

        public HandlerFinance(GetFinnaceFromDbRunnable getFinnaceFromDbRunnable) {
            mGetFinnaceFromDbRunnable = getFinnaceFromDbRunnable;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mDates.clear();
                    mFinances.clear();
                    mDates.addAll(mGetFinnaceFromDbRunnable.getDateList());
                    mFinances.addAll(mGetFinnaceFromDbRunnable.getFinanceList());
                    if (mDates.size() > 0) {
                        ivNoFinance.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        ivNoFinance.startAnimation(AnimationUtils.loadAnimation(mActivity,
                                R.anim.slide_in_bottom));
                        ivNoFinance.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the thread whose looper it was created with, so the lists and views are changed
     * there while the runnable works on a pool thread. Only message 1 is handled.
     */
    class GetFinanceHandler extends Handler {
        private GetFinnaceFromDbRunnable mGetFinnaceFromDbRunnable;

        public GetFinanceHandler(GetFinnaceFromDbRunnable getFinnaceFromDbRunnable) {
            mGetFinnaceFromDbRunnable = getFinnaceFromDbRunnable;
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mDates.clear();
                    mFinances.clear();
                    mDates.addAll(mGetFinnaceFromDbRunnable.getDateList());
                    mFinances.addAll(mGetFinnaceFromDbRunnable.getFinanceList());
                    // With no dates, a placeholder slides in from the bottom and the list is
                    // hidden; otherwise the list is shown.
                    if (mDates.size() > 0) {
                        ivNoFinance.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } else {
                        ivNoFinance.startAnimation(AnimationUtils.loadAnimation(mActivity,
                                R.anim.slide_in_bottom));
                        ivNoFinance.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    }
                    // Redraws and opens the first group only when there are records; an empty
                    // result leaves the hidden list as it was.
                    if (mFinances.size() > 0) {
                        mFinanceListAdapter.notifyDataSetChanged();
                        mListView.expandGroup(0);// 展开第一项
                    }
                    break;
            }
        }
    };
}
