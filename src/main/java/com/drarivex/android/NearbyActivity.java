/*
 * Lists shops near the location reported by LocationUtil, filtered by the typed shop name and by a
 * category chosen from a row of icons. Each new search cancels any running tasks, clears the list
 * and runs a local search. When the local search finishes, its listener starts a network search
 * for the same page, and those results are merged in, skipping shop ids already listed. The footer
 * label asks only the network for the next page. Latitude, longitude, page and selected category
 * are fields shared by all these paths, and they are also handed to the map screen.
 */
package com.drarivex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.location.LocationUtil;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.SearchShopFromLocalTask;
import com.drarivex.android.task.SearchShopFromNetTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.BaseActivity;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近商铺
 */
public class NearbyActivity extends BaseActivity {
	private LayoutInflater mInflater;
	private View mLoadingLayout;
	private View mLoadingProgress;
	private TextView mLoadingText;
	private InputMethodManager imm;
	private EditText etShop;
	private ImageView btnSearch;
	private CustomToast mToast;
	private LocationUtil locationUtil;
	/**
	 * Selected category filter; 0 means all, in which case no "finance_category" parameter is
	 * sent. Category clicks store a finance type id here.
	 */
	private int financeCategoryId = 0;
	private View llMapIcon;
	/**
	 * Stays 0.0 until a location is read; when both lat and lon are 0 the map icon ignores taps.
	 */
	private Double lat = 0.0;
	private Double lon = 0.0;
	/**
	 * One-based page sent as "page_num": searchShop resets it to 1, show-more increments it, and a
	 * cancelled network search decrements it back.
	 */
	private int page = 1;
	private ArrayAdapter<FinanceCategory> adapter;
	private ListView lvShop;
	/**
	 * Backing list shared with shopListAdapter, so it is cleared and appended in place rather than
	 * replaced; both task listeners synchronize on it while merging.
	 */
	private List<Shop> shopResult;
	private ShopListAdapter shopListAdapter;
	private SearchShopFromNetTask searchShopFromNetTask;
	private SearchShopFromLocalTask searchShopFromLocalTask;
	private List<FinanceCategory> financeCategoryList;
	private GetcaiDatabaseHelper getCaiDbHelper;
	private FinanceCategoryProvider fcProvider;
	private SetUser setUser;
	private ImageView ivAvater;
	private TextView tvUserName;
	private LinearLayout llCategoryContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_activity);

		GetcaiApplication getCaiApplication = (GetcaiApplication) getApplication();
		getCaiDbHelper = getCaiApplication.getDbHelper();
		fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
		locationUtil = LocationUtil.getInstance();
		// Queried before initView because initView passes this list to the category adapter and
		// initCategorySelector iterates it.
		financeCategoryList = fcProvider.queryFinanceCategoriesByClass(0);
		// initView must run first: initLocation uses mToast, and searchShop uses imm, etShop,
		// shopResult and shopListAdapter, all created there.
		initView();
		initLocation();
		initCategorySelector();
		searchShop();
		// setUser only exists after initView, so this call cannot move above it.
		setUser.updateAvater();
	}

	private void initLocation() {
		Location location = null;
		// When location is disabled only a toast is shown, and lat/lon keep whatever values they
		// already had.
		if (locationUtil.getLocationEnabled()) {
			location = locationUtil.getLocation();
		} else {
			mToast.setText(getString(R.string.enable_position)).Show(
					Toast.LENGTH_SHORT);
		}
		// A null location also leaves the previous coordinates in place, so an earlier fix keeps
		// being used.
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
		}
	}

	private void searchShop() {
		// Coordinates are re-read on every search so distances and the query use the newest
		// position.
		initLocation();
		imm.hideSoftInputFromWindow(etShop.getWindowToken(), 0);
		if (searchShopFromLocalTask != null
				&& !searchShopFromLocalTask.isCancelled()) {
			searchShopFromLocalTask.cancel(true);
		}

		if (searchShopFromNetTask != null
				&& !searchShopFromNetTask.isCancelled()) {
			searchShopFromNetTask.cancel(true);
		}

		// The list is emptied before new tasks start, so results of the new query replace rather
		// than extend the old ones.
		shopResult.clear();
		shopListAdapter.setMyLocation(lat, lon);
		shopListAdapter.notifyDataSetChanged();
		page = 1;
		TaskParams taskParam = new TaskParams();
		taskParam.put("lat", lat);
		taskParam.put("lon", lon);
		String shopName = etShop.getText().toString();
		taskParam.put("shop_name", shopName);
		taskParam.put("page_num", page);
		if (financeCategoryId != 0) {
			taskParam.put("finance_category", financeCategoryId);
		}
		// Only the local search is started here; the network search is chained from
		// searchShopFromLocalListener once this one finishes.
		searchShopFromLocalTask = new SearchShopFromLocalTask();
		searchShopFromLocalTask.setmTaskListener(searchShopFromLocalListener);
		searchShopFromLocalTask.execute(taskParam);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mInflater = LayoutInflater.from(this);
		mLoadingLayout = mInflater.inflate(R.layout.loading, null);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		tvUserName = (TextView) findViewById(R.id.tv_title_bar_user_name);
		ivAvater = (ImageView) findViewById(R.id.iv_title_bar_avater);
		llMapIcon = findViewById(R.id.ll_map_icon);
		lvShop = (ListView) findViewById(R.id.lv_shop);

		etShop = (EditText) findViewById(R.id.et_shop_name);
		lvShop.addFooterView(mLoadingLayout, null, false);
		mLoadingProgress = mLoadingLayout.findViewById(R.id.view_loading);
		mLoadingText = (TextView) mLoadingLayout.findViewById(R.id.loading_text1);
		llCategoryContainer = (LinearLayout) findViewById(R.id.ll_category_container);
		setUser = new SetUser(ivAvater,
				tvUserName, SavePathUtil.getInstance().getImagePath());
		// Tapping the footer text loads the next page from the network.
		mLoadingText.setOnClickListener(showMoreOnClick);
		adapter = new FinanceCategorySipnnerAdapter(this,
				R.layout.finance_category_sipnner, financeCategoryList);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btnSearch = (ImageView) findViewById(R.id.but_search);
		mToast = new CustomToast(etShop);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (searchShopFromLocalTask != null
						&& !searchShopFromLocalTask.isCancelled()) {
					searchShopFromLocalTask.cancel(true);
				}
				if (searchShopFromNetTask != null
						&& !searchShopFromNetTask.isCancelled()) {
					searchShopFromNetTask.cancel(true);
				}
				searchShop();
			}
		});
		etShop.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Pressing the keyboard's search action behaves exactly like tapping the search
				// icon.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					btnSearch.performClick();
					return true;
				}
				return false;

			}

		});

		llMapIcon.setOnClickListener(toMapClick);

		// 列表对应控制
		shopResult = new ArrayList<Shop>();
		// lat/lon are still 0.0 here because initLocation runs after initView; searchShop later
		// updates them through setMyLocation.
		shopListAdapter = new ShopListAdapter(this, shopResult, lat, lon);
		lvShop.setAdapter(shopListAdapter);
		lvShop.setOnItemClickListener(itemClick);

		lvShop.requestFocus();

	}

	/**
	 * 初始化消费类别
	 */
	private void initCategorySelector() {
		// The "all" icon maps to category 0 and starts highlighted because financeCategoryId
		// starts at 0. It is 80 px wide, while the other icons are 64.
		ImageView allIv = new ImageView(this);
		allIv.setImageBitmap(ImageManageUtil.getFinanceCateforyID(0));
		allIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
		allIv.setPadding(5, 5, 5, 5);
		llCategoryContainer.addView(allIv, 80, 64);
		allIv.setOnClickListener(new OnCategoryIconClick(0));
		allIv.setOnLongClickListener(new OnCategoryIconLongClick(getString(R.string.all)));

		for (FinanceCategory category : financeCategoryList) {
			// Finance type ids 11, 9, 10 and 99 get no icon, so they cannot be chosen as a filter.
			if (category.getFinanceTypeId() == 11
					|| category.getFinanceTypeId() == 9
					|| category.getFinanceTypeId() == 10
					|| category.getFinanceTypeId() == 99) {
				continue;
			}
			ImageView iv = new ImageView(this);
			Bitmap icon = ImageManageUtil.getFinanceCateforyID(category
					.getFinanceTypeId());
			// When no bitmap exists for a type id, the icon for id -1 is used instead.
			if (icon != null) {
				iv.setImageBitmap(icon);
			} else {
				iv.setImageBitmap(ImageManageUtil.getFinanceCateforyID(-1));
			}
			iv.setPadding(5, 5, 5, 5);
			llCategoryContainer.addView(iv, 64, 64);
			// The click handler receives the finance type id, not a category id, and that value is
			// what ends up in financeCategoryId and the task parameters.
			iv.setOnClickListener(new OnCategoryIconClick(category
					.getFinanceTypeId()));
			iv.setOnLongClickListener(new OnCategoryIconLongClick(category
					.getFinanceCategoryName()));
		}
	}

	private class OnCategoryIconClick implements OnClickListener {
		private ImageView clickedIv;
		private int categroyId;

		public OnCategoryIconClick(int categoryId) {
			categroyId = categoryId;
		}

		@Override
		public void onClick(View v) {
			clickedIv = (ImageView) v;
			// Set before searchShop runs so the new query includes this category.
			financeCategoryId = categroyId;
			// Reuses the long-click handler to show the category name as a toast on every tap.
			v.performLongClick();
			if (searchShopFromLocalTask != null
					&& !searchShopFromLocalTask.isCancelled()) {
				searchShopFromLocalTask.cancel(true);
			}
			if (searchShopFromNetTask != null
					&& !searchShopFromNetTask.isCancelled()) {
				searchShopFromNetTask.cancel(true);
			}
			searchShop();

			// Every child is cast to ImageView, which holds because initCategorySelector adds only
			// ImageViews. Padding is reapplied after each background change because setting a
			// background can reset a view's padding.
			int size = llCategoryContainer.getChildCount();
			for (int i = 0; i < size; i++) {
				ImageView iv = (ImageView)llCategoryContainer.getChildAt(i);
				iv.setBackgroundDrawable(null);
				iv.setPadding(5, 5, 5, 5);
			}
			clickedIv.setBackgroundResource(R.drawable.border_sharp_rect_pressed);
			clickedIv.setPadding(5, 5, 5, 5);
		}
	}

	private class OnCategoryIconLongClick implements OnLongClickListener {
		private String categoryName;

		public OnCategoryIconLongClick(String categoryName) {
			this.categoryName = categoryName;
		}

		@Override
		public boolean onLongClick(View v) {
			Toast t = new Toast(NearbyActivity.this);
			TextView tv = new TextView(NearbyActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setText(categoryName);
			tv.setBackgroundResource(R.drawable.finance_push_message_background);
			tv.setMinWidth(v.getWidth());
			tv.setTextColor(getResources().getColor(R.color.black_start));
			tv.setPadding(8, 3, 8, 3);
			t.setView(tv);
			t.setDuration(Toast.LENGTH_SHORT);
			int[] location = new int[2];
			v.getLocationInWindow(location);
			// The x offset is measured from the horizontal centre. For example, with a 480 px wide
			// screen and an icon at x=100 that is 64 px wide: -240 + 100 + 32 = -108, which
			// centres the toast at 132, the icon's middle. With BOTTOM gravity the y offset is
			// measured from the bottom edge. On an 800 px screen with the icon's top at 150, the
			// offset is 653, putting the toast's bottom edge 3 px above the icon.
			t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -getResources().getDisplayMetrics().widthPixels / 2
							+ location[0] + v.getWidth() / 2, getResources()
							.getDisplayMetrics().heightPixels
							- location[1] + 3);

			t.show();
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// Location updates are stopped whenever the screen is not in front and re-registered in
		// onResume.
		locationUtil.removeLocationListener();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		locationUtil.removeLocationListener();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		locationUtil.registerLocationListener();
		setUser.updateAvater();
		// Refreshes coordinates only; no new search is started on resume.
		initLocation();
	}

	/**
	 * 通过网络查询的结果
	 */
	private TaskListener searchShopFromNetListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				// The spinner is swapped back for the label whatever the result; a non-OK result
				// leaves the label's text unchanged.
				mLoadingProgress.setVisibility(View.GONE);
				mLoadingText.setVisibility(View.VISIBLE);
				if (result == TaskResult.OK) {
					List<Shop> shopList = ((SearchShopFromNetTask) task)
							.getShopList();
					synchronized (shopResult) {
						if (shopList != null && shopList.size() > 0) {
							// 解决与本地查询的重复问题
							for (Shop net : shopList) {
								// Each network shop is compared by shop id against every listed
								// shop, so shops already loaded by the local search are not shown
								// twice.
								boolean toAdd = true;
								for (Shop old : shopResult) {
									if (net.getShopId() == old.getShopId()) {
										toAdd = false;
										break;
									}
								}
								if (toAdd) {
									shopResult.add(net);
								}
							}
							// 重新设置列表中与目前用户的距离
							shopListAdapter.setMyLocation(lat, lon);
							shopListAdapter.notifyDataSetChanged();
							mLoadingText.setText(R.string.text_show_more);
							mLoadingText.setClickable(true);
						} else {
							mLoadingText
							.setText(getString(R.string.no_more));
							mLoadingText.setClickable(false);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
			}
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mLoadingProgress.setVisibility(View.VISIBLE);
			mLoadingText.setVisibility(View.GONE);
			super.onPreExecute(task);
		}

		@Override
		public void onCancelled(GenericTask task) {
			mLoadingProgress.setVisibility(View.GONE);
			mLoadingText.setVisibility(View.VISIBLE);
			mLoadingText.setText(R.string.text_show_more);
			mLoadingText.setClickable(true);
			// Rolls back the increment so the next tap requests the same page again; the guard
			// keeps page at 1 or above. For example, a cancelled page 3 sets page to 2, and the
			// next tap asks for 3 again.
			if (page != 1) {
				page--;
			}
			super.onCancelled(task);
		}

		@Override
		public String getName() {
			return "searchShopFromNet";
		}
	};

	private OnClickListener showMoreOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Incremented before the parameters are built, so the first tap after a search
			// requests page 2.
			page++;
			TaskParams taskParam = new TaskParams();
			taskParam.put("lat", lat);
			taskParam.put("lon", lon);
			String shopName = etShop.getText().toString();
			taskParam.put("shop_name", shopName);
			taskParam.put("page_num", page);
			if (financeCategoryId != 0) {
				taskParam.put("finance_category", financeCategoryId);
			}

			if (searchShopFromLocalTask != null
					&& !searchShopFromLocalTask.isCancelled()) {
				searchShopFromLocalTask.cancel(true);
			}
			if (searchShopFromNetTask != null
					&& !searchShopFromNetTask.isCancelled()) {
				searchShopFromNetTask.cancel(true);
			}
			// Only the network is queried for later pages; local results are loaded once, with
			// page 1.
			searchShopFromNetTask = new SearchShopFromNetTask();
			searchShopFromNetTask
					.setmTaskListener(searchShopFromNetListener);
			searchShopFromNetTask.execute(taskParam);
		}
	};
	/**
	 * 从本地查询店铺
	 */
	private TaskListener searchShopFromLocalListener = new TaskAdapter() {
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			try {
				List<Shop> shopList = ((SearchShopFromLocalTask) task)
						.getShopList();
				synchronized (shopResult) {
					if (shopList != null && shopList.size() > 0) {
						// Appended without a duplicate check because searchShop just emptied the
						// list.
						shopResult.addAll(shopList);
						// 重新设置列表中与目前用户的距离
						shopListAdapter.setMyLocation(lat, lon);
						shopListAdapter.notifyDataSetChanged();
					}
				}
				// The network search is chained even when the local search found nothing. It uses
				// the current page, which searchShop has set to 1.
				TaskParams taskParam = new TaskParams();
				taskParam.put("lat", lat);
				taskParam.put("lon", lon);
				String shopName = etShop.getText().toString();
				taskParam.put("shop_name", shopName);
				taskParam.put("page_num", page);
				if (financeCategoryId != 0) {
					taskParam.put("finance_category", financeCategoryId);
				}

				searchShopFromNetTask = new SearchShopFromNetTask();
				searchShopFromNetTask
						.setmTaskListener(searchShopFromNetListener);
				searchShopFromNetTask.execute(taskParam);

				super.onPostExecute(task, result);
			} catch (Exception e) {
				LogUtil.recordException(this.toString(), e);
			}
		}

		@Override
		public String getName() {
			return "searchShopFromLocal";
		}
	};

	private OnClickListener toMapClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both coordinates at 0 means no location has been read yet, so the tap does nothing.
			if (lat == 0 && lon == 0) {
				return;
			}
			imm.hideSoftInputFromWindow(etShop.getWindowToken(), 0);
			Intent intent = new Intent(NearbyActivity.this,
					NearbyShopMapActivity.class);
			intent.putExtra("lon", lon);
			intent.putExtra("lat", lat);
			intent.putExtra("finance_category", financeCategoryId);
			intent.putExtra("shop_name", etShop.getText().toString());
			startActivity(intent);
		}
	};
	/**
	 * 商铺列表点击事件
	 */
	private OnItemClickListener itemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The position indexes shopResult directly; the footer sits after every shop and is
			// not selectable, so it never reaches this lookup.
			Shop shop = (Shop) shopResult.get(arg2);
			Intent intent = new Intent(NearbyActivity.this,
					ShopDetailActivity.class);
			intent.putExtra("SHOP", shop);
			startActivity(intent);
		}
	};
}
