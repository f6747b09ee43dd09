/*
 * Searches users by name and shows them in a paged list that loads the next page when scrolled to
 * its end. The search button, or the keyboard's search key, stores the trimmed query and requests
 * page 1; later pages reuse that stored query. Each request runs on the thread pool, and its
 * replies reach searchUserHandler only while that task is still the latest one. The scroll
 * listener, the footer retry and the handler share isLoading, noMore and mPageNum to avoid
 * duplicate or needless requests.
 */
package com.drarivex.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.UserDetailFollowerListAdpater;
import com.drarivex.android.ui.base.ListFooterLoading;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.model.PiUser;
import com.pi.common.runnable.SearchUserRunnable;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends SwipeRightActivity {
    
    /**
     * Query of the current search; set only when the button accepts non-empty text, and reused for
     * every later page.
     */
    private String name;
    
    private ListView lvUser;
    private EditText etSearchContent;
    private InputMethodManager imm;
    private Button btnSearch;
    private View vLoading;
    private View tvEmpty;
    
    private ListFooterLoading vFooterLoading;
    private List<PiUser> mUsers = new ArrayList<PiUser>();
    private UserDetailFollowerListAdpater mAdapter;
    private SearchUserRunnable searchFriendTask;
    /**
     * Page counted from 1, raised before each next-page request and lowered again when a request
     * fails.
     */
    private int mPageNum = 1;
    private boolean isLoading = false;
    private boolean noMore = false;
    
    private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires once the last row, footer included, is visible. For example, first 10, visible
            // 8 and total 18 gives 18 >= 18, so the next page loads. Paging needs at least one
            // user listed, no exhausted result and no request in flight.
            if(firstVisibleItem + visibleItemCount >= totalItemCount && (!noMore) && mUsers.size() > 0 && !isLoading) {
                // Set before the request so the many onScroll calls during a fling don't start a
                // second one.
                isLoading = true;
                mPageNum = mPageNum + 1;
                searchUser(mPageNum);
            }
        }
    };
    private ListFooterLoading.OnErrorClickListener footerErrorClick = new ListFooterLoading.OnErrorClickListener() {
        
        @Override
        public void onErrorClick() {
            // After a failure mPageNum was lowered, so raising it retries the same page: a failure
            // on page 3 leaves 2, and a tap asks for 3 again.
            isLoading = true;
            mPageNum = mPageNum + 1;
            searchUser(mPageNum);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
        setContentView(R.layout.activity_search_user);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.75f;
        initView();
        initClick();
    }
    
    @Override
    protected void onResume() {
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        super.onResume();
    }
    
    private void initClick() {
        etSearchContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnSearch.performClick();
                    return true;
                }
                return false;
            }
        });
        btnSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input is ignored and leaves the current results
                // unchanged.
                String name = etSearchContent.getText().toString().trim();
                if(!StringUtil.isEmpty(name)) {
                    imm.hideSoftInputFromWindow(etSearchContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    SearchUserActivity.this.name = name;
                    mPageNum = 1;
                    searchUser(mPageNum);
                }
            }
        });
    }
    
    private void initView() {
        initTouchView();
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        etSearchContent = (EditText) findViewById(R.id.et_search_content);
        btnSearch = (Button) findViewById(R.id.btn_search);
        lvUser = (ListView) findViewById(R.id.lv_user);
        tvEmpty = findViewById(R.id.tv_no_user_found);
        vLoading = findViewById(R.id.riv_loading);
        
        vFooterLoading = new ListFooterLoading(this);
        vFooterLoading.setOnErrorClickListener(footerErrorClick);
        
        lvUser.addFooterView(vFooterLoading, null, false);
        
        mAdapter = new UserDetailFollowerListAdpater(this, mUsers);
        lvUser.setAdapter(mAdapter);
        
        lvUser.setOnScrollListener(scroll);
        
        tvEmpty.setVisibility(View.GONE);
        vFooterLoading.setVisibility(View.GONE);
    }
    
    private void searchUser(int page) {
        isLoading = true;
        // A first page resets the screen: it hides the empty text and footer, clears the list and
        // shows the full-screen loading view.
        if(page == 1) {
            tvEmpty.setVisibility(View.GONE);
            vFooterLoading.setVisibility(View.GONE);
            mUsers.clear();
            mAdapter.notifyDataSetChanged();
            vLoading.setVisibility(View.VISIBLE);
        }
        final SearchUserRunnable task = new SearchUserRunnable(page, name);
        // searchFriendTask is replaced on every call, so a new search started while an older one
        // is loading stops that older task's replies.
        searchFriendTask = task;
        // Only messages from the latest request reach searchUserHandler.
        task.setHandler(new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (searchFriendTask == task) {
                    searchUserHandler.dispatchMessage(msg);
                }
            }
        });
        ThreadPoolUtil.getInstance().runTask(task);
    }
    
    // 0: request started, 1: result arrived, anything else: request failed
    private Handler searchUserHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 0:
                isLoading = true;
                vFooterLoading.setState(ListFooterLoading.State.Loading);
                break;
            case 1:
                vFooterLoading.setState(ListFooterLoading.State.Normal);
                vLoading.setVisibility(View.GONE);
                List<PiUser> getUserList = (List<PiUser>) msg.obj;
                if(getUserList != null && getUserList.size() > 0) {
                    // mPageNum is read when the reply arrives, not when the request was made.
                    if(mPageNum == 1) {
                        mUsers.clear();
                    }
                    mUsers.addAll(getUserList);
                    mAdapter.notifyDataSetChanged();
                    noMore = false;
                } else {
                    // An empty or null page ends scroll paging; on page 1 it also shows the "no
                    // user found" text.
                    noMore = true;
                    if(mPageNum == 1) {
                        mUsers.clear();
                        mAdapter.notifyDataSetChanged();
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                }
                // The footer appears only once at least one user is listed.
                if(mUsers != null && mUsers.size() > 0) {
                    vFooterLoading.setVisibility(View.VISIBLE);
                }
                isLoading = false;
                break;
            // Any other code counts as failure: the footer shows the error and the page is stepped
            // back. A failed page 1 leaves mPageNum at 0, and a footer retry asks for 1 again.
            default:
                vFooterLoading.showError(GetcaiApplication.mContext.getResources().getString(R.string.network_or_connection_error));
                vLoading.setVisibility(View.GONE);
                mPageNum = mPageNum - 1;
                Toast.makeText(SearchUserActivity.this, R.string.network_or_connection_error, Toast.LENGTH_SHORT).show();
                isLoading = false;
                break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
    }
}
