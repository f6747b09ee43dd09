/*
 * Edits an existing Finance record taken from the start intent or from saved state, and writes the
 * changes to the local database on save. onCreate looks up the views and wires the listeners, then
 * showFinance copies the record into the controls. getFinanceOfControl copies the controls back
 * into mFinance, both on save and in onSaveInstanceState. The direction toggles, category
 * selector, shop picker, photo strip and share toggles all work through the shared fields
 * isInComing, mShop, photoNameList and SharedMode. Camera, shop search and tag picking return
 * through onActivityResult, and a bottom panel for @, emotions or tags opens from its icon and
 * closes through hideExtraViews.
 */
package com.drarivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarivex.android.camera.CameraActivity;
import com.drarivex.android.camera.support.SupportCameraActivity;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.ShopProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.ui.base.AlertDialog;
import com.drarivex.android.ui.base.AtExtraView;
import com.drarivex.android.ui.base.CategorySelectorView;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.TagExtraView;
import com.drarivex.android.ui.listener.BackClickListener;
import com.pi.common.PiApplication;
import com.pi.common.filters.GlFilterUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.ui.base.EmotionExtraView;
import com.pi.common.ui.base.PiAutoCompleteTextView;
import com.pi.common.ui.base.PiAutoCompleteTextViewAtDataSource;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FinanceEditActivity extends Activity {
	/**
	 * this is used to start to search shop
	 * Activity request code
	 */
	private static final int searchShopCode = 1023;
	/**
	 * the limit number of comment text length
	 */
	private static final int noteTextLimit = 140;
	/**
	 * 照片外边框留空
	 */
	private static final float photoButtonOffset = 5;
	/**
	 * Computed once when the class loads, as the pixel size of photoButtonOffset. It is used as
	 * the add-photo button's right margin and as the gap term in the slot-width formula in
	 * initView.
	 */
	private static final int photoMargin = ImageManageUtil.dip2pix(photoButtonOffset);

	private GetcaiApplication getCaiApplication;
	private SQLiteOpenHelper getCaiDbHelper;

	private LayoutInflater inflater;
	private InputMethodManager imm;

	private FinanceCategoryProvider fcProvider;
	private FinanceProvider financeProvider;
	private ShopProvider shopProvider;

	private ToggleButton tbtnIncoming;
	private ToggleButton tbtnOutgoing;
	private EditText etAmt;
	private PiAutoCompleteTextView etComment;
	private TextView tvShop;
	private View ivShopDelete;

	private ImageButton btnSave;

	private FrameLayout flShop;
	private CategorySelectorView spType;
	private ToggleButton tbtnPrivate;
	private ToggleButton tbtnPublic;

	private LinearLayout llBottomBar;
	private ImageView ivAt;
	private ImageView ivEmotion;
	private ImageView ivTag;

	private ImageView ivAddPhoto;
	private LinearLayout llPhotoContainer;

	private FrameLayout flBottomExtra;

	private AtExtraView evAt;
	private View evEmotion;
	private TagExtraView evTag;

	private ProgressDialog pdLoadingPhoto;
	/**
	 * Each entry is one token taken whole from between the semicolons of the Finance picture
	 * string, and the text before its first comma names the image. Photos taken with the camera
	 * are added as their name plus ",0". Deletion removes entries by string equality, and the list
	 * size drives the add-button and public-toggle visibility in checkPhotoCount.
	 */
	private ArrayList<String> photoNameList = new ArrayList<String>();
	private boolean isInComing;
	/**
	 * Set on the first save and never cleared, since a save always ends the activity; a second tap
	 * on save before the activity closes does nothing.
	 */
	private boolean isSaving = false;

	private View abgShareMode;

	/**
	 * Share mode written to the Finance: 0 for private, 2 for public. showFinance turns any other
	 * stored value into 0.
	 */
	private int SharedMode;

	/**
	 * Filled in initView with the padding of the photo foreground drawable, then applied to every
	 * thumbnail frame so the image sits inside that drawable's border.
	 */
	private Rect photoPaddingRect = new Rect();

	/**
	 * True only while the rotation started by a tap that turns location on is running; during that
	 * time, taps on the toggle frame do not restart the animation.
	 */
	private boolean isGainingLocation = false;
	private boolean hasLocation = false;

	private ToggleButton tbtnLocation;
	private FrameLayout flLocationToggle;
	private TextView tvLocationNotice;
	private RotateAnimation locationAnim;
	private Animation locationNoticeAnim;

	private Finance mFinance;
	/**
	 * Shop chosen for an outgoing record. The delete icon sets it to null, and it is copied into
	 * the Finance only when the record is outgoing.
	 */
	private Shop mShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_drop, R.anim.activity_out_back);
		setContentView(R.layout.edit_finance_activity);

		getCaiApplication = (GetcaiApplication) getApplication();

		getCaiDbHelper = PiApplication.piApplication.getDbHelper();
		fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
		financeProvider = new FinanceProvider(getCaiDbHelper);
		shopProvider = new ShopProvider(getCaiDbHelper);

		initView();
		initClick();

		// The record to edit arrives as a serialized Finance under the picommon_pass_value key.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("picommon_pass_value"))
			mFinance = (Finance) bundle.getSerializable("picommon_pass_value");
		// Saved state is read after the intent, so edits made before the activity was recreated
		// replace the intent's copy; the photo token list is restored here too.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("picommon_pass_value") && savedInstanceState.getSerializable("picommon_pass_value") != null)
				mFinance = (Finance) savedInstanceState.getSerializable("picommon_pass_value");
			photoNameList = savedInstanceState.getStringArrayList("photo_name_list");
		}
		// Without a record there is nothing to edit, so the activity closes at once.
		if (mFinance == null) {
			finish();
		} else {
			mShop = mFinance.getShop();
			showFinance();
			// A zero in either coordinate counts as no location and hides the location toggle;
			// otherwise the toggle's checked state is the inverse of the stored hide-location
			// flag.
			hasLocation = !(mFinance.getLat() == 0 || mFinance.getLon() == 0);
			if (hasLocation) {
				tbtnLocation.setVisibility(View.VISIBLE);
				tbtnLocation.setChecked(!mFinance.getHideLoc());
			} else
				tbtnLocation.setVisibility(View.GONE);
		}

	}

	/**
	 * Copies mFinance into every control. isInComing must be set before bindSpinner, because
	 * bindSpinner uses it to choose the category class. showPhotos replaces photoNameList with the
	 * tokens from the picture string. With no record, the form is reset to a private outgoing
	 * entry of 0.00.
	 */
	private void showFinance() {
		if (mFinance == null) {
			isInComing = false;
			tbtnOutgoing.setChecked(true);
			tbtnOutgoing.setClickable(false);

			bindSpinner();

			tbtnPrivate.setChecked(true);
			SharedMode = 0;

			etAmt.setText("0.00");
		} else {
			SharedMode = mFinance.getShared();
			// Only 0 and 2 are recognised. A stored 1, for example, shows the private toggle and
			// sets SharedMode to 0, so the next save writes 0.
			switch (SharedMode) {
			case 0:
				tbtnPrivate.setChecked(true);
				break;
			case 2:
				tbtnPublic.setChecked(true);
				break;
			default:
				tbtnPrivate.setChecked(true);
				SharedMode = 0;
				break;
			}
			// Class 0 is outgoing and shows the shop row; any other value is incoming and hides
			// it. The checked direction toggle is made unclickable so it cannot be unchecked,
			// which keeps exactly one of the two on.
			if (mFinance.getFinanceClass() == 0) {
				isInComing = false;
				tbtnOutgoing.setChecked(true);
				tbtnOutgoing.setClickable(false);
				tbtnIncoming.setChecked(false);
				tbtnIncoming.setClickable(true);

				flShop.setVisibility(View.VISIBLE);
				tvShop.setVisibility(View.VISIBLE);

			} else {
				isInComing = true;
				tbtnOutgoing.setChecked(false);
				tbtnOutgoing.setClickable(true);
				tbtnIncoming.setChecked(true);
				tbtnIncoming.setClickable(false);

				flShop.setVisibility(View.GONE);
				tvShop.setVisibility(View.GONE);
				ivShopDelete.setVisibility(View.GONE);
			}

			bindSpinner();

			// An amount equal to Double.MIN_VALUE is treated as having no value and is shown as
			// "0.00".
			if (mFinance.getFinanceAmt() != Double.MIN_VALUE) {
				etAmt.setText(StringUtil.formatDoubleToMoneyString(mFinance.getFinanceAmt()));
			} else {
				etAmt.setText("0.00");
			}
			if (!StringUtil.isEmpty(mFinance.getNote())) {
				etComment.setText(mFinance.getNote());
			}

			mShop = mFinance.getShop();
			// The delete icon is shown only when the shop has a non-empty name.
			if (mShop != null && !StringUtil.isEmpty(mShop.getShopName())) {
				tvShop.setText(mShop.getShopName());
				ivShopDelete.setVisibility(View.VISIBLE);
			} else {
				ivShopDelete.setVisibility(View.GONE);
			}

			showPhotos();

			// With the whole amount selected, the first digit typed replaces it.
			etAmt.selectAll();

		}
	}

	/**
	 * Rebuilds photoNameList and the thumbnails from the picture string. For example, "a,0;;b,0"
	 * splits into "a,0", "" and "b,0": the empty token is skipped, the other two are stored whole,
	 * and "a" and "b" build the cache file name and the small-image URL. If the picture string is
	 * empty, the list stays empty and the container is left as it is.
	 */
	private void showPhotos() {
		photoNameList = new ArrayList<String>();
		if (!StringUtil.isEmpty(mFinance.getPicNameAll())) {
			int size = llPhotoContainer.getChildCount();
			View v;
			// The loop walks backwards so that removing a child does not shift the indices still
			// to be visited; the add-photo button itself is kept.
			for (int i = size - 1; i >= 0; i--) {
				v = llPhotoContainer.getChildAt(i);
				if (v.getId() != R.id.iv_add_photo) {
					llPhotoContainer.removeViewAt(i);
				}
			}
			String[] names = mFinance.getPicNameAll().split(";");
			String n;
			String photoPath;
			String photoFullName;
			String url;
			for (String name : names) {
				if (!StringUtil.isEmpty(name)) {
					n = name.split(",")[0];
					if (!StringUtil.isEmpty(n)) {
						photoNameList.add(name);
						// Passing false shows the public toggle without animation while stored
						// photos load. Because it runs once per photo, the add button disappears
						// as soon as the fifth token is listed.
						checkPhotoCount(false);
						photoPath = CachePathUtil.getInstance().getPicPath().getAbsolutePath() + File.separatorChar;
						photoFullName = photoPath + FileUtil.formatFileName("s_" + n);
						url = PiUrl.PiImageType.GETCAI.getSmallImageUrl(n);
						showImage(name, photoFullName, url);
					}
				}
			}
		}
	}

	/**
	 * Adds a thumbnail for a stored photo and starts loading its small image at once. Tapping the
	 * thumbnail asks for confirmation before its token is deleted.
	 */
	private void showImage(String name, String photoFullName, String url) {
		FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.add_edit_finance_photo_small, null);
		ImageView imageView = (ImageView) fl.findViewById(R.id.iv);
		FrameLayout flIv = (FrameLayout) fl.findViewById(R.id.fl);
		flIv.setForeground(this.getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector));
		flIv.setForegroundGravity(Gravity.FILL);
		flIv.setPadding(photoPaddingRect.left, photoPaddingRect.top, photoPaddingRect.right, photoPaddingRect.bottom);
		FetcherHolder.getSmallImageFetcher().loadImage(url, imageView, true);
		fl.setOnClickListener(new DeletePhotoClick(fl, name));

		// The frame copies the add button's computed size and right margin, grows by 5 dp on each
		// side length, and has its top and bottom margins set to zero.
		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ivAddPhoto.getLayoutParams();
		android.widget.LinearLayout.LayoutParams l = new android.widget.LinearLayout.LayoutParams(lp.width, lp.height);
		l.topMargin = lp.topMargin;
		l.rightMargin = lp.rightMargin;

		l.height = lp.height + ImageManageUtil.dip2pix(5);
		l.width = lp.width + ImageManageUtil.dip2pix(5);
		l.topMargin = 0;
		l.bottomMargin = 0;
		llPhotoContainer.addView(fl, l);
	}

	/**
	 * edit Finance
	 */
	private void EditFinance() {
		// Saves at most once. The steps run in order: read the controls, update the row, store the
		// shop, notify the list, run the application's edit task, return RESULT_OK, close.
		if (!isSaving) {
			isSaving = true;

			// The record is refreshed from the controls first, so the update writes what is on
			// screen.
			getFinanceOfControl();
			financeProvider.updateFinance(mFinance, true);
			// A shop picked from search is inserted locally only when no row with its id exists
			// and its id is not 0.
			if (mShop != null) {
				Shop existShop = shopProvider.queryShop(mShop.getShopId());
				if (existShop == null && mShop.getShopId() != 0)
					shopProvider.insertShop(mShop);
			}
			// The list fragment is told to reload if it is alive, and the application then runs
			// its edit task with this activity.
			if (GetcaiApplication.financeFragment != null)
				GetcaiApplication.financeFragment.editDataChanged();
			getCaiApplication.doEditFinanceTask(this);
			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);
			finish();
			overridePendingTransition(R.anim.camera_to_share_in, R.anim.share_upload);
		}
	}

	/**
	 * Writes the state of the controls into mFinance, creating the record if it is null. Both
	 * saving and onSaveInstanceState rely on it.
	 */
	private void getFinanceOfControl() {
		if (mFinance == null)
			mFinance = new Finance();

		// An empty amount field saves as 0.0. Text that Double.valueOf rejects is cleared by
		// amtWatcher as it is typed.
		Double amt = 0.0;
		if (!StringUtil.isEmpty(etAmt.getText().toString()))
			amt = Double.valueOf(etAmt.getText().toString());

		String note = etComment.getAllText();
		if (!StringUtil.isEmpty(note))
			note = note.trim();
		mFinance.setNote(note);

		// spType always has a selection, because bindSpinner always passes one.
		int financeCategotyId = spType.getSelectedCategory().getFinanceTypeId();

		mFinance.setFinanceAmt(amt);
		mFinance.setFinanceCategoryId(financeCategotyId);
		
		// Only outgoing records keep a shop; the shop is dropped whenever the record is incoming.
		if (!isInComing) {
			if (mShop != null) {
				mFinance.setShop(mShop);
			} else {
				mFinance.setShop(null);
			}

			mFinance.setFinanceClass(0);

		} else {
			mFinance.setFinanceClass(1);

			mFinance.setShop(null);
		}

		// For example, ["a,0", "", "b,0"] becomes "a,0;b,0;", and the trailing semicolon is cut to
		// give "a,0;b,0". An empty list stores null.
		String photoStr = "";
		for (String photo : photoNameList) {
			if (!StringUtil.isEmpty(photo)) {
				photoStr += photo + ";";
			}
		}
		if (!StringUtil.isEmpty(photoStr))
			mFinance.setPicNameAll(photoStr.substring(0, photoStr.length() - 1));
		else
			mFinance.setPicNameAll(null);

		mFinance.setShared(SharedMode);

		// A checked location toggle means the location is shown, so the saved hide flag is its
		// inverse.
		mFinance.setHideLoc(!tbtnLocation.isChecked());
	}

	/**
	 * Looks up every view and prepares sizes and animations. It must run before initClick and
	 * showFinance, which both use these fields.
	 */
	private void initView() {
		findViewById(R.id.discard).setOnClickListener(new BackClickListener());
		inflater = LayoutInflater.from(this);
		tbtnIncoming = (ToggleButton) findViewById(R.id.tbtn_incoming);
		tbtnOutgoing = (ToggleButton) findViewById(R.id.tbtn_outgoing);
		btnSave = (ImageButton) findViewById(R.id.btn_add_finance_save);
		etAmt = (EditText) findViewById(R.id.et_add_finance_activity_amt);

		etComment = (PiAutoCompleteTextView) findViewById(R.id.et_comment);
		etComment.addDataSource(new PiAutoCompleteTextViewAtDataSource());
		
		tvShop = (TextView) findViewById(R.id.et_add_finance_activity_shop);
		ivShopDelete = findViewById(R.id.iv_shop_delete);
		spType = (CategorySelectorView) findViewById(R.id.sp_add_finance_activity_type);
		flShop = (FrameLayout) findViewById(R.id.fl_shop);
		tbtnPrivate = (ToggleButton) findViewById(R.id.tb_shared_private);
		tbtnPublic = (ToggleButton) findViewById(R.id.tb_shared_public);
		llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		ivAt = (ImageView) findViewById(R.id.iv_at);
		ivEmotion = (ImageView) findViewById(R.id.iv_emotion);
		ivTag = (ImageView) findViewById(R.id.iv_tag);

		llPhotoContainer = (LinearLayout) findViewById(R.id.ll_photo_container);
		ivAddPhoto = (ImageView) findViewById(R.id.iv_add_photo);
		abgShareMode = findViewById(R.id.share_mode_animated_background);

		flBottomExtra = (FrameLayout) findViewById(R.id.fl_bottom_extra);
		// The bottom panel takes the emotion panel's height, so the @, emotion and tag panels all
		// open at one height.
		flBottomExtra.getLayoutParams().height = EmotionExtraView.getExtraHeight();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// five photo slots share the row width
		int addPhotoWidth = (ImageManageUtil.getScreenWidth() - ImageManageUtil.dip2pix(10)
				- llPhotoContainer.getPaddingLeft() - llPhotoContainer.getPaddingRight() - photoMargin * 4) / 5
				- ImageManageUtil.dip2pix(photoButtonOffset);
		// Example: if dip2pix(10) is 30, photoMargin is 15 and the container has no padding on a
		// 1080-pixel screen, the width is (1080 − 30 − 60) / 5 − 15 = 183. The add button is then
		// 183 pixels square with a 15-pixel right margin.
		ViewGroup.MarginLayoutParams lpPhoto = (ViewGroup.MarginLayoutParams) ivAddPhoto.getLayoutParams();
		lpPhoto.height = addPhotoWidth;
		lpPhoto.width = addPhotoWidth;
		lpPhoto.rightMargin = photoMargin;

		getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector).getPadding(photoPaddingRect);

		tbtnLocation = (ToggleButton) findViewById(R.id.tbtn_location);
		flLocationToggle = (FrameLayout) findViewById(R.id.fl_location_toggle);
		tvLocationNotice = (TextView) findViewById(R.id.tv_location_notice);
		// This cast requires the location_loading resource to be a rotate animation.
		locationAnim = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.location_loading);
		locationAnim.setAnimationListener(locAnimationListener);
		locationNoticeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.location_notice);
		locationNoticeAnim.setAnimationListener(locNoticeAnimListener);
	}

	/**
	 * Wires every listener. Tapping or focusing a control first calls hideExtraViews, so an open
	 * bottom panel never stays over the field being edited.
	 */
	private void initClick() {
		flLocationToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap while a turn-on rotation is running is ignored; otherwise the rotation
				// starts, and its listener flips the toggle when the rotation ends.
				if (!isGainingLocation) {
					tbtnLocation.startAnimation(locationAnim);
				}
			}
		});
		tbtnIncoming.setOnCheckedChangeListener(incomingCheckedChange);
		tbtnOutgoing.setOnCheckedChangeListener(outgoingCheckedChange);
		etAmt.addTextChangedListener(amtWatcher);
		tbtnPrivate.setOnClickListener(SharedModeClick);
		tbtnPublic.setOnClickListener(SharedModeClick);
		ivShopDelete.setOnClickListener(deleteShopClick);
		spType.setClickRun(new Runnable() {
			@Override
			public void run() {
				hideExtraViews();
			}
		});
		tvShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideExtraViews();
				redirectSerarch();
			}
		});
		ivEmotion.setOnClickListener(emotionClick);
		ivAt.setOnClickListener(atClick);
		ivTag.setOnClickListener(tagClick);
		etAmt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideExtraViews();
			}
		});
		etAmt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideExtraViews();
					etAmt.selectAll();
				}
			}
		});
		etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideExtraViews();
				}
			}
		});
		etComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraViews();
			}
		});
		etComment.addTextChangedListener(commentWatcher);
		ivAddPhoto.setOnClickListener(addPhotoClick);
		// Save closes any open panel first, then writes the record through EditFinance.
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraViews();
				EditFinance();
			}
		});
	}

	private View.OnClickListener addPhotoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideExtraViews();
			// Both image memory caches are emptied before the camera opens.
			FetcherHolder.getLargeImageFetcher().getImageCache().clearMemoryCache();
			FetcherHolder.getSmallImageFetcher().getImageCache().clearMemoryCache(); 
			// CameraActivity is used when the real-time filter check passes, and
			// SupportCameraActivity otherwise. runOpenCam is called on the chosen class before the
			// activity starts, and the result returns under the same request code in
			// onActivityResult.
			Intent intent = new Intent(FinanceEditActivity.this, SupportCameraActivity.class);
			if (GlFilterUtil.checkRealTimeFilterSupport()) {
				intent = new Intent(FinanceEditActivity.this, CameraActivity.class);
				CameraActivity.runOpenCam(FinanceEditActivity.this);
			} else {
				SupportCameraActivity.runOpenCam(FinanceEditActivity.this);
			}
			startActivityForResult(intent, 20130724);
		}
	};

	/**
	 * The three bottom-bar icons share one scheme: the R.id.checked tag marks the icon whose panel
	 * is open. Tapping that icon again closes the panel and clears all three marks; tapping
	 * another icon marks only that one and opens its panel.
	 */
	private View.OnClickListener tagClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);
			if (v.getTag(R.id.checked) != null && (Boolean) v.getTag(R.id.checked)) {
				flBottomExtra.removeAllViews();
				flBottomExtra.setVisibility(View.GONE);

				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
			} else {
				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
				v.setTag(R.id.checked, Boolean.valueOf(true));
				v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
				// The panel opens only after the keyboard is gone. If the call returns true, the
				// receiver opens it on a hidden result, and a shown result leaves it closed; if
				// the call returns false, the panel opens at once.
				boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
						new ResultReceiver(null) {

							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								if (resultCode == InputMethodManager.RESULT_HIDDEN
										|| resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
									showTag();
								super.onReceiveResult(resultCode, resultData);
							}
						});
				if (!hide)
					showTag();
			}
		}

		private void showTag() {
			llBottomBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					flBottomExtra.setVisibility(View.VISIBLE);
					flBottomExtra.removeAllViews();

					// The tag view is built once with the current direction and category. On later
					// openings it is re-added and refreshed with the same two values.
					if (evTag == null) {
						evTag = new TagExtraView(FinanceEditActivity.this, etComment, !isInComing,
								spType.getSelectedCategory().getFinanceTypeId());
						flBottomExtra.addView(evTag, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					} else {
						flBottomExtra.addView(evTag, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						evTag.refreshLocalTag(!isInComing, spType.getSelectedCategory().getFinanceTypeId());
					}
				}
			}, 50);
		}
	};

	/**
	 * Uses the same toggle and keyboard sequence as the tag icon. The emotion panel it opens is
	 * built once, bound to etComment, and reused.
	 */
	private View.OnClickListener emotionClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);
			if (v.getTag(R.id.checked) != null && (Boolean) v.getTag(R.id.checked)) {
				flBottomExtra.removeAllViews();
				flBottomExtra.setVisibility(View.GONE);

				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
			} else {
				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
				v.setTag(R.id.checked, Boolean.valueOf(true));
				v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
				boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
						new ResultReceiver(null) {

							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								if (resultCode == InputMethodManager.RESULT_HIDDEN
										|| resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
									showEmotion();
								super.onReceiveResult(resultCode, resultData);
							}
						});
				if (!hide)
					showEmotion();
			}
		}

		private void showEmotion() {
			llBottomBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					flBottomExtra.setVisibility(View.VISIBLE);
					flBottomExtra.removeAllViews();

					if (evEmotion == null) {
						evEmotion = new EmotionExtraView(FinanceEditActivity.this, etComment);
					}
					flBottomExtra.addView(evEmotion, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			}, 50);
		}
	};

	/**
	 * Uses the same toggle and keyboard sequence as the tag icon. The @ panel is reused, but
	 * getUsers runs every time it opens.
	 */
	private View.OnClickListener atClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
			ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);
			if (v.getTag(R.id.checked) != null && (Boolean) v.getTag(R.id.checked)) {
				flBottomExtra.removeAllViews();
				flBottomExtra.setVisibility(View.GONE);

				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
			} else {
				ivEmotion.setTag(R.id.checked, false);
				ivAt.setTag(R.id.checked, false);
				ivTag.setTag(R.id.checked, false);
				v.setTag(R.id.checked, Boolean.valueOf(true));
				v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
				boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS,
						new ResultReceiver(null) {

							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								if (resultCode == InputMethodManager.RESULT_HIDDEN
										|| resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
									showAt();
								super.onReceiveResult(resultCode, resultData);
							}
						});
				if (!hide)
					showAt();
			}
		}

		private void showAt() {
			llBottomBar.postDelayed(new Runnable() {

				@Override
				public void run() {
					flBottomExtra.setVisibility(View.VISIBLE);
					flBottomExtra.removeAllViews();

					if (evAt == null) {
						evAt = new AtExtraView(FinanceEditActivity.this, etComment);
					}
					flBottomExtra.addView(evAt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					evAt.getUsers();
				}
			}, 50);
		}
	};

	/**
	 * Clears the chosen shop and restores the placeholder text, so the next save stores no shop.
	 */
	private View.OnClickListener deleteShopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideExtraViews();
			mShop = null;
			tvShop.setText(R.string.click_to_add_shop);
			ivShopDelete.setVisibility(View.GONE);
		}
	};
	/**
	 * Makes the two share toggles behave as a radio pair: both are unchecked and the tapped one is
	 * checked again, so tapping the one already selected keeps it selected.
	 */
	private View.OnClickListener SharedModeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideExtraViews();
			tbtnPrivate.setChecked(false);
			tbtnPublic.setChecked(false);
			((ToggleButton) v).setChecked(true);

			int id = v.getId();
			if (id == tbtnPrivate.getId()) {
				SharedMode = 0;
			} else if (id == tbtnPublic.getId()) {
				SharedMode = 2;
			}

		}
	};
	private TextWatcher amtWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		// Caps the amount. Text above PiSetting.MAX_FINANCE_AMT is replaced by the formatted
		// maximum and a toast is shown, while text that Double.valueOf rejects is cleared.
		// Changing the Editable here runs this watcher again with the new text.
		@Override
		public void afterTextChanged(Editable e) {
			String s = e.toString();
			int pointPosition = s.indexOf(".");
			try {
				if (e.length() > 0 && Double.valueOf(s) > PiSetting.MAX_FINANCE_AMT) {
					e.clear();
					e.append(StringUtil.formatDoubleToMoneyString(PiSetting.MAX_FINANCE_AMT.doubleValue()));
					Toast.makeText(
							FinanceEditActivity.this,
							getString(R.string.finance_amt_not_above)
									+ StringUtil.formatDoubleToMoneyString(PiSetting.MAX_FINANCE_AMT.doubleValue()),
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (NumberFormatException e1) {
				e.clear();
			}
			if (pointPosition != -1 && s.length() - pointPosition > 3)
				e.delete(pointPosition + 2, s.length() - 1);
		}
	};

	/**
	 * Acts only when the direction really changes. turnToIncoming sets isInComing before it
	 * changes the toggles, so the listener calls those changes cause do nothing.
	 */
	private CompoundButton.OnCheckedChangeListener incomingCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked && !isInComing) {
				turnToIncoming();
			}
		}
	};

	/**
	 * Mirrors the incoming listener: turnToOutgoing clears isInComing first, so its own toggle
	 * changes do not re-enter it.
	 */
	private CompoundButton.OnCheckedChangeListener outgoingCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked && isInComing) {
				turnToOutgoing();
			}
		}
	};

	/**
	 * Keeps the thumbnail frame and its token so the confirmation can remove both. The click
	 * itself only closes the panel and opens the dialog.
	 */
	private class DeletePhotoClick implements View.OnClickListener {
		private View v;
		private String photoName;

		public DeletePhotoClick(View v, String photoName) {
			this.v = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(View v) {
			hideExtraViews();
			// The dialog gets a confirm listener and null as its second listener.
			new AlertDialog(FinanceEditActivity.this, getString(R.string.confirm_to_delete),
					new DeletePhotoConfirmClick(this.v, photoName), null).show();
		}

	}

	private class DeletePhotoConfirmClick implements View.OnClickListener {
		private View iv;
		private String photoName;

		public DeletePhotoConfirmClick(View v, String photoName) {
			iv = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(View v) {
			// ArrayList.remove removes the first equal token, so when two tokens are identical one
			// of them stays listed.
			llPhotoContainer.removeView(iv);
			photoNameList.remove(photoName);
			llPhotoContainer.invalidate();
			// With true, the add button returns below five tokens, and removing the last photo
			// slides the public toggle away and sets SharedMode back to 0.
			checkPhotoCount(true);
		}
	}

	private TextWatcher commentWatcher = new TextWatcher() {
		// Last accepted note text, which is never longer than noteTextLimit.
		private String preContent = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// revert to the last content when the limit is exceeded
			if (s.length() > noteTextLimit) {
				// The replace runs this watcher again with the old text, which passes the check.
				// For example, a paste that takes a 138-character note to 150 restores the 138
				// characters.
				s.replace(0, s.length(), preContent);
			}
			preContent = s.toString();
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			// The photo progress dialog is closed for any result, and errors while dismissing it
			// are ignored.
			if (pdLoadingPhoto != null && pdLoadingPhoto.isShowing()) {
				pdLoadingPhoto.dismiss();
				pdLoadingPhoto = null;
			}
		} catch (Exception e) {

		}

		if (resultCode == RESULT_CANCELED) {
			return;
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case searchShopCode:
				// The chosen shop comes back serialized under the key Shop.class.toString(); when
				// present, its name and the delete icon are shown.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					mShop = (Shop) bundle.getSerializable(Shop.class.toString());
					if (mShop != null) {
						tvShop.setText(mShop.getShopName());
						ivShopDelete.setVisibility(View.VISIBLE);
					}
				} else if (mShop == null || mShop.getShopId() == 0) {
					ivShopDelete.setVisibility(View.GONE);
				}
				break;
			case 20130724: {
				long timeStamp = data.getLongExtra("pic_pass_value", 0);
				// A missing or non-positive timestamp means no photo was taken, and only the crop
				// transition dialog, if one is showing, is closed.
				if (timeStamp <= 0) {
					if (GetcaiApplication.getDialogCropPhotoTransit() != null)
						GetcaiApplication.getDialogCropPhotoTransit().dismiss();
				} else {
					String photoName = FileUtil.getGetcaiPhotoName(AppSharedPreference.getInstance().getMyUser()
							.getUserId(), timeStamp);
					if (!StringUtil.isEmpty(photoName)) {
						// The token gets ",0" so it matches the stored format. checkPhotoCount
						// runs before the thumbnail is added.
						photoNameList.add(photoName + ",0");
						checkPhotoCount(true);
						showImage(photoName);
					}
				}
				break;
			}
			case 3026: {
				// The tag is appended wrapped in # marks and the cursor moves to the end; for
				// example, note "lunch" and tag "food" give "lunch#food#". The tag panel is then
				// reloaded for the current direction.
				String str = data.getExtras().getString("tag_name");
				if (!StringUtil.isEmpty(str)) {
					str = etComment.getAllText() + "#" + str + "#";
					etComment.setText(str);
					etComment.setSelection(etComment.getText().length());
					etComment.setFocusable(true);
				}
				if (evTag != null) {
					evTag.setOutGoing(!isInComing);
					evTag.getTags();
				}
				break;
			}
			default:
				break;
			}

		}
	}

	/**
	 * Adds a thumbnail for a photo just taken. Its delete token carries the same ",0" suffix as
	 * the list entry, so confirming a delete finds and removes that entry.
	 */
	private void showImage(String photoName) {
		String url = PiUrl.PiImageType.GETCAI.getSmallImageUrl(photoName);
		// Animation is used only when the crop transition dialog exists, is showing and has
		// started its animation. In every other case the image loads at once.
		boolean toShowAnim = !(GetcaiApplication.getDialogCropPhotoTransit() == null
				|| GetcaiApplication.getDialogCropPhotoTransit().isShowing() == false
				|| !GetcaiApplication.getDialogCropPhotoTransit().isAnimationStarted());
		FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.add_edit_finance_photo_small, null);
		ImageView imageView = (ImageView) fl.findViewById(R.id.iv);
		FrameLayout flIv = (FrameLayout) fl.findViewById(R.id.fl);
		flIv.setForeground(this.getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector));
		flIv.setForegroundGravity(Gravity.FILL);
		flIv.setPadding(photoPaddingRect.left, photoPaddingRect.top, photoPaddingRect.right, photoPaddingRect.bottom);

		fl.setOnClickListener(new DeletePhotoClick(fl, photoName + ",0"));

		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ivAddPhoto.getLayoutParams();
		android.widget.LinearLayout.LayoutParams l = new android.widget.LinearLayout.LayoutParams(lp.width, lp.height);
		l.topMargin = lp.topMargin;
		l.rightMargin = lp.rightMargin;
		// Sized like the stored-photo thumbnails: the add button's size plus photoButtonOffset in
		// dp on each side length.
		l.height = lp.height + ImageManageUtil.dip2pix(photoButtonOffset);
		l.width = lp.width + ImageManageUtil.dip2pix(photoButtonOffset);
		l.topMargin = 0;
		l.bottomMargin = 0;
		llPhotoContainer.addView(fl, l);
		if (toShowAnim) {
			// The thumbnail stays invisible and is measured 50 ms after addView, once it has been
			// laid out. ShowImageRunnable then reads a real on-screen rectangle for the crop
			// dialog to animate into. The fetcher is called on this path only if the dialog has
			// closed by then.
			fl.setVisibility(View.INVISIBLE);
			fl.postDelayed(new ShowImageRunnable(imageView, fl, url), 50);
		} else
			FetcherHolder.getSmallImageFetcher().loadImage(url, imageView, true);
	}

	/**
	 * Measures the thumbnail after layout. It either hands the thumbnail to the crop dialog's Out
	 * method or makes it visible and loads it. The two-argument constructor leaves url null, so in
	 * that case nothing is loaded after the dialog has closed.
	 */
	private class ShowImageRunnable implements Runnable {
		private ImageView iv;
		private View fl;

		private String url;

		public ShowImageRunnable(ImageView iv, View fl) {
			this.iv = iv;
			this.fl = fl;
		}

		public ShowImageRunnable(ImageView iv, View fl, String url) {
			this(iv, fl);
			this.url = url;
		}

		@Override
		public void run() {

			int[] location = new int[2];
			iv.getLocationOnScreen(location);
			// Screen rectangle of the image view. For example, a 183 × 183 view at (40, 900) gives
			// (40, 900, 223, 1083).
			Rect rect = new Rect(location[0], location[1], location[0] + iv.getWidth(), location[1] + iv.getHeight());

			if (GetcaiApplication.getDialogCropPhotoTransit() != null
					&& GetcaiApplication.getDialogCropPhotoTransit().isShowing()) {
				GetcaiApplication.getDialogCropPhotoTransit().Out(rect, fl, iv);
			} else if (url != null) {
				fl.setVisibility(View.VISIBLE);
				FetcherHolder.getSmallImageFetcher().loadImage(url, iv, true);
			}
		}

	}

	/**
	 * Keeps the add button and the public toggle in step with photoNameList. Five or more tokens
	 * hide the add button. Public sharing is offered only while at least one photo is listed, and
	 * losing the last photo returns SharedMode to 0.
	 */
	private void checkPhotoCount(boolean toAnim) {
		if (photoNameList.size() > 4)
			ivAddPhoto.setVisibility(View.GONE);
		else
			ivAddPhoto.setVisibility(View.VISIBLE);
		// true for photos added or deleted by the user, false while stored photos load; only the
		// true branch animates or applies the auto-public preference.
		if (toAnim) {
			if (photoNameList.size() > 0) {
				if (tbtnPublic.getVisibility() != View.VISIBLE) {
					final AnimationSet showPublic = new AnimationSet(true);
					TranslateAnimation trans = new TranslateAnimation(ImageManageUtil.getScreenWidth(), 0, 0, 0);
					trans.setDuration(200);
					trans.setFillAfter(true);
					showPublic.addAnimation(trans);
					showPublic.setInterpolator(new DecelerateInterpolator());
					showPublic.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							tbtnPublic.setVisibility(View.VISIBLE);
							tbtnPublic.setClickable(true);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto()) {
								abgShareMode.getLayoutParams().width = tbtnPrivate.getWidth();
								abgShareMode.getLayoutParams().height = tbtnPrivate.getHeight();
								int width = tbtnPrivate.getWidth();
								// The highlight slides from the private toggle onto the public
								// one, over the private width plus the public left margin; for
								// example, 120 + 10 = 130 pixels.
								float f = width
										+ ((RelativeLayout.LayoutParams) tbtnPublic.getLayoutParams()).leftMargin;
								TranslateAnimation bgTrans = new TranslateAnimation(0, f, 0, 0);
								bgTrans.setDuration(200);
								bgTrans.setFillBefore(true);
								bgTrans.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										tbtnPrivate.setChecked(false);
									}

									@Override
									public void onAnimationRepeat(Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										abgShareMode.setVisibility(View.GONE);
										tbtnPublic.setChecked(true);
									}
								});
								abgShareMode.setVisibility(View.VISIBLE);
								abgShareMode.bringToFront();
								abgShareMode.startAnimation(bgTrans);
							}
						}
					});
					// With the auto-public preference on, SharedMode becomes 2 at once. This
					// happens before the 900 ms delay and the animations that later check the
					// public toggle.
					if (AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto())
						SharedMode = 2;
					llPhotoContainer.postDelayed(new Runnable() {
						@Override
						public void run() {
							tbtnPublic.bringToFront();
							tbtnPublic.setVisibility(View.VISIBLE);
							tbtnPublic.startAnimation(showPublic);
						}
					}, 900);
				}
			} else {
				if (tbtnPublic.getVisibility() == View.VISIBLE) {
					TranslateAnimation hidePublic = new TranslateAnimation(0, ImageManageUtil.getScreenWidth(), 0, 0);
					hidePublic.setDuration(200);
					hidePublic.setFillAfter(true);
					hidePublic.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							tbtnPublic.setVisibility(View.INVISIBLE);
							tbtnPublic.setClickable(false);
						}
					});
					// Private is restored before the slide-out starts, so a save during the 200 ms
					// animation already writes 0.
					tbtnPrivate.setChecked(true);
					tbtnPublic.setChecked(false);
					SharedMode = 0;
					tbtnPublic.startAnimation(hidePublic);
				}
			}
		} else {
			if (photoNameList.size() > 0) {
				if (tbtnPublic.getVisibility() != View.VISIBLE) {
					tbtnPublic.setVisibility(View.VISIBLE);
					tbtnPublic.setClickable(true);
				}
			} else {
				if (tbtnPublic.getVisibility() == View.VISIBLE) {
					tbtnPrivate.setChecked(true);
					tbtnPublic.setChecked(false);
					SharedMode = 0;
					tbtnPublic.setVisibility(View.INVISIBLE);
					tbtnPublic.setClickable(false);
				}
			}
		}
	}

	/**
	 * Closes the bottom panel and resets all three icons' backgrounds and checked marks, leaving
	 * the bar as if no panel had been opened.
	 */
	private void hideExtraViews() {
		flBottomExtra.removeAllViews();
		flBottomExtra.setVisibility(View.GONE);

		ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
		ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
		ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);

		ivAt.setTag(R.id.checked, false);
		ivEmotion.setTag(R.id.checked, false);
		ivTag.setTag(R.id.checked, false);
	}

	private void turnToIncoming() {
		isInComing = true;
		tbtnIncoming.setChecked(true);
		tbtnOutgoing.setChecked(false);
		tbtnOutgoing.setClickable(true);
		tbtnIncoming.setClickable(false);
		// An open tag panel is refreshed with the new direction and the current category.
		if (evTag != null) {
			evTag.refreshLocalTag(!isInComing, spType.getSelectedCategory().getFinanceTypeId());
		}

		// After 20 ms the shop row slides right by its own width and is then hidden. The
		// categories are rebound to class 1 in the same runnable, so until it runs the selector
		// still lists outgoing categories.
		flShop.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation shopTrans = new TranslateAnimation(0, flShop.getWidth(), 0, 0);
				shopTrans.setDuration(200);
				shopTrans.setFillAfter(true);
				shopTrans.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						flShop.setVisibility(View.GONE);
						tvShop.setVisibility(View.GONE);
						ivShopDelete.setVisibility(View.GONE);
					}
				});
				flShop.startAnimation(shopTrans);
				bindSpinner();
			}
		}, 20);
	}

	private void turnToOutgoing() {
		isInComing = false;
		tbtnIncoming.setChecked(false);
		tbtnOutgoing.setChecked(true);
		tbtnIncoming.setClickable(true);
		tbtnOutgoing.setClickable(false);
		if (evTag != null) {
			evTag.refreshLocalTag(!isInComing, spType.getSelectedCategory().getFinanceTypeId());
		}
		// INVISIBLE keeps flShop in layout while hiding it, so by the time the posted runnable
		// runs it has a width to slide in from. It becomes visible when the animation starts.
		flShop.setVisibility(View.INVISIBLE);
		flShop.postDelayed(new Runnable() {

			@Override
			public void run() {

				TranslateAnimation shopTrans = new TranslateAnimation(flShop.getWidth(), 0, 0, 0);
				shopTrans.setDuration(200);
				shopTrans.setFillAfter(true);
				shopTrans.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						flShop.setVisibility(View.VISIBLE);
						tvShop.setVisibility(View.VISIBLE);
						// Here the delete icon depends on a non-zero shop id rather than on the
						// shop name.
						if (mShop != null && mShop.getShopId() != 0) {
							ivShopDelete.setVisibility(View.VISIBLE);
						} else {
							ivShopDelete.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				flShop.startAnimation(shopTrans);
				bindSpinner();
			}
		}, 20);
	}

	/**
	 * Loads class 1 categories for incoming and class 0 for outgoing; the list must not be empty,
	 * because its first entry is the default. The selection is the last category whose id equals
	 * mFinance's category id, or the first one when none matches.
	 */
	private void bindSpinner() {
		List<FinanceCategory> categories;
		if (isInComing) {
			categories = fcProvider.queryFinanceCategoriesByClass(1);
		} else {
			categories = fcProvider.queryFinanceCategoriesByClass(0);
		}
		FinanceCategory selected = categories.get(0);
		if (mFinance != null)
			for (FinanceCategory financeCategory : categories) {
				if (financeCategory.getFinanceTypeId() == mFinance.getFinanceCategoryId())
					selected = financeCategory;
			}
		spType.setCategories(categories, selected);
	}

	/**
	 * Opens shop search with the record's coordinates, the selected category id and ACTION_INSERT.
	 * If reading the coordinates throws, 0.0 is sent for both and the exception is logged. The
	 * result returns under searchShopCode.
	 */
	private void redirectSerarch() {

		Intent intent = new Intent(FinanceEditActivity.this, SearchShopActivity.class);
		try {
			intent.putExtra("lat", mFinance.getLat());
			intent.putExtra("lon", mFinance.getLon());
		} catch (Exception e) {
			intent.putExtra("lat", 0.0);
			intent.putExtra("lon", 0.0);
			LogUtil.recordException(this.toString(), e);
		}
		intent.putExtra("finance_category", spType.getSelectedCategory().getFinanceTypeId());

		intent.setAction(Intent.ACTION_INSERT);
		startActivityForResult(intent, searchShopCode);
	}

	/**
	 * Called after onCreate. showFinance rebuilds photoNameList from the record's picture string,
	 * so the saved list is assigned after it and takes precedence.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getSerializable("picommon_pass_value") != null)
			mFinance = (Finance) savedInstanceState.getSerializable("picommon_pass_value");
		showFinance();
		photoNameList = savedInstanceState.getStringArrayList("photo_name_list");
	}

	/**
	 * Copies the controls into mFinance first, so edits not yet saved go into the bundle that
	 * onCreate and onRestoreInstanceState read back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("photo_name_list", photoNameList);
		getFinanceOfControl();
		outState.putSerializable("picommon_pass_value", mFinance);
	}

	/**
	 * The first back press closes an open bottom panel, and only a back press with no panel open
	 * leaves.
	 */
	@Override
	public void onBackPressed() {
		if (flBottomExtra.getVisibility() == View.VISIBLE)
			hideExtraViews();
		else
			finish();
	}

	/**
	 * Every close that goes through finish() uses slide_out_bottom as its exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	/**
	 * Hides the notice text once its animation ends.
	 */
	private Animation.AnimationListener locNoticeAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			tvLocationNotice.setVisibility(View.INVISIBLE);
		}
	};
	/**
	 * The toggle flips only when the rotation ends. The checked state read at the start decides
	 * the new state and the notice text: a toggle checked at the start becomes unchecked and shows
	 * hide_location, and an unchecked one becomes checked and shows show_location.
	 */
	private Animation.AnimationListener locAnimationListener = new Animation.AnimationListener() {
		private boolean preChecked;

		@Override
		public void onAnimationStart(Animation animation) {
			tvLocationNotice.clearAnimation();
			tvLocationNotice.setVisibility(View.INVISIBLE);

			preChecked = tbtnLocation.isChecked();
			if (!preChecked)
				isGainingLocation = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isGainingLocation = false;
			if (preChecked) {
				tbtnLocation.setChecked(false);
				tvLocationNotice.setText(R.string.hide_location);
			} else {
				tvLocationNotice.setText(R.string.show_location);
				tbtnLocation.setChecked(true);
			}
			tvLocationNotice.startAnimation(locationNoticeAnim);
		}
	};
}
