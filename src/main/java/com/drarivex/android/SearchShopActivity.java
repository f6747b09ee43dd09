/*
 * Lets the user find a shop by name within a finance category around a position passed in by the
 * caller, and returns the chosen shop as the activity result. Each search empties the list and
 * runs a local lookup on the thread pool. The local lookup's handler appends its hits and then
 * starts a network lookup for the current page. The network handler merges results by shop id and
 * drives the "show more" footer. Every runnable's handler is wrapped by forCurrentSearch, so
 * replies belonging to a search that has since been replaced are dropped. The two tabs and the
 * category icons all set financeCategoryId and then start a new search.
 */
package com.drarivex.android;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.FinanceCategorySipnnerAdapter;
import com.drarivex.android.adapter.ShopListAdapter;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.runnable.SearchShopFromLocalRunnable;
import com.drarivex.android.runnable.SearchShopFromNetRunnable;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Shop;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchShopActivity extends SwipeRightActivity {

    private EditText etShop;
    private TextView tvEShop;
    private TextView tvNearby;

    private LayoutInflater mInflater;
    private View mLoadingLayout;
    private View mLoadingProgress;
    private TextView mLoadingText;

    private ImageView btnSearch;
    private ListView lvShop;
    private LinearLayout llCategoryContainer;
    private ArrayAdapter<FinanceCategory> adapter;

    private List<FinanceCategory> financeCategoryList;
    private List<Shop> shopResult;
    private FinanceCategoryProvider fcProvider;
    private SQLiteOpenHelper getCaiDbHelper;
    private ShopListAdapter shopListAdapter;
    private SearchShopFromLocalRunnable searchShopFromLocalRunnable;
    private SearchShopFromNetRunnable searchShopFromNetRunnable;
    private InputMethodManager imm;
    /**
     * Position from the launching intent; it is passed to both runnables and handed to the list
     * adapter through setMyLocation after every change to the list.
     */
    private Double lat;
    private Double lon;
    /**
     * Category filter for every search: the e-shop tab sets 11, the nearby tab and the first
     * ("all") icon set 0, and other icons set their own type id.
     */
    private int financeCategoryId = 0;
    /**
     * Network result page, counted from 1. It is reset to 1 by searchShop, raised by "show more"
     * and lowered again when a network request fails.
     */
    private int page = 1;
    /**
     * Raised by each searchShop call; wrappers made by forCurrentSearch compare their captured
     * copy against it to drop replies to older searches.
     */
    private int searchGeneration = 0;

    private static final int unselectedTextColor = Color.BLACK;
    /**
     * Static, but assigned from resources in onCreate before initView installs the tab listeners
     * that read it.
     */
    private static int selectedTextColor;

    /**
     * Reply of the local lookup: what 0 is ignored, and any other value is taken as a result list
     * that may be null or empty. The list is appended without removing duplicates, and then the
     * network lookup for the current page is started.
     */
    private Handler searchShopFromLocalHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                default:
                    List<Shop> shopList = (List<Shop>) msg.obj;
                    synchronized (shopResult) {
                        if (shopList != null && shopList.size() > 0) {
                            shopResult.addAll(shopList);
                            shopListAdapter.setMyLocation(lat, lon);
                            shopListAdapter.notifyDataSetChanged();
                        }
                    }
                    // The query is read from the box again here, so text typed after the search
                    // began goes into the network request.
                    String shopName = etShop.getText().toString();
                    searchShopFromNetRunnable = new SearchShopFromNetRunnable(shopName, financeCategoryId, lat, lon, page);
                    searchShopFromNetRunnable.setHandler(forCurrentSearch(searchShopFromNetHandler));
                    ThreadPoolUtil.getInstance().runTask(searchShopFromNetRunnable);
                    break;
            }
        }
    };

    /**
     * Footer "show more" action: requests the next network page for the same query and category.
     * The page is raised first, and the failure branch of searchShopFromNetHandler lowers it
     * again. No new generation is started, so replies still count as part of the active search.
     */
    private View.OnClickListener showMoreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            page++;
            String shopName = etShop.getText().toString();
            searchShopFromNetRunnable = new SearchShopFromNetRunnable(shopName, financeCategoryId, lat, lon, page);
            searchShopFromNetRunnable.setHandler(forCurrentSearch(searchShopFromNetHandler));
            ThreadPoolUtil.getInstance().runTask(searchShopFromNetRunnable);
        }
    };

    // 0: request started, 1: result arrived, 3: request failed
    private Handler searchShopFromNetHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    mLoadingText.setVisibility(View.GONE);
                    break;
                case 1:
                    mLoadingProgress.setVisibility(View.GONE);
                    mLoadingText.setVisibility(View.VISIBLE);
                    // A shop whose id is already listed is skipped, so a shop found by both
                    // lookups, or on more than one page, appears once. The check is a linear scan
                    // costing new × existing comparisons.
                    List<Shop> shopList = (List<Shop>) msg.obj;
                    synchronized (shopResult) {
                        if (shopList != null && shopList.size() > 0) {
                            for (Shop netShop : shopList) {
                                boolean toAdd = true;
                                for (Shop oldShop : shopResult) {
                                    if (netShop.getShopId() == oldShop.getShopId()) {
                                        toAdd = false;
                                        break;
                                    }
                                }
                                if (toAdd) {
                                    shopResult.add(netShop);
                                }
                            }
                            shopListAdapter.setMyLocation(lat, lon);
                            shopListAdapter.notifyDataSetChanged();
                            // A non-empty page makes the footer a clickable "show more". An empty
                            // or null page makes it an unclickable "no more" label, which ends
                            // paging for this search.
                            mLoadingText.setText(R.string.text_show_more);
                            mLoadingText.setClickable(true);
                        } else {
                            mLoadingText.setText(getString(R.string.no_more));
                            mLoadingText.setClickable(false);
                        }
                    }
                    break;
                // On failure the page steps back so the next "show more" asks for it again. For
                // example, a failure on page 2 sets page back to 1, and the next click requests
                // page 2 again. Page 1 is never lowered.
                case 3:
                    mLoadingProgress.setVisibility(View.GONE);
                    mLoadingText.setVisibility(View.VISIBLE);
                    if (page != 1) {
                        page--;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the tapped shop with RESULT_OK under the key Shop.class.toString(), so the receiver
     * must read the extra with that same key. The footer is non-selectable and there is no header,
     * so the position is used directly as an index into shopResult.
     */
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            Shop shop;
            synchronized (shopResult) {
                if (shopResult.size() < arg2) {
                    return;
                }
                shop = shopResult.get(arg2);
            }
            Intent intent = new Intent();
            intent.putExtra(Shop.class.toString(), shop);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_in_right, R.anim.activity_out_left);
        setContentView(R.layout.search_shop);

        // Dims whatever lies behind this window to 75%.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.75f;

        // The launching intent must carry extras. Absent lat/lon keys read as 0.0 and an absent
        // finance_category reads as 0.
        Bundle extras = getIntent().getExtras();
        lat = extras.getDouble("lat");
        lon = extras.getDouble("lon");
        financeCategoryId = extras.getInt("finance_category");

        getCaiDbHelper = PiApplication.piApplication.getDbHelper();
        fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
        // Class-0 categories supply the icons built in initCategorySelector.
        financeCategoryList = fcProvider.queryFinanceCategoriesByClass(0);

        selectedTextColor = getResources().getColor(R.color.tag_text);

        // Must run before any search, because it creates shopResult, the list adapter and the
        // keyboard manager that searchShop uses. The tab click below starts the first search.
        initView();
        initCategorySelector();

        // Value 11 opens the e-shop tab and any other value opens the nearby tab. Both tab
        // listeners then overwrite financeCategoryId with 11 or 0, so the extra only decides which
        // tab starts selected.
        if (financeCategoryId != 11) {
            tvNearby.performClick();
        } else {
            tvEShop.performClick();
        }

    }

    @Override
    protected void onResume() {
        // Stretches the window to full height each time the activity resumes.
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        super.onResume();
    }

    /**
     * Starts a fresh search. It empties the list and notifies the adapter so old rows disappear at
     * once, then hides the keyboard. It resets paging to page 1 and raises searchGeneration so
     * pending replies are ignored. Finally it runs the local lookup, whose handler chains the
     * network lookup.
     */
    private void searchShop() {
        synchronized (shopResult) {
            shopResult.clear();
            shopListAdapter.setMyLocation(lat, lon);
            shopListAdapter.notifyDataSetChanged();
        }

        imm.hideSoftInputFromWindow(etShop.getWindowToken(), 0);

        page = 1;
        searchGeneration++;
        String shopName = etShop.getText().toString();
        searchShopFromLocalRunnable = new SearchShopFromLocalRunnable(shopName, financeCategoryId, lat, lon);
        searchShopFromLocalRunnable.setHandler(forCurrentSearch(searchShopFromLocalHandler));
        ThreadPoolUtil.getInstance().runTask(searchShopFromLocalRunnable);
    }

    /**
     * Wraps a handler so that messages are only passed on while the search that created the
     * wrapper is still the current one.
     */
    private Handler forCurrentSearch(final Handler target) {
        // Captured when the wrapper is made. Once a later searchShop raises searchGeneration,
        // every message reaching this wrapper fails the comparison and is discarded.
        final int generation = searchGeneration;
        return new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (generation == searchGeneration) {
                    target.dispatchMessage(msg);
                }
            }
        };
    }

    private void initView() {
        initTouchView();
        mInflater = LayoutInflater.from(this);
        mLoadingLayout = mInflater.inflate(R.layout.loading, null);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        lvShop = (ListView) findViewById(R.id.lv_shop);
        etShop = (EditText) findViewById(R.id.et_shop_name);

        // The footer is added with isSelectable false, so taps on it never reach itemClick; its
        // text acts as the "show more" button. It is added before the adapter is set further down.
        lvShop.addFooterView(mLoadingLayout, null, false);
        mLoadingProgress = mLoadingLayout.findViewById(R.id.view_loading);
        mLoadingText = (TextView) mLoadingLayout.findViewById(R.id.loading_text1);
        llCategoryContainer = (LinearLayout) findViewById(R.id.ll_category_container);

        mLoadingText.setOnClickListener(showMoreOnClick);

        adapter = new FinanceCategorySipnnerAdapter(this, R.layout.finance_category_sipnner, financeCategoryList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        tvEShop = (TextView) findViewById(R.id.switch_button_e_shop);
        tvNearby = (TextView) findViewById(R.id.switch_button_nearby);
        btnSearch = (ImageView) findViewById(R.id.but_search);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchShop();
            }
        });

        tvEShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // E-shop tab: uses category 11 and hides the icon row, then swaps the tab styling
                // before searching.
                financeCategoryId = 11;
                llCategoryContainer.setVisibility(View.GONE);

                tvEShop.setBackgroundResource(R.drawable.tab_indicator_selected_selector);
                tvEShop.setTextColor(selectedTextColor);
                tvNearby.setBackgroundResource(R.drawable.tab_indicator_selector);
                tvNearby.setTextColor(unselectedTextColor);
                searchShop();
            }
        });

        tvNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby tab: resets the category to 0 and shows the icon row, then swaps the tab
                // styling before searching.
                financeCategoryId = 0;
                llCategoryContainer.setVisibility(View.VISIBLE);
                tvEShop.setBackgroundResource(R.drawable.tab_indicator_selector);
                tvEShop.setTextColor(unselectedTextColor);
                tvNearby.setBackgroundResource(R.drawable.tab_indicator_selected_selector);
                tvNearby.setTextColor(selectedTextColor);
                searchShop();
            }
        });

        etShop.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key behaves like the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btnSearch.performClick();
                    return true;
                }
                return false;
            }
        });

        // The result list is created here; searchShop and both handlers change it and then call
        // notifyDataSetChanged on this adapter.
        shopResult = new ArrayList<Shop>();
        shopListAdapter = new ShopListAdapter(this, shopResult, lat, lon);
        lvShop.setAdapter(shopListAdapter);
        lvShop.setOnItemClickListener(itemClick);
        lvShop.requestFocus();
    }

    /**
     * Builds the icon row. The first icon is the "all" icon for category 0: it is 80 px wide and
     * highlighted at the start. It is followed by a 64×64 icon for each remaining category.
     * Tapping an icon filters and searches, and a long press shows its name.
     */
    private void initCategorySelector() {
        ImageView allIv = new ImageView(this);
        allIv.setImageDrawable(ImageManageUtilOld.getFinanceCategoryID(0));
        allIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
        allIv.setPadding(5, 5, 5, 5);
        llCategoryContainer.addView(allIv, 80, 64);
        allIv.setOnClickListener(new OnCategoryIconClick(0));
        allIv.setOnLongClickListener(new OnCategoryIconLongClick(getString(R.string.all)));
        for (FinanceCategory category : financeCategoryList) {
            // Types 11, 9, 10 and 99 get no icon; 11 is the category the e-shop tab uses instead.
            if (category.getFinanceTypeId() == 11 || category.getFinanceTypeId() == 9 
                    || category.getFinanceTypeId() == 10 || category.getFinanceTypeId() == 99) {
                continue;
            }
            ImageView iv = new ImageView(this);
            Drawable icon = ImageManageUtilOld.getFinanceCategoryID(category.getFinanceTypeId());
            // Categories without their own drawable get the icon looked up with -1.
            if (icon != null) {
                iv.setImageDrawable(icon);
            } else {
                iv.setImageDrawable(ImageManageUtilOld.getFinanceCategoryID(-1));
            }
            iv.setPadding(5, 5, 5, 5);
            llCategoryContainer.addView(iv, 64, 64);
            iv.setOnClickListener(new OnCategoryIconClick(category.getFinanceTypeId()));
            iv.setOnLongClickListener(new OnCategoryIconLongClick(category.getFinanceCategoryName()));
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with the reverse slide and sets no result, so the caller receives the default
        // RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.activity_in_left, R.anim.activity_out_right);
    }

    /**
     * Selects one category icon. It stores the id, shows the name via the long-click toast and
     * starts a new search. It then moves the highlighted background to the tapped icon.
     */
    private class OnCategoryIconClick implements View.OnClickListener {

        private int categroyId;
        private ImageView clickedIv;

        public OnCategoryIconClick(int categoryId) {
            this.categroyId = categoryId;
        }

        @Override
        public void onClick(View v) {
            clickedIv = (ImageView) v;
            financeCategoryId = categroyId;
            v.performLongClick();
            searchShop();
            // Clears the background of every child, treating each child as an ImageView as added
            // by initCategorySelector. Padding is set again after each background change so every
            // icon keeps the same 5-pixel inset.
            int size = llCategoryContainer.getChildCount();
            for (int i = 0; i < size; i++) {
                ImageView iv = (ImageView) llCategoryContainer.getChildAt(i);
                iv.setBackgroundDrawable(null);
                iv.setPadding(5, 5, 5, 5);
            }
            clickedIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
            clickedIv.setPadding(5, 5, 5, 5);
        }

    }

    /**
     * Long press shows the category name in a custom toast placed just above the pressed icon.
     */
    private class OnCategoryIconLongClick implements View.OnLongClickListener {
        private String categoryName;

        public OnCategoryIconLongClick(String categoryName) {
            this.categoryName = categoryName;
        }

        @Override
        public boolean onLongClick(View v) {
            Toast t = new Toast(SearchShopActivity.this);
            TextView tv = new TextView(SearchShopActivity.this);
            tv.setGravity(Gravity.CENTER);
            tv.setText(categoryName);
            tv.setBackgroundResource(R.drawable.finance_push_message_background);
            tv.setMinWidth(v.getWidth());
            tv.setTextColor(getResources().getColor(R.color.black_start));
            tv.setPadding(8, 3, 8, 3);
            t.setView(tv);
            // Duration 0 is Toast.LENGTH_SHORT.
            t.setDuration(0);
            int[] location = new int[2];
            v.getLocationInWindow(location);
            // The x offset centres the toast over the icon; on a 1080-px-wide screen, an icon at
            // x=200 and 64 wide gives -540+200+32 = -308, placing the toast centre at 232, the
            // icon's centre. The y offset puts the toast bottom 3 px above the icon top; screen
            // height 1920 and icon top 300 give offset 1623, so the bottom sits at 297.
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -(getResources().getDisplayMetrics().widthPixels / 2) + location[0] + v.getWidth()
                    / 2, getResources().getDisplayMetrics().heightPixels - location[1] + 3);
            t.show();
            return true;
        }
    }
}
