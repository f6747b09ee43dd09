/*
 * Shows one shop's details in a dimmed window and loads its reviews a page at a time. onCreate
 * reads the Shop passed under "SHOP", draws it right away, then fetches fresh details on the
 * thread pool. The detail handler redraws the shop and then asks for review page 1. Reviews
 * collect in one list that the adapter also reads. The list footer loads the next page, and a
 * failed page load puts the page counter back. A rating sent from the dialog is posted in the
 * background, and on success the reviews reload from page 1.
 */
package com.drarivex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.ShopReviewListAdapter;
import com.drarivex.android.map.baidu.SingleShopMapBaiduActivity;
import com.drarivex.android.map.google.SingleShopMapGoogleActivity;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.runnable.AddReviewRunnable;
import com.drarivex.android.runnable.GetReviewRunnable;
import com.drarivex.android.runnable.GetShopDetailRunnable;
import com.drarivex.android.ui.base.AddReviewDialog;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.drarivex.android.util.ImageManageUtilOld;
import com.drarivex.android.model.Review;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.ApplicationUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShopDetailActivity extends SwipeRightActivity {

	/**
	 * Pattern "0.0" shows the average with one decimal, e.g. 3.46 becomes "3.5" and 4 becomes
	 * "4.0".
	 */
	private DecimalFormat rateFormate = new DecimalFormat("0.0");

	// 店铺图片
	private ImageView ivShopPhoto;
	// 店铺名称
	private TextView tvShopName;
	// 店铺地址
	private TextView tvShopAddress;
	// 平均分数 1.2
	private TextView tvShopAvgRate;
	// 平均分数(星星)
	private RatingBar rbShopAvgRate;
	// 当前用户评分数
	private RatingBar rbShopUserRate;
	// 加入自己的记帐列表
	private View tvAddFinance;
	// 评论列表
	private ListView lvShopReview;
	// 当前店铺
	private Shop shop;
	// 评论数据
	private List<Review> reviews;

	/**
	 * Built over the same reviews list that the review handler fills, so notifyDataSetChanged is
	 * enough to redraw it.
	 */
	private ShopReviewListAdapter shopReviewListAdapter;
	private LayoutInflater mInflater;
	/* 分页加载增加的FooterView */
	private View mLoadingLayout;
	/**
	 * Footer parts: while a page loads the progress view shows and the text is hidden and not
	 * clickable.
	 */
	private View mLoadingProgress;
	private TextView mLoadingText;
	// 刷新按钮
	private View llUpdate;
	// 刷新图标
	private View ivUpdate;
	// 刷新的动画
	private Animation refreshRotate;

	// 店铺信息加载
	private View pbShopInfoLoading;
	// 评论加载时
	private View pbReviewLoading;
	// 评分
	private View llShopRate;
	// 添加评论的框
	private AddReviewDialog addReviewDialog;
	// 当前页面
	private int mPage = 1;
	// 加载失败时恢复的页码
	private int mPageBeforeLoad = 1;
	// 显示更多的原始文字
	private CharSequence mLoadingMoreText;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail_activity);
		// Dims the screen behind this window; dimAmount is set on the live attributes object
		// before the window is first shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.75f;
		// 取得跳入参数
		Bundle bundle = getIntent().getExtras();
		// Without extras, shop stays null.
		if (bundle != null) {
			shop = (Shop) bundle.getSerializable("SHOP");
		}
		// Created before initView, which attaches its dismiss listener, and before showShop, which
		// fills it.
		addReviewDialog = new AddReviewDialog(this);
		// 初始化
		initView();
		// Draws the data passed in first, so the screen is filled while getShop fetches current
		// details.
		showShop();
		getShop();
	}

	@Override
	protected void onResume() {
		// Stretches the window to full height before the base class resumes.
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		super.onResume();
	}

	/**
	 * 店铺信息填充
	 */
	private void showShop() {
		// showText hides fields that are empty, so a shop with no address shows no blank line.
		showText(tvShopName, shop.getShopName());
		showText(tvShopAddress, shop.getShopAddress());

		// The icon comes from the first finance category; with no category, or no icon for it, the
		// -1 default icon is used.
		Drawable d = null;
		// 确保有数据，避免崩溃
		if (!StringUtil.isEmpty(shop.getFinanceCategoryList())) {
			// 获取第一分类id并获取显示icon
			d = ImageManageUtilOld.getFinanceCategoryID(FinanceCategory
					.getFirstFinanceCategoryId(shop.getFinanceCategoryList()));
		}
		// 没有就显示成默认
		if (d == null) {
			// 显示默认的图片
			d = ImageManageUtilOld.getFinanceCategoryID(-1);
		}
		ivShopPhoto.setImageDrawable(d);
		tvShopAvgRate.setText(rateFormate.format(shop.getRate()));
		rbShopAvgRate.setRating((float) shop.getRate());
		rbShopUserRate.setRating((float) shop.getUserRate());
		// Fills the dialog with the user's earlier rating and text, so reopening it shows what
		// they gave before.
		addReviewDialog.setData((float) shop.getUserRate(),
				shop.getUserRateDesc());
	}

	/**
	 * Clears the text as well as hiding it, so no old value is left when the view is reused.
	 */
	private void showText(TextView tv, String str) {
		if (!StringUtil.isEmpty(str)) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(str);
		} else {
			tv.setVisibility(View.GONE);
			tv.setText("");
		}
	}

	/**
	 * 取得单个shop详细情报
	 */
	private void getShop() {
		// Runs on the thread pool; its progress and result reach getShopDetailHandler as messages.
		GetShopDetailRunnable getShopDetailRunnable = new GetShopDetailRunnable(
				shop.getShopId());
		getShopDetailRunnable.setHandler(getShopDetailHandler);
		ThreadPoolUtil.getInstance().runTask(getShopDetailRunnable);
	}

	private Handler getShopDetailHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Case 0 marks the start of a fetch, case 1 carries the new Shop in msg.obj, and case
			// 3 ends the fetch without one.
			switch (msg.what) {
			case 0:
				pbShopInfoLoading.setVisibility(View.VISIBLE);
				llShopRate.setVisibility(View.GONE);
				// 刷新按钮
				refreshRotate.setRepeatCount(Animation.INFINITE);
				ivUpdate.startAnimation(refreshRotate);
				// The refresh button stays disabled while a fetch runs, so taps can't start a
				// second one.
				llUpdate.setClickable(false);
				break;
			case 1:
				pbShopInfoLoading.setVisibility(View.GONE);
				llShopRate.setVisibility(View.VISIBLE);
				// 刷新按钮
				refreshRotate.setRepeatCount(0);
				llUpdate.setClickable(true);
				// Replaces the shown shop with the fetched one; case 3 keeps the old shop.
				shop = (Shop) msg.obj;
				showShop();
				// Reviews are only requested once the detail fetch ends, whether it succeeded or
				// not.
				getReviewList(1);
				break;
			case 3:
				pbShopInfoLoading.setVisibility(View.GONE);
				llShopRate.setVisibility(View.VISIBLE);
				// 刷新按钮
				refreshRotate.setRepeatCount(0);
				llUpdate.setClickable(true);
				getReviewList(1);
				break;
			}
		}

	};

	/**
	 * 刷新
	 */
	private View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getShop();
		}
	};

	/**
	 * 店铺地图画面
	 */
	private View.OnClickListener toMapActivity = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Offline, only a toast is shown, since both map screens need a connection.
			if (!ApplicationUtil.isConnected()) {
				Toast.makeText(GetcaiApplication.mContext,
						R.string.map_need_connection, Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent mapIntent = new Intent(ShopDetailActivity.this,
						SingleShopMapBaiduActivity.class);
				// Opens the Baidu map unless MapUtil.checkGoogleMap is true.
				if (MapUtil.checkGoogleMap()) {
					mapIntent = new Intent(ShopDetailActivity.this,
							SingleShopMapGoogleActivity.class);
				}
				mapIntent.putExtra("SHOP", shop);
				startActivity(mapIntent);
			}

		}
	};

	/**
	 * 加入记帐列表
	 */
	private View.OnClickListener addFinanceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only opens the finance screen when the shop has a name.
			if (!StringUtil.isEmpty(shop.getShopName())) {
				Intent intent = new Intent(ShopDetailActivity.this,
						FinanceAddActivity.class);
				intent.putExtra("SHOP", shop);
				startActivity(intent);
			}
		}
	};

	/**
	 * 添加评论
	 */
	private View.OnClickListener addReviewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addReviewDialog.show();
		}
	};

	/**
	 * 评论取得
	 * 
	 * @param pageNo
	 */
	private void getReviewList(int pageNo) {
		// Remembers what to go back to on failure. From page 2, a tap gives pageNo 3, so it saves
		// 2; if page 3 fails, mPage returns to 2 and the next tap asks for 3 again. For page 1 it
		// keeps the current page, so a failed reload leaves the counter matching the pages still
		// listed.
		mPageBeforeLoad = pageNo == 1 ? mPage : pageNo - 1;
		mPage = pageNo;
		GetReviewRunnable getReviewRunnable = new GetReviewRunnable(
				shop.getShopId(), pageNo);
		getReviewRunnable.setHandler(getReviewHandler);
		ThreadPoolUtil.getInstance().runTask(getReviewRunnable);
	}

	/**
	 * 分页 显示更多
	 */
	private View.OnClickListener showMoreOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Moves on to the next page; getReviewList then sets mPage to the same value.
			mPage++;
			getReviewList(mPage);
		}
	};

	private Handler getReviewHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The full-size spinner that hides the list appears only for page 1; later pages
				// show just the footer progress.
				if (mPage == 1) {
					pbReviewLoading.setVisibility(View.VISIBLE);
					lvShopReview.setVisibility(View.GONE);
				}
				mLoadingProgress.setVisibility(View.VISIBLE);
				mLoadingText.setVisibility(View.GONE);
				mLoadingText.setClickable(false);
				break;
			case 1:
				mLoadingProgress.setVisibility(View.GONE);
				mLoadingText.setVisibility(View.VISIBLE);
				pbReviewLoading.setVisibility(View.GONE);
				lvShopReview.setVisibility(View.VISIBLE);
				// 获得更多评论并加入列表
				List<Review> morereviews = (List<Review>) msg.obj;
				// A null or empty page means there is nothing more, so the footer shows the
				// end-of-list text and stops being clickable.
				if (morereviews != null && morereviews.size() > 0) {
					if (mPage == 1) {
						// 第一页要清空
						reviews.clear();
					}
					reviews.addAll(morereviews);
					shopReviewListAdapter.notifyDataSetChanged();
					// Puts back the footer's original text, saved in initView.
					mLoadingText.setText(mLoadingMoreText);
					mLoadingText.setClickable(true);
				} else {
					mLoadingText.setText("\u5230\u5934\u4e86");
					mLoadingText.setClickable(false);
				}
				// The list shows only when it holds at least one review.
				if (reviews.size() > 0) {
					lvShopReview.setVisibility(View.VISIBLE);
				} else {
					lvShopReview.setVisibility(View.GONE);
				}
				break;
			case 3:
				mLoadingProgress.setVisibility(View.GONE);
				mLoadingText.setVisibility(View.VISIBLE);
				pbReviewLoading.setVisibility(View.GONE);
				lvShopReview.setVisibility(View.VISIBLE);

				Toast.makeText(getApplicationContext(),
						R.string.network_or_connection_error, Toast.LENGTH_SHORT)
						.show();
				// Goes back to the page count from before this request, so the next tap asks for
				// the failed page again instead of skipping it.
				mPage = mPageBeforeLoad;
				break;
			}

		}

	};

	/**
	 * 评分Dialog关闭消息处理
	 */
	private DialogInterface.OnDismissListener addReviewDissmiss = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// Only sends when the dialog reports something to add; closing it any other way
			// changes nothing.
			if (((AddReviewDialog) dialogInterface).getToAdd()) {
				// Shows the new user rating at once, before the server replies.
				rbShopUserRate.setRating(((AddReviewDialog) dialogInterface)
						.getRate());
				// The rating is cast to int, which drops any fraction, e.g. 3.5 is sent as 3.
				AddReviewRunnable addReviewRunnable = new AddReviewRunnable(shop
						.getShopId(),
						(int) ((AddReviewDialog) dialogInterface).getRate(),
						((AddReviewDialog) dialogInterface).getDesc());
				addReviewRunnable.setHandler(addReviewHandler);
				ThreadPoolUtil.getInstance().runTask(addReviewRunnable);
			}
		}
	};

	/**
	 * 评分消息处理
	 */
	private Handler addReviewHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Here failure arrives as case 4, not case 3 as in the other two handlers.
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						R.string.sending_rate, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// 重新取得评论以显示自己的评论
				Toast.makeText(getApplicationContext(), R.string.rate_sent,
						Toast.LENGTH_SHORT).show();
				// Reloads from page 1 so the user's own review appears.
				getReviewList(1);
				break;
			case 4:
				Toast.makeText(getApplicationContext(),
						R.string.network_or_connection_error, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};

	/**
	 * 初始化
	 */
	private void initView() {

		initTouchView();

		// The list must exist before the adapter is built over it.
		reviews = new ArrayList<Review>();
		mInflater = LayoutInflater.from(this);
		mLoadingLayout = mInflater.inflate(R.layout.loading, null);

		tvAddFinance = findViewById(R.id.tv_add_finance);
		ivShopPhoto = (ImageView) findViewById(R.id.iv_shop_photo);
		tvShopAddress = (TextView) findViewById(R.id.tv_shop_address);
		tvShopName = (TextView) findViewById(R.id.tv_shop_name);
		tvShopAvgRate = (TextView) findViewById(R.id.tv_shop_rate);
		rbShopAvgRate = (RatingBar) findViewById(R.id.rb_shop_rate);
		rbShopUserRate = (RatingBar) findViewById(R.id.rb_shop_user_rate);
		pbShopInfoLoading = findViewById(R.id.pb_shop_info_loading);
		pbReviewLoading = findViewById(R.id.pb_shop_review);
		llShopRate = findViewById(R.id.ll_shop_rating);

		lvShopReview = (ListView) findViewById(R.id.lv_shop_review);
		// Added before setAdapter; passing false makes the footer not selectable as a list item.
		lvShopReview.addFooterView(mLoadingLayout, null, false);
		mLoadingProgress = mLoadingLayout.findViewById(R.id.view_loading);
		mLoadingText = (TextView) mLoadingLayout
				.findViewById(R.id.loading_text1);
		// Saves the layout's text so the footer can go back to it after the end-of-list text was
		// shown.
		mLoadingMoreText = mLoadingText.getText();
		llUpdate = findViewById(R.id.ll_update_icon);
		ivUpdate = findViewById(R.id.iv_update_icon);
		refreshRotate = AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);

		mLoadingText.setOnClickListener(showMoreOnClick);
		shopReviewListAdapter = new ShopReviewListAdapter(this, reviews);
		lvShopReview.setAdapter(shopReviewListAdapter);

		llShopRate.setOnClickListener(addReviewClick);
		addReviewDialog.setOnDismissListener(addReviewDissmiss);
		tvAddFinance.setOnClickListener(addFinanceClick);
		ivShopPhoto.setOnClickListener(toMapActivity);
		llUpdate.setOnClickListener(refreshClick);

		// The discard view closes the screen.
		View cancel = findViewById(R.id.discard);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

}
