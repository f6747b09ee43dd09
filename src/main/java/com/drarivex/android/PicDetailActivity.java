/*
 * Shows one posted item, either a Pic photo or a Finance record, with its author bar, a header
 * holding the photo or photos, voice clip, note and amount, and a paged comment list below.
 * onCreate reads the item from the intent, then initView, configureView, showPiCommentInfo and
 * getComments run in that order. getComments starts a background GetCommentListRunnable, and its
 * GetCommentHandler appends each page to the shared mComments list, using mCommentId as the paging
 * cursor. Sending a comment, or finishing the like animation, puts the comment at the top of
 * mComments and hands it to AddCommentRunnable. The flags isLoading, noMore and isAddFooter
 * coordinate the scroll listener, the handler and the loading footer.
 */
package com.drarivex.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.PiCommentAdapter;
import com.drarivex.android.camera.CameraActivity;
import com.drarivex.android.camera.support.SupportCameraActivity;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.runnable.GetcaiUploadPicListener;
import com.drarivex.android.ui.base.DialogCommentSelfWithNoAt;
import com.drarivex.android.ui.base.DialogPicDetailReportOrDelete;
import com.drarivex.android.ui.base.FilterNameContainerView;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.ListFooterLoading;
import com.drarivex.android.ui.base.PhotoSelectorItem;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.base.PiRefreshButton;
import com.drarivex.android.ui.base.PicDetailLikeAnimationView;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.ui.listener.PicDetailMapClick;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.drarivex.android.util.ImageManageUtilOld;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pi.common.PiApplication;
import com.pi.common.filters.GlFilterUtil;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.pi.common.model.Pic;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.runnable.AddCommentRunnable;
import com.pi.common.runnable.GetCommentListRunnable;
import com.pi.common.ui.base.CommentInputView;
import com.pi.common.ui.base.EmotionExtraView;
import com.pi.common.ui.base.FileDowloadProgressListener;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;
import com.pi.common.util.ThreadPoolUtil;
import com.pi.common.voice.AduioPlayerListener;
import com.pi.common.voice.AudioPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PicDetailActivity extends SwipeRightActivity implements CommentInputView.CommentInputViewListener {
	/**
	 * Request code checked in onActivityResult; when a result with this code comes back RESULT_OK,
	 * the activity passes RESULT_OK on to its caller and finishes.
	 */
	private static final int EditCode = 2;
	/**
	 * 50 dp in pixels. scrollToShowLikeComment uses it as the top of the visible band below the
	 * status bar, and scrollTo uses it as the offset from the list top.
	 */
	private static final int LIST_TOP_OFFSET = ImageManageUtil.dip2pix(50);
	/**
	 * Gap between photo selector thumbnails; only the first four of the five items get it as a
	 * right margin.
	 */
	private static final int PhotoSelectorMargin = ImageManageUtil.dip2pix(7);

	/**
	 * Read from the "use_memory_cache" extra and passed to every image download and selector item.
	 */
	private boolean useMemoryCache = false;

	private PiCommonInfo mPiCommentInfo;
	private Header header;

	private LinearLayout llTitle;
	private PiAvatarImageView ivAvatar;
	private TextView tvUsername;
	private TextView tvTime;
	private ImageButton ibtnLocation;
	private ImageButton ibtnOption;

	private ListView lv;
	private PiCommentAdapter mAdapter;
	private CommentInputView vCommentInput;
	/**
	 * The same list object is given to PiCommentAdapter, so changes here show after
	 * notifyDataSetChanged. Sent comments are inserted at index 0 and fetched pages are appended.
	 */
	private List<PiComment> mComments = new ArrayList<PiComment>();
	/**
	 * -1 means no reply target. firstEnterScrollForComment sets it, and it decides both the dialog
	 * choice in onSendCommentButtonClick and the ordering in initAtUsers.
	 */
	private long userIdToReply = -1L;
	/**
	 * Comment to jump to on first load, taken from the "comment_id_pass_value" extra; -1 when
	 * absent, and only values above 0 trigger the jump.
	 */
	private long scrollToCommentId = -1L;
	/**
	 * Paging cursor holding the id of the last loaded comment. 0 makes the next getComments a
	 * fresh first-page load that clears the list.
	 */
	private long mCommentId = 0;
	private ListFooterLoading vFooterLoading;
	private boolean isLoading = false;
	private boolean noMore = false;
	private boolean isAddFooter = false;

	private FinanceCategoryProvider mFinanceCategoryProvider;
	private FinanceProvider mFinanceProvider;

	/**
	 * Requests the next page once the last visible row reaches the end. Example: first 5 + visible
	 * 20 >= total 25 triggers a load. The mComments.size() check stops the empty list, which holds
	 * only the header and footer, from triggering, and isLoading prevents duplicate requests.
	 */
	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount >= totalItemCount) && !noMore && mComments.size() > 0) {
				if (isLoading == false) {
					isLoading = true;
					getComments();
				}
			}

		}
	};

	private CompleteProfileBar completeProfileBar;

	/**
	 * Its fields are looked up with findViewById when the object is built, so it must be created
	 * after setContentView.
	 */
	private class CompleteProfileBar {
		public LinearLayout llCompleteProfileBar = (LinearLayout) findViewById(R.id.ll_complete_profile_bar);
		public Button btnCompleteProfile = (Button) findViewById(R.id.btn_complete_profile);

		public CompleteProfileBar() {
			btnCompleteProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PicDetailActivity.this, EditProfileActivity.class);
					PicDetailActivity.this.startActivity(intent);
				}
			});
		}

		/**
		 * At 25 or more, the comment input is shown. Below 25 the bar replaces it, and INVISIBLE
		 * keeps the input's space. Called from onResume, so returning from EditProfileActivity
		 * re-evaluates it.
		 */
		public void caculateCompletion() {
			if (AppSharedPreference.getInstance().getMyUserProfileCompletion() >= 25) {
				llCompleteProfileBar.setVisibility(View.GONE);
				vCommentInput.setVisibility(View.VISIBLE);
			} else {
				llCompleteProfileBar.setVisibility(View.VISIBLE);
				vCommentInput.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, 0);
		setContentView(R.layout.activity_pic_detail);
		// Dims whatever is behind this window to 75%.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("picommon_pass_value")) {
			mPiCommentInfo = (PiCommonInfo) getIntent().getExtras().get("picommon_pass_value");
		}

		// Without an item nothing can be shown, so the activity finishes before any view setup.
		// Every later method relies on mPiCommentInfo being non-null.
		if (mPiCommentInfo == null) {
			finish();
			return;
		}
		{
			// Both providers share the application's database helper. The category provider serves
			// Header.showPic and the finance provider serves configureView.
			mFinanceCategoryProvider = new FinanceCategoryProvider(PiApplication.piApplication.getDbHelper());
			mFinanceProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
		}
		// getExtras() is non-null here, because mPiCommentInfo could only have come from it.
		if (getIntent().getExtras().containsKey("comment_id_pass_value")) {
			scrollToCommentId = getIntent().getExtras().getLong("comment_id_pass_value", -1L);
		}
		useMemoryCache = getIntent().getExtras().getBoolean("use_memory_cache", false);
		// Order matters: initView creates header, list and footer; configureView creates mAdapter;
		// showPiCommentInfo fills the header; getComments needs the adapter and header.
		initView();
		configureView();
		showPiCommentInfo();
		getComments();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches on the activity are routed to the comment input view, which decides the
		// result.
		return vCommentInput.onTouchEvent(event, this);
	}

	private void showPiCommentInfo() {
		ivAvatar.setUser(mPiCommentInfo.getUser());
		tvUsername.setText(mPiCommentInfo.getUser().getUserName());
		tvTime.setText(DateTimeUtil.getRelativeDate(PiApplication.mContext, mPiCommentInfo.getTime()));
		if (mPiCommentInfo.hasLocation()) {
			ibtnLocation.setVisibility(View.VISIBLE);
			// The location button appears only for items with a location and opens the map for
			// this item.
			ibtnLocation.setOnClickListener(new PicDetailMapClick(mPiCommentInfo));
		} else {
			ibtnLocation.setVisibility(View.GONE);
		}
		header.showPic(mPiCommentInfo);
	}

	private void initView() {
		initTouchView();
		findViewById(R.id.ibtn_back).setOnClickListener(new BackClickListener(0, R.anim.slide_out_right));
		llTitle = (LinearLayout) findViewById(R.id.ll_title);
		ivAvatar = (PiAvatarImageView) findViewById(R.id.iv_avatar);
		tvUsername = (TextView) findViewById(R.id.tv_username);
		tvTime = (TextView) findViewById(R.id.tv_time);
		ibtnLocation = (ImageButton) findViewById(R.id.ibtn_location);
		ibtnOption = (ImageButton) findViewById(R.id.ibtn_option);
		vCommentInput = (CommentInputView) findViewById(R.id.ll_bottom_bar);
		// Created after vCommentInput is assigned, because caculateCompletion toggles that view.
		completeProfileBar = new CompleteProfileBar();

		// The header is inflated without a parent and added below as a non-selectable header row.
		// Because of that row, list positions are offset by getHeaderViewsCount elsewhere.
		header = new Header(LayoutInflater.from(this).inflate(R.layout.list_header_pic_detail, null));

		lv = (ListView) findViewById(R.id.lv);
		lv = (ListView) findViewById(R.id.lv);
		lv.setOnScrollListener(scroll);
		// Header and footer are added here, before configureView calls setAdapter, which older
		// Android versions require for addHeaderView.
		lv.addHeaderView(header.header, null, false);

		vFooterLoading = new ListFooterLoading(this);
		vFooterLoading.setOnErrorClickListener(footerErrorClick);
		lv.addFooterView(vFooterLoading, null, false);
		// Tracks whether the footer is attached, so the handler can remove and re-add it without
		// adding it twice.
		isAddFooter = true;
	}

	/**
	 * Holds the header row's views and listeners and fills them in showPic.
	 */
	private class Header {
		public View header;

		// 图片部分
		public ImageProgressView ipvPhoto;

		// 语音部分
		private View.OnClickListener voiceClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback starts only when the item has a voice name. The audio player reports
				// back through audioListener.
				if (!StringUtil.isEmpty(mPiCommentInfo.getVoiceName())) {
					AudioPlayer.getInstance().loadDataSource(mPiCommentInfo.getVoiceName(), audioListener);
				}
			}
		};
		private AduioPlayerListener audioListener = new AduioPlayerListener() {

			@Override
			public void onProgress(FileDowloadProgressListener.ProgressValue progress) {
				// On BEGIN the bar resets to 0 with max set to the total size, DOWNLOING advances
				// it, and any other type hides it.
				if (progress.getDownloadType() == FileDowloadProgressListener.DownloadType.BEGIN) {
					pbVoice.setVisibility(View.VISIBLE);
					pbVoice.setProgress(0);
					pbVoice.setMax(progress.getSum());
				} else if (progress.getDownloadType() == FileDowloadProgressListener.DownloadType.DOWNLOING) {
					pbVoice.setVisibility(View.VISIBLE);
					pbVoice.setProgress(progress.getValue());
				} else {
					pbVoice.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onCancel() {
				// Cancel, error and end all hide the bar and restore the static voice icon.
				pbVoice.setVisibility(View.INVISIBLE);
				ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
			}

			@Override
			public void playError() {
				pbVoice.setVisibility(View.INVISIBLE);
				ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
			}

			@Override
			public void endPlay() {
				pbVoice.setVisibility(View.INVISIBLE);
				ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
			}

			@Override
			public void beginPlay() {
				// Swaps in the playing drawable and starts it; the cast requires that resource to
				// be an AnimationDrawable.
				pbVoice.setVisibility(View.INVISIBLE);
				ivVoice.setImageResource(R.drawable.comment_left_voice_playing_animation);
				((AnimationDrawable) ivVoice.getDrawable()).start();
			}

		};
		public View llVoice;
		public View llVoiceClick;
		public ImageView ivVoice;
		public TextView tvVoiceLength;
		public ProgressBar pbVoice;

		public TextView tvAmt;
		public TextView tvNoteUsername;
		public TextView tvNote;
		public TextView tvCommentsCount;
		public LinearLayout llCommentsCount;

		public View rlRefresh;
		public PiRefreshButton ibtnRefresh;
		public TextView tvNetNotice;
		private Animation networkNoticeAnim;
		private View.OnClickListener refreshClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refetches using the current cursor: a fresh first page when mCommentId is 0,
				// otherwise the next page.
				getComments();
			}
		};
		private Animation.AnimationListener netNoticeAnimListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The network notice stays visible only for the length of its animation.
				tvNetNotice.setVisibility(View.INVISIBLE);
			}
		};

		public FilterNameContainerView filterNameView;
		public ImageView ivCategoryIcon;
		public TextView tvClassAndCategory;
		private View.OnTouchListener doubleTapTouchListner = new View.OnTouchListener() {

			private GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Turns the tap into window coordinates by adding the event position to
					// ipvPhoto's window position. Example: photo at (0,300), tap at (120,80),
					// gives (120,380).
					int[] location = new int[2];
					ipvPhoto.getLocationInWindow(location);
					location[0] += e.getX();
					location[1] += e.getY();
					showLikeAnimation(location);
					return true;
				}
			};

			// The detector is created once per listener and receives every touch on
			// filterNameView.
			private GestureDetector detector = new GestureDetector(PicDetailActivity.this, listener);

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		};
		public LinearLayout llPhotoSelector;
		private View.OnClickListener imageSelectorClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof PhotoSelectorItem) {
					PhotoSelectorItem item = (PhotoSelectorItem) v;
					// A click only checks an unchecked item; a checked item stays checked here.
					if (!item.isChecked()) {
						item.setChecked(true);
					}
				}
			}
		};
		public TextView tvAt;
		public TextView tvShop;

		private class ShopDetailClick implements View.OnClickListener {

			private Shop shop;

			public ShopDetailClick(Shop shop) {
				this.shop = shop;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ShopDetailActivity.class);
				// The shop goes to ShopDetailActivity under the "SHOP" extra.
				intent.putExtra("SHOP", shop);
				PicDetailActivity.this.startActivity(intent);
			}
		}

		public View seperator;
		public FrameLayout flBelow;
		public ImageButton ibtnLike;
		private View.OnClickListener likeClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aims the animation at the icon centered inside the button. Example: a 60x60
				// button at (300,900) with a 40x40 icon gives (310,910).
				int[] location = new int[2];
				v.getLocationInWindow(location);
				int viewWidth = v.getWidth();
				int viewHeight = v.getHeight();
				int iconWidth = ibtnLike.getDrawable().getIntrinsicWidth();
				int iconHeight = ibtnLike.getDrawable().getIntrinsicHeight();
				location[0] += (viewWidth - iconWidth) / 2;
				location[1] += (viewHeight - iconHeight) / 2;
				showLikeAnimation(location);
			}
		};

		public Header(View v) {
			header = v;
			ipvPhoto = (ImageProgressView) v.findViewById(R.id.ipv_photo_big);
			llVoice = v.findViewById(R.id.ll_voice);
			llVoiceClick = v.findViewById(R.id.ll_voice_click);
			ivVoice = (ImageView) v.findViewById(R.id.iv_voice);
			tvVoiceLength = (TextView) v.findViewById(R.id.tv_voice_length);
			pbVoice = (ProgressBar) v.findViewById(R.id.pb_voice);

			tvAmt = (TextView) v.findViewById(R.id.tv_amt);
			tvNoteUsername = (TextView) v.findViewById(R.id.tv_note_username);
			tvNote = (TextView) v.findViewById(R.id.tv_note);
			tvCommentsCount = (TextView) v.findViewById(R.id.tv_comments_count);
			llCommentsCount = (LinearLayout) v.findViewById(R.id.ll_comments_count);

			rlRefresh = v.findViewById(R.id.rl_refresh);
			ibtnRefresh = (PiRefreshButton) v.findViewById(R.id.ibtn_refresh);
			ibtnRefresh.setLarge(true);
			tvNetNotice = (TextView) v.findViewById(R.id.tv_network_notice);

			filterNameView = (FilterNameContainerView) v.findViewById(R.id.fl_photo_container);
			ivCategoryIcon = (ImageView) v.findViewById(R.id.iv_category_icon);
			tvClassAndCategory = (TextView) v.findViewById(R.id.tv_finance_class_and_category);
			llPhotoSelector = (LinearLayout) v.findViewById(R.id.ll_finance_photo_selector);
			tvAt = (TextView) v.findViewById(R.id.tv_finance_at);
			tvShop = (TextView) v.findViewById(R.id.tv_finance_shop);
			seperator = v.findViewById(R.id.seperator);
			flBelow = (FrameLayout) v.findViewById(R.id.fl_below);

			ibtnLike = (ImageButton) v.findViewById(R.id.ibtn_like);
			ibtnLike.setOnClickListener(likeClick);

			ibtnRefresh.setOnClickListener(refreshClick);
			filterNameView.setOnTouchListener(doubleTapTouchListner);
			// The photo view is made a square as wide as the screen.
			ipvPhoto.getLayoutParams().width = ImageManageUtil.getScreenWidth();
			ipvPhoto.getLayoutParams().height = ImageManageUtil.getScreenWidth();

			networkNoticeAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.pull_to_refresh_notice);
			networkNoticeAnim.setAnimationListener(netNoticeAnimListener);
		}

		public void showPic(PiCommonInfo piCommon) {
			// Finance items show class, category, amount, icon and shop. Every other item is cast
			// to Pic in the else branch, so it must be a Pic.
			if (piCommon instanceof Finance) {
				Finance finance = (Finance) piCommon;
				Shop shop = finance.getShop();
				tvClassAndCategory.setVisibility(View.VISIBLE);
				tvAmt.setVisibility(View.VISIBLE);
				ivCategoryIcon.setVisibility(View.VISIBLE);
				// Class 0 gets the outgoing label and color; any other value gets the incoming
				// ones.
				if (finance.getFinanceClass() == 0) {
					tvClassAndCategory.setText(R.string.outgoing);
					tvAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
				} else {
					tvClassAndCategory.setText(R.string.incoming);
					tvAmt.setTextColor(getResources().getColor(R.color.incoming_text));
				}
				// 设置类别的显示
				FinanceCategory category = mFinanceCategoryProvider.queryFinanceCategory(finance
						.getFinanceCategoryId());
				// The category name is appended after the class label with a space, only when the
				// category row exists.
				if (category != null)
					tvClassAndCategory.setText(tvClassAndCategory.getText() + " " + category.getFinanceCategoryName());
				tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance.getFinanceAmt()));
				// When no drawable exists for the category id, the icon for id -1 is used.
				Drawable categoryIcon = ImageManageUtilOld.getFinanceCategoryID(finance.getFinanceCategoryId());
				if (categoryIcon != null) {
					ivCategoryIcon.setImageDrawable(categoryIcon);
				} else {
					ivCategoryIcon.setImageDrawable(ImageManageUtilOld.getFinanceCategoryID(-1));
				}

				String shopName;
				if (shop != null) {
					shopName = shop.getShopName();
				} else {
					shopName = "";
				}

				// A null shop or an empty shop name hides the shop label and clears its click
				// listener, so a stale shop cannot be opened.
				if (!StringUtil.isEmpty(shopName)) {
					tvShop.setVisibility(View.VISIBLE);
					tvShop.setOnClickListener(new ShopDetailClick(shop));
					tvShop.setText(shopName);
				} else {
					tvShop.setVisibility(View.GONE);
					tvShop.setOnClickListener(null);
				}
			} else {
				tvClassAndCategory.setText("");
				tvClassAndCategory.setVisibility(View.GONE);
				tvAmt.setText("");
				tvAmt.setVisibility(View.GONE);
				ivCategoryIcon.setVisibility(View.GONE);
				tvShop.setVisibility(View.GONE);
				tvShop.setOnClickListener(null);

				filterNameView.setFilterId(((Pic) piCommon).getFilterId());
			}

			filterNameView.setClientType(piCommon.getCmType());

			// The "at" label always mirrors the shop label's visibility.
			tvAt.setVisibility(tvShop.getVisibility());

			// The author label appears only when the item has a note or voice and the user name is
			// not empty, formatted as "@name(id):".
			if (StringUtil.isEmpty(piCommon.getNote()) && StringUtil.isEmpty(piCommon.getVoiceName())) {
				tvNoteUsername.setVisibility(View.GONE);
			} else {
				if (!StringUtil.isEmpty(piCommon.getUser().getUserName())) {
					tvNoteUsername.setVisibility(View.VISIBLE);
					TextHelperUtil.setSpannableText(tvNoteUsername,
							"@" + piCommon.getUser().getUserName() + "(" + piCommon.getUser().getUserId() + "):", true);
				} else {
					tvNoteUsername.setVisibility(View.GONE);
				}
			}

			// 语音
			ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
			if (StringUtil.isEmpty(piCommon.getVoiceName())) {
				llVoice.setVisibility(View.GONE);
				llVoiceClick.setOnClickListener(null);
			} else {
				// The length is followed by a double-prime mark.
				tvVoiceLength.setText(piCommon.getVoiceLength() + "″");
				llVoice.setVisibility(View.VISIBLE);
				llVoiceClick.setOnClickListener(voiceClick);
			}

			// 文字描述
			if (StringUtil.isEmpty(piCommon.getNote())) {
				tvNote.setVisibility(View.GONE);
			} else {
				tvNote.setVisibility(View.VISIBLE);
				TextHelperUtil.setSpannableText(tvNote, piCommon.getNote(), true);
			}

			tvCommentsCount.setText(StringUtil.getShortNumberString(piCommon.getCommentCnt()));

			// 分隔线
			if (piCommon instanceof Pic && StringUtil.isEmpty(piCommon.getNote())) {
				seperator.setVisibility(View.GONE);
			} else {
				seperator.setVisibility(View.VISIBLE);
			}

			ipvPhoto.getLayoutParams().height = ImageManageUtil.getScreenWidth();
			ipvPhoto.getLayoutParams().width = ipvPhoto.getLayoutParams().height;
			if (!StringUtil.isEmpty(piCommon.getPicNameFirst())) {
				ipvPhoto.setVisibility(View.VISIBLE);
				llPhotoSelector.setVisibility(View.GONE);
				List<String> imageNames = new ArrayList<String>();
				if (piCommon instanceof Finance) {
					// Each ";" entry contributes its first comma-separated field. Example:
					// "a,x;b,y" gives [a, b].
					String[] names = ((Finance) piCommon).getPicNameAll().split(";");
					for (String name : names) {
						imageNames.add(name.split(",")[0]);
					}
				} else {
					imageNames.add(piCommon.getPicNameFirst());
				}

				int size = imageNames.size();
				int fullWidth = ipvPhoto.getLayoutParams().width;
				// Fits five square thumbnails into the width minus four gaps and 24 dp. Example at
				// 3x density: (1080 - 4*21 - 72) / 5 = 184 px.
				int itemHeight = (fullWidth - PhotoSelectorMargin * 4 - ImageManageUtil.dip2pix(24)) / 5;
				if (size > 0) {
					ipvPhoto.setVisibility(View.VISIBLE);
					// A single image hides the selector strip; two or more show it at thumbnail
					// height.
					if (size > 1) {
						llPhotoSelector.setVisibility(View.VISIBLE);
						llPhotoSelector.getLayoutParams().height = itemHeight;
					} else {
						llPhotoSelector.setVisibility(View.GONE);
					}
				} else {
					ipvPhoto.setVisibility(View.GONE);
					llPhotoSelector.setVisibility(View.GONE);
				}
				// 半固定数量的控件
				{
					// The five items are created only once and reused on later showPic calls.
					if (llPhotoSelector.getChildCount() == 0) {
						for (int i = 0; i < 5; i++) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemHeight, itemHeight);
							PhotoSelectorItem selectorItem = new PhotoSelectorItem(PicDetailActivity.this);
							lp.rightMargin = i < 4 ? PhotoSelectorMargin : 0;
							llPhotoSelector.addView(selectorItem, lp);
							selectorItem.configure(ipvPhoto, llPhotoSelector, useMemoryCache);
						}
					}
					// With several images, the first size items get names and listeners and the
					// rest become INVISIBLE, which keeps slot widths. Only the first five images
					// are reachable.
					if (size > 1)
						for (int i = 0; i < 5; i++) {
							PhotoSelectorItem selectorItem = (PhotoSelectorItem) llPhotoSelector.getChildAt(i);
							selectorItem.setChecked(false);
							if (i < size) {
								selectorItem.setVisibility(View.VISIBLE);
								String name = imageNames.get(i);
								selectorItem.setPhotoName(name);
								selectorItem.setOnClickListener(imageSelectorClick);
							} else {
								selectorItem.setVisibility(View.INVISIBLE);
							}
						}
				}
				// The first item is checked and the first image loaded, through the Finance or the
				// Pic download path depending on the item type.
				PhotoSelectorItem selectedView = (PhotoSelectorItem) llPhotoSelector.getChildAt(0);
				selectedView.setChecked(true);
				if (piCommon instanceof Finance) {
					ipvPhoto.dowloadFinanceImage(imageNames.get(0), useMemoryCache);
				} else {
					ipvPhoto.dowloadPicameraImage(imageNames.get(0), useMemoryCache);
				}
			} else {
				ipvPhoto.setVisibility(View.GONE);
				llPhotoSelector.setVisibility(View.GONE);
			}
		}

		public void showNotice(String notice) {
			tvNetNotice.setText(notice);
			tvNetNotice.setVisibility(View.VISIBLE);
			// The notice is made visible and then hidden by netNoticeAnimListener when its
			// animation ends.
			tvNetNotice.startAnimation(networkNoticeAnim);
		}
	}

	private ListFooterLoading.OnErrorClickListener footerErrorClick = new ListFooterLoading.OnErrorClickListener() {
		public void onErrorClick() {
			// Retrying from the footer error keeps the current cursor, so the failed page is
			// requested again.
			isLoading = true;
			getComments();
		}
	};

	private void configureView() {
		mAdapter = new PiCommentAdapter(this, mComments, vCommentInput.etComment);
		if (mPiCommentInfo.getUser() != null) {
			// The adapter gets the item author's id; onResume sets it again.
			mAdapter.setUserId(mPiCommentInfo.getUser().getUserId());
		}
		lv.setAdapter(mAdapter);

		// 顶部布局
		llTitle.getBackground().setAlpha(229);

		// title
		ivAvatar.setOnClickListener(new UserDetailClickListener(mPiCommentInfo.getUser()));
		tvUsername.setOnClickListener(new UserDetailClickListener(mPiCommentInfo.getUser()));
		// option
		if (mPiCommentInfo instanceof Pic
				&& mPiCommentInfo.getUser().getUserId() == AppSharedPreference.getInstance().getMyUser().getUserId()) {
			ibtnOption.setVisibility(View.GONE);
		} else if (mPiCommentInfo instanceof Finance
				&& mPiCommentInfo.getUser().getUserId() == AppSharedPreference.getInstance().getMyUser().getUserId()) {
			Finance finance = (Finance) mPiCommentInfo;
			if (finance.getLocalId() == 0 && finance.getId() != 0) {
				if (mFinanceProvider.queryFinanceForFinancId(finance.getId()) == null) {
					ibtnOption.setVisibility(View.GONE);
				} else {
					ibtnOption.setVisibility(View.VISIBLE);
				}
			} else {
				ibtnOption.setVisibility(View.VISIBLE);
			}
		} else {
			ibtnOption.setVisibility(View.VISIBLE);
		}
		ibtnOption.setOnClickListener(optionClick);
	}

	private View.OnClickListener optionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPiCommentInfo != null && mPiCommentInfo.getUser() != null) {
				// The last checked selector index, 0 by default, tells the dialog which photo is
				// meant.
				int photoIndex = 0;
				int photoCount = header.llPhotoSelector.getChildCount();
				if (photoCount > 0) {
					for (int i = 0; i < photoCount; i++) {
						View v1 = header.llPhotoSelector.getChildAt(i);
						if (v1 instanceof PhotoSelectorItem) {
							PhotoSelectorItem item = (PhotoSelectorItem) v1;
							if (item.isChecked()) {
								photoIndex = i;
							}
						}
					}
				}
				DialogPicDetailReportOrDelete dialog = new DialogPicDetailReportOrDelete(PicDetailActivity.this,
						mPiCommentInfo, photoIndex);
				dialog.show();
			}
		}
	};

	private void getComments() {
		isLoading = true;
		GetCommentListRunnable getCommentRunnable;
		// A fresh load hides the footer, empties the list and sends scrollToCommentId. Later pages
		// send only the cursor.
		if (mCommentId == 0) {
			vFooterLoading.setVisibility(View.GONE);
			mComments.clear();
			mAdapter.notifyDataSetChanged();
			getCommentRunnable = new GetCommentListRunnable(mPiCommentInfo, mCommentId, scrollToCommentId);
		} else {
			getCommentRunnable = new GetCommentListRunnable(mPiCommentInfo, mCommentId);
		}
		// Each request gets its own handler. The refresh button keeps rotating until that handler
		// resets it.
		getCommentRunnable.setHandler(new GetCommentHandler(mAdapter, header));
		ThreadPoolUtil.getInstance().runTask(getCommentRunnable);

		header.ibtnRefresh.rotate();
	}

	private boolean scrolled = false;

	private void firstEnterScrollForComment() {
		// The scrolled flag makes this run once. Only the first page that has results is searched,
		// and a match sets the reply target and scrolls and shakes that row.
		if (!scrolled) {
			scrolled = true;
			int position = -1;
			int size = mComments.size();
			for (int i = 0; i < size; i++) {
				if (mComments.get(i).getCommentId() == scrollToCommentId) {
					this.userIdToReply = mComments.get(i).getCommentUser().getUserId();
					position = i;
					break;
				}
			}
			if (position >= 0) {
				afterCommentShake(position);
			}
		}
	}

	/**
	 * Overrides dispatchMessage to handle results directly. what 0 means loading started, 1
	 * carries a page in obj, 3 means a network error.
	 */
	private class GetCommentHandler extends Handler {
		private PiCommentAdapter mAdapter;
		private Header mHeader;

		public GetCommentHandler(PiCommentAdapter adapter, Header header) {
			this.mAdapter = adapter;
			this.mHeader = header;
		}

		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				isLoading = true;
				// A new first page re-attaches the footer if a short earlier page removed it.
				if (mCommentId == 0 && !isAddFooter) {
					lv.addFooterView(vFooterLoading, null, false);
					isAddFooter = true;
				}
				vFooterLoading.setState(ListFooterLoading.State.Loading);
				break;
			case 1:
				vFooterLoading.setState(ListFooterLoading.State.Normal);
				List<PiComment> comments = (List<PiComment>) msg.obj;
				if (comments != null && comments.size() > 0) {
					mComments.addAll(comments);
					mAdapter.notifyDataSetChanged();
					if (scrollToCommentId > 0) {
						firstEnterScrollForComment();
					}
					mHeader.rlRefresh.setVisibility(View.GONE);
					// The cursor becomes the id of the last comment now in the list.
					mCommentId = mComments.get(mComments.size() - 1).getCommentId();
				}
				mHeader.ibtnRefresh.reset();

				if (mPiCommentInfo instanceof Finance) {
					PiUser user = mPiCommentInfo.getUser();
					// For the viewer's own Finance, the shown count is replaced by the number of
					// comments loaded so far.
					if (AppSharedPreference.getInstance().isMyself(user.getUserId())) {
						int commentCnt = mComments.size();
						header.tvCommentsCount.setText(StringUtil.getShortNumberString(commentCnt));
					}
				}

				// 20 is the page size. A full page keeps paging open, and a shorter or empty one
				// sets noMore and detaches the footer. Example: 13 results end paging.
				if (comments != null && comments.size() >= 20) {
					vFooterLoading.setVisibility(View.VISIBLE);
					noMore = false;
				} else {
					noMore = true;
					if (isAddFooter) {
						lv.removeFooterView(vFooterLoading);
						isAddFooter = false;
					}
				}
				isLoading = false;
				// A short list cannot scroll, so the scroll listener never fires. After 100 ms, if
				// the last visible row is within two of the end, the next page is fetched.
				// Example: first 0, 8 children, count 9: 8 >= 7.
				lv.postDelayed(new Runnable() {

					@Override
					public void run() {
						// 如果到底了自动读取下一页
						int lastVisiblePosition = lv.getFirstVisiblePosition() + lv.getChildCount();
						int totalCount = mAdapter.getCount();
						if (!noMore && !isLoading && lastVisiblePosition >= totalCount - 2 && totalCount > 0) {
							getComments();
						}
					}
				}, 100);
				break;
			case 3:
				// Errors show in the footer and as an animated notice in the header, and stop the
				// refresh rotation.
				vFooterLoading.showError(PiApplication.mContext.getResources().getString(
						R.string.network_or_connection_error));
				mHeader.ibtnRefresh.reset();
				mHeader.showNotice(mHeader.header.getContext().getString(R.string.network_or_connection_error));
				break;
			default:
				break;
			}
		}
	}

	public void sendComment(PiComment comment, boolean toScroll) {
		// The comment shows as SENDING first; the delayed runnable below switches it to SUCCESS
		// after 500 ms, not from the upload's result.
		comment.setStatus(PiComment.Status.SENDING);
		// Collapses flBelow, which scrollToShowLikeComment enlarges to one comment row's height,
		// because the real comment row now takes that space.
		if (header.flBelow.getHeight() > 0) {
			header.flBelow.getLayoutParams().height = 0;
			header.flBelow.requestLayout();
		}

		if (header.rlRefresh.getVisibility() == View.VISIBLE) {
			header.rlRefresh.setVisibility(View.GONE);
			header.rlRefresh.requestLayout();
		}
		// New comments go to the top of the list, matching the position used by scrollTo(0) and
		// shakeHead(0).
		mComments.add(0, comment);
		mAdapter.notifyDataSetChanged();
		if (toScroll) {
			scrollTo(0);
		}
		shakeHead(0);
		vCommentInput.onCommentSend();

		// add comments
		if (mPiCommentInfo instanceof Finance && mPiCommentInfo.getId() <= 0) {
			FinanceProvider financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
			Finance finance = financeProvider.queryFinance(mPiCommentInfo.getLocalId());
			mPiCommentInfo = finance;
		}
		AddCommentRunnable addComment = new AddCommentRunnable(mPiCommentInfo, comment);
		addComment.setUploadPicListener(new GetcaiUploadPicListener());
		ThreadPoolUtil.getInstance().runTask(addComment);

		lv.postDelayed(new Runnable() {

			@Override
			public void run() {
				comment.setStatus(PiComment.Status.SUCCESS);
				mAdapter.notifyDataSetChanged();
			}
		}, 500);
	}

	public void sendComment(PiComment comment) {
		sendComment(comment, true);
	}

	@Override
	public PiCommonInfo getPiCommonInfoToComment() {
		return mPiCommentInfo;
	}

	@Override
	public void onSendCommentButtonClick(PiComment comment) {
		boolean isSelf = AppSharedPreference.getInstance().getMyUser().getUserId() == mPiCommentInfo.getUser()
				.getUserId();
		boolean hasAt = false;
		List<PiUser> ats = TextHelperUtil.getUserListFormText(comment.getCommentNote());
		for (int i = ats.size() - 1; i >= 0; i--) {
			PiUser user = ats.get(i);
			if (user.getUserId() == AppSharedPreference.getInstance().getMyUser().getUserId()) {
				ats.remove(user);
			}
		}

		if (ats.size() > 0) {
			hasAt = true;
		}

		List<PiUser> atUsers = initAtUsers();
		boolean showAt = false;
		// The @-dialog opens only with no mentions, some candidate users, and either the viewer
		// owning the item or a reply target other than the author. Otherwise the input is cleared
		// and the comment sent.
		if (!hasAt && atUsers.size() > 0) {
			if (isSelf || (userIdToReply > 0 && userIdToReply != mPiCommentInfo.getUser().getUserId())) {
				showAt = true;
			}
		}

		if (showAt) {
			DialogCommentSelfWithNoAt dialog = new DialogCommentSelfWithNoAt(this, atUsers, userIdToReply, showAt);
			dialog.setOnDismissListener(new NoAtDismiss(comment));
			dialog.show();
		} else {
			vCommentInput.etComment.setText("");
			sendComment(comment);
		}
	}

	private class NoAtDismiss implements DialogInterface.OnDismissListener {

		private PiComment comment;

		public NoAtDismiss(PiComment comment) {
			this.comment = comment;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			DialogCommentSelfWithNoAt d = (DialogCommentSelfWithNoAt) dialog;
			if (d.isToReply()) {
				String note = comment.getCommentNote();
				List<PiUser> users = d.getAtUser();
				if (users != null && users.size() > 0) {
					for (PiUser user : users) {
						if (user != null) {
							note = note + "@" + user.getUserName() + "(" + Long.toString(user.getUserId()) + ")";
						}
					}
				}
				if (note.length() > 140) {
					Toast.makeText(PicDetailActivity.this, R.string.comment_length_check, Toast.LENGTH_SHORT).show();
					return;
				} else {
					vCommentInput.etComment.setText("");
					comment.setCommentTime(new Date());
					comment.setCommentNote(note);
					sendComment(comment);
				}
			}
		}
	}

	/**
	 * Collects distinct commenters other than the viewer and the author, in list order, with the
	 * reply target moved to the front. Example: comments by A, B, A, C with target C give [C, A,
	 * B].
	 */
	private List<PiUser> initAtUsers() {
		List<PiUser> users = new ArrayList<PiUser>();
		PiUser replyUser = null;
		for (PiComment comment : mComments) {
			if (comment.getCommentUser().getUserId() != AppSharedPreference.getInstance().getMyUser().getUserId()
					&& comment.getCommentUser().getUserId() != mPiCommentInfo.getUser().getUserId()) {
				boolean toAdd = true;
				for (PiUser user : users) {
					if (user.getUserId() == comment.getCommentUser().getUserId()) {
						toAdd = false;
						break;
					}
				}
				if (toAdd) {
					if (comment.getCommentUser().getUserId() == userIdToReply) {
						replyUser = comment.getCommentUser();
					} else {
						users.add(comment.getCommentUser());
					}
				}
			}
		}
		if (replyUser != null) {
			users.add(0, replyUser);
		}
		return users;
	}

	private void showLikeAnimation(int[] locationInWindow) {
		// Needs profile completion of at least 25. liked blocks further likes for 5 seconds from
		// the start of each accepted one.
		if (AppSharedPreference.getInstance().getMyUserProfileCompletion() >= 25 && !liked) {
			liked = true;
			mTouchView.postDelayed(new Runnable() {
				@Override
				public void run() {
					liked = false;
				}
			}, 1000 * 5);

			header.rlRefresh.setVisibility(View.GONE);
			final PicDetailLikeAnimationView av = new PicDetailLikeAnimationView(this);
			final boolean isSelf = AppSharedPreference.getInstance().isMyself(mPiCommentInfo.getUser().getUserId());
			av.setIsSelf(isSelf);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Window coordinates are shifted by the status bar height and the animation view's own
			// offsets so the view starts at the touch point.
			lp.leftMargin = locationInWindow[0] - av.getLeftOffset();
			lp.topMargin = locationInWindow[1] - ImageManageUtil.getStatusBarHeight(getWindow()) - av.getTopOffset();
			mTouchView.addView(av, lp);

			av.fadeIn(new Runnable() {
				@Override
				public void run() {
					final int left;
					// Destination x is 53 dp from the right edge, minus the view's width, for the
					// viewer's own item, and 53 dp from the left for others.
					if (isSelf) {
						left = lv.getWidth() - ImageManageUtil.dip2pix(53) - av.getWidth();
					} else {
						left = ImageManageUtil.dip2pix(53);
					}
					final int y = scrollToShowLikeComment(100);
					// When the animation ends, a comment with the fixed note "[14]" is sent
					// without scrolling and the animation view is removed.
					av.animateToLocation(new int[] { left, y }, new Runnable() {
						@Override
						public void run() {
							final PiComment comment = new PiComment();
							comment.setCommentNote("[14]");
							comment.setCommentTime(new Date());
							comment.setCommentUser((PiUser) AppSharedPreference.getInstance().getMyUser());
							sendComment(comment, false);
							mTouchView.removeView(av);
						}
					});
				}
			});
		}
	}

	private int scrollToShowLikeComment(int delay) {
		// The visible band runs from below the status bar plus 50 dp down to the top of the
		// comment input.
		final int visibleAreaTop = ImageManageUtil.getStatusBarHeight(getWindow()) + LIST_TOP_OFFSET;
		final int visibleAreaBottom = ImageManageUtil.getScreenHeight() - vCommentInput.getHeight();

		final View commentView;
		if (AppSharedPreference.getInstance().isMyself(mPiCommentInfo.getUser().getUserId())) {
			// A throwaway row using the same layout as the future comment is measured to learn its
			// height before it exists.
			commentView = LayoutInflater.from(this).inflate(R.layout.list_item_comments_right, null);
		} else {
			commentView = LayoutInflater.from(this).inflate(R.layout.list_item_comments_left, null);
		}

		TextView tvNote = (TextView) commentView.findViewById(R.id.tv_comment_note);
		TextView tvTime = (TextView) commentView.findViewById(R.id.tv_comment_time);
		tvTime.setText("0");
		TextHelperUtil.setSpannableText(tvNote, "[14]", false);

		int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY);
		int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		commentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		commentView.measure(measureSpecWidth, measureSpecHeight);
		tvTime.measure(measureSpecWidth, measureSpecHeight);
		final int height = commentView.getMeasuredHeight();
		int[] location = new int[2];
		header.flBelow.getLocationInWindow(location);
		int top = location[1];
		int scrollY = 0;
		// The scroll needed to bring flBelow's top and one row's height into the band. Example:
		// bottom 1700, top 1650, height 150 gives scrollY 100.
		if (top < visibleAreaTop) {
			scrollY = top - visibleAreaTop;
		} else if (top + height > visibleAreaBottom) {
			scrollY = top + height - visibleAreaBottom;
		}

		final int sY = scrollY;
		lv.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mComments != null && mComments.size() > 0) {
					// After the delay, flBelow grows to the row height, animated through
					// WrappedLayoutParams when comments exist and set at once otherwise; the list
					// then scrolls smoothly.
					ObjectAnimator.ofInt(new WrappedLayoutParams(header.flBelow), "height", new int[] { height })
							.setDuration(200).start();
				} else {
					new WrappedLayoutParams(header.flBelow).setHeight(height);
				}
				if (sY != 0) {
					lv.smoothScrollBy(sY, 500);
				}
			}
		}, delay);
		// Returns where the row will sit after scrolling, below its time label plus 6 dp. Example:
		// 1650 - 100 = 1550 plus label height plus 6 dp.
		int lastY = top - scrollY;
		return lastY + tvTime.getMeasuredHeight() + ImageManageUtil.dip2pix(6);
	}

	private void afterCommentShake(int position) {
		scrollTo(position);
		shakeHead(position);
	}

	private void scrollTo(final int position) {
		lv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Rows get a 50 dp offset below the title. The position is shifted by the header
				// count because the header row comes first.
				int y = (position < mComments.size() ? LIST_TOP_OFFSET : 0);
				lv.setSelectionFromTop(position + lv.getHeaderViewsCount(), y);
			}
		}, 0);
	}

	private void shakeHead(final int position) {
		lv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Converts the adapter position to a child index. The avatar shakes only if the
				// row is on screen after the 600 ms delay, with its repeat count tripled.
				int pos = position + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition();
				View selectedView = lv.getChildAt(pos);
				if (selectedView != null) {
					View avater = selectedView.findViewById(R.id.iv_avatar);
					if (avater != null) {
						Animation anim = AnimationUtils.loadAnimation(PicDetailActivity.this,
								R.anim.finance_photo_selector);
						anim.setRepeatCount(anim.getRepeatCount() * 3);
						avater.startAnimation(anim);
					} else {
						LogUtil.i("Detail", " avater == null");
					}
				} else {
					LogUtil.i("Detail", " selectedView == null");
				}
			}
		}, 600);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The comment input handles its own results first. Only results it does not handle reach
		// super and the EditCode check.
		if (!vCommentInput.onActivityResult_2(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK && requestCode == EditCode) {
				setResult(RESULT_OK);
				super.finish();
			}
		}
	}

	@Override
	protected void onResume() {
		// Each resume re-checks profile completion and refreshes the adapter's author id and rows.
		getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
		completeProfileBar.caculateCompletion();
		if (mPiCommentInfo.getUser() != null) {
			mAdapter.setUserId(mPiCommentInfo.getUser().getUserId());
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdapter != null) {
			// Pausing releases adapter resources and stops any voice playback.
			mAdapter.destroy();
		}
		AudioPlayer.getInstance().stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i("PicDetail", "onDestroy");
		if (mAdapter != null) {
			mAdapter.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The normal back action and slide-out animation run only when the comment input view does
		// not consume the press.
		if (!vCommentInput.onBackPressed()) {
			super.onBackPressed();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	@Override
	public void onEmotionViewAdded(EmotionExtraView ev) {
		// Emotion panels are added to the touch view's ignore list so touches on them are not
		// taken by it.
		mTouchView.addIgnoreView(ev);
	}

	@Override
	public void onRequestingPhoto(int requestCode) {
		Intent intent = new Intent(this, SupportCameraActivity.class);
		// Real-time filter support chooses CameraActivity over SupportCameraActivity. The action
		// marks the request as adding a photo to a comment.
		if (GlFilterUtil.checkRealTimeFilterSupport()) {
			intent = new Intent(this, CameraActivity.class);
			CameraActivity.runOpenCam(this);
		} else {
			SupportCameraActivity.runOpenCam(this);
		}
		intent.setAction("com.pi.common.intent.action.commentAddPhoto");
		startActivityForResult(intent, requestCode);
	}

	private boolean liked = false;

	/**
	 * Exposes a view's layout height as get/set so ObjectAnimator can animate the "height"
	 * property. With one target value it reads the start from getHeight, and each setHeight
	 * requests a layout.
	 */
	private class WrappedLayoutParams {
		View v;
		ViewGroup.LayoutParams lp;

		public WrappedLayoutParams(View v) {
			this.v = v;
			this.lp = v.getLayoutParams();
		}

		public void setHeight(int height) {
			lp.height = height;
			this.v.requestLayout();
		}

		public int getHeight() {
			return lp.height;
		}
	}
}
