/*
 * Shows a form for entering one income or expense entry with amount, category, note, shop, photos,
 * date, location and sharing mode, and saves it into the local database through the providers
 * built from the shared database helper. onCreate builds the views, wires the listeners and then
 * fills the form through showFinance, either blank or from a Finance restored from saved state.
 * Results from the camera, shop search, tag picker and Weibo authorization come back through
 * onActivityResult. The photo list, isInComing, SharedMode and mShop are shared state that the
 * listeners change and getFinanceOfControl copies into mFinance before a save or a state snapshot.
 * The public sharing button only appears once at least one photo is attached.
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
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.weibo.net.Weibo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.drarivex.android.ui.base.DialogEditDate;
import com.drarivex.android.ui.base.DialogEditDate.OnDateSelectedListener;
import com.drarivex.android.ui.base.ProgressDialog;
import com.drarivex.android.ui.base.TagExtraView;
import com.drarivex.android.weibo.ShareFinanceUtil;
import com.pi.common.PiApplication;
import com.pi.common.PiCommonSetting;
import com.pi.common.filters.GlFilterUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;
import com.pi.common.location.PiLocation;
import com.pi.common.location.PiLocationListener;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.pi.common.preference.AppSharedPreference;
import com.pi.common.ui.base.EmotionExtraView;
import com.pi.common.ui.base.PiAutoCompleteTextView;
import com.pi.common.ui.base.PiAutoCompleteTextViewAtDataSource;
import com.pi.common.util.CachePathUtil;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.weibo.WeiboAuthDialogListener;
import com.pi.common.weibo.WeiboUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The one activity class; the nested helper classes and anonymous listeners below all read and
 * write its fields directly.
 */
public class FinanceAddActivity extends Activity {

	/**
	 * Bundle key for the date held by DateView, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String			DateTag								= "date_tag";
	/**
	 * Sharing mode stored on the Finance: 0 when the private button is selected and 2 when the
	 * public button is selected; showFinance turns any other stored value into 0.
	 */
	private int							SharedMode;
	/**
	 * Request code for SearchShopActivity; onActivityResult matches it to read the chosen Shop.
	 */
	private final int					searchShopCode						= 1023;
	private boolean						toShareWeibo						= false;
	private static final String			ToShareWeiboTag						= "to_share_weibo_tag";
	/**
	 * Upper bound on note length that commentWatcher enforces by rolling back any edit that goes
	 * past it.
	 */
	private static final int			noteTextLimit						= 140;
	private static final float			photoButtonOffset					= 5;
	/**
	 * Gap in pixels put to the right of the add-photo button and of each photo tile; initView
	 * subtracts four of these when it splits the row into five slots.
	 */
	private static final int			photoMargin							= ImageManageUtil.dip2pix(photoButtonOffset);
	/**
	 * Delay in milliseconds before onCreate starts the first location lookup animation.
	 */
	private static final int			CreateAnimDelay						= 500;

	private Finance						mFinance;
	private FrameLayout					flShop;
	private TextView					tvShop;
	private LayoutInflater				inflater;
	private CategorySelectorView		spType;

	private LinearLayout				llPhotoContainer;
	private ImageView					ivAddPhoto;
	private ToggleButton				tbtnIncoming, tbtnOutgoing, tbtnPrivate, tbtnPublic;
	private ImageButton					btnSave;
	private PiAutoCompleteTextView		etComment;
	private EditText					etAmt;

	private View						abgShareMode;

	private FrameLayout					flBottomExtra;
	private LinearLayout				llBottomBar;
	private InputMethodManager			imm;
	private View						evEmotion;
	private AtExtraView					evAt;
	private TagExtraView				evTag;
	private ImageView					ivAt, ivEmotion, ivTag;

	private TextView					tvLocationNotice;
	private RotateAnimation				locationAnim;
	private Animation					locationNoticeAnim;
	private FrameLayout					flLocationToggle;
	private ToggleButton				tbtnLocation;
	private PiLocationListener			piLocationListener;
	private PiLocation					mLocation;

	/**
	 * Photo entries in "name,flag" form; getFinanceOfControl joins them with ";" into the Finance,
	 * and showPhotos splits that string back apart.
	 */
	private ArrayList<String>			photoNameList						= new ArrayList<String>();
	/**
	 * True when the entry is income (finance class 1) and false for an expense (class 0); it picks
	 * the category list and whether a shop may be attached.
	 */
	private boolean						isInComing;
	/**
	 * Set on the first save tap so a second tap cannot insert the same entry again.
	 */
	private boolean						isSaving							= false;
	/**
	 * Padding of the photo foreground drawable, filled once in initView and applied to every photo
	 * tile so the image sits inside the frame.
	 */
	private Rect						photoPaddingRect					= new Rect();
	/**
	 * True while a location lookup that began with the toggle off is running; flLocationToggle
	 * ignores taps while it is set.
	 */
	private boolean						isGainingLocation					= false;
	private ShopProvider				shopProvider;
	private Shop						mShop;
	private FinanceCategoryProvider		fcProvider;
	private FinanceProvider				financeProvider;
	private SQLiteOpenHelper			getCaiDbHelper;
	private WeiboIcon					vWeiboIcon;
	private DateView					dateView;
	private ProgressDialog				pd;

	private GetcaiApplication			getCaiApplication;
	private View						ivShopDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The entry animation is overridden right after super.onCreate so it applies to this
		// activity's opening transition.
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_drop, R.anim.activity_out_back);
		setContentView(R.layout.add_finance_activity_new);
		getCaiApplication = (GetcaiApplication) getApplication();
		getCaiDbHelper = PiApplication.piApplication.getDbHelper();
		fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
		financeProvider = new FinanceProvider(getCaiDbHelper);
		shopProvider = new ShopProvider(getCaiDbHelper);
		// The listener is a shared instance; it is started here, stopped in onPause and onDestroy,
		// and started again in onResume.
		piLocationListener = PiLocationListener.getInstance();
		piLocationListener.start();

		// 初始化本页面的UI
		initView();
		initClick();

		// A shop passed in by the caller fills the shop field; if a saved Finance is restored
		// afterwards, showFinance replaces mShop with the shop stored on it.
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("SHOP")) {
			mShop = (Shop) b.getSerializable("SHOP");
			if (mShop != null) {
				tvShop.setText(mShop.getShopName());
				ivShopDelete.setVisibility(View.VISIBLE);
			}
		}

		// Appends a fixed marker to the static visitActivity string kept on GetcaiApplication.
		GetcaiApplication.visitActivity = GetcaiApplication.visitActivity + "6,";

		Calendar date = null;
		// Only on re-creation are the entry, photo list, share flag and date read back; otherwise
		// they keep their initial values and the date defaults to now inside DateView.
		if (savedInstanceState != null) {
			// 当页面被系统回收时，获取之前传进来的值。
			mFinance = (Finance) savedInstanceState.getSerializable("picommon_pass_value");
			photoNameList = savedInstanceState.getStringArrayList("photo_name_list");
			toShareWeibo = savedInstanceState.getBoolean(ToShareWeiboTag, false);
			date = (Calendar) savedInstanceState.getSerializable(DateTag);
		}
		// DateView must exist before any save, because getFinanceOfControl reads its calendar for
		// the entry time.
		dateView = new DateView(date);
		showFinance();

		// After CreateAnimDelay the location icon starts its loading animation; the animation's
		// end callback is what actually reads the location and sets the toggle.
		tbtnLocation.postDelayed(new Runnable() {

			@Override
			public void run() {
				tbtnLocation.startAnimation(locationAnim);
				tbtnLocation.postDelayed(new Runnable() {

					@Override
					public void run() {
						// If the animation still has not started 50 ms later, it is cleared and
						// the end callback is called by hand so the location result is shown
						// anyway. In that case onAnimationStart has not run, so preChecked keeps
						// its previous value (false at first) and the callback takes the branch
						// that reads the location.
						if (locationAnim.hasStarted() == false) {
							tbtnLocation.clearAnimation();
							locAnimationListener.onAnimationEnd(locationAnim);
						}
					}
				}, 50);
			}
		}, CreateAnimDelay);
	}

	/**
	 * Puts mFinance into the form. With no entry the form defaults to expense, private, the first
	 * expense category and "0.00". The checked direction button is made unclickable in both
	 * branches, so the incoming and outgoing toggles act as a radio pair.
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
			// Sharing modes other than 0 and 2 fall back to private, and SharedMode is reset so
			// the later save writes 0.
			SharedMode = mFinance.getShared();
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
			// Finance class 0 is an expense and shows the shop row; any other class is treated as
			// income and hides the shop row along with its delete icon.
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

			// bindSpinner runs after isInComing is set because it loads the category list for that
			// direction.
			bindSpinner();
			// Double.MIN_VALUE marks an entry with no amount, which is shown as "0.00".
			if (mFinance.getFinanceAmt() != Double.MIN_VALUE) {
				etAmt.setText(StringUtil.formatDoubleToMoneyString(mFinance.getFinanceAmt()));
			} else {
				etAmt.setText("0.00");
			}

			if (!StringUtil.isEmpty(mFinance.getNote())) {
				etComment.setText(mFinance.getNote());
			}

			mShop = mFinance.getShop();
			if (mShop != null && !StringUtil.isEmpty(mShop.getShopName())) {
				tvShop.setText(mShop.getShopName());
				ivShopDelete.setVisibility(View.VISIBLE);
			} else {
				ivShopDelete.setVisibility(View.GONE);
			}

			// Photos are rebuilt from the Finance, then the amount is selected so typing replaces
			// it at once.
			showPhotos();
			etAmt.selectAll();
		}
	}

	/**
	 * Rebuilds photoNameList and the photo row from the Finance's ";"-joined string. Children are
	 * removed from the last index down so each removal does not shift a child not yet visited, and
	 * the add-photo button is kept. For "a,0;b,1" two tiles are made, loading the small images for
	 * "a" and "b" while keeping the full entries in the list.
	 */
	private void showPhotos() {
		photoNameList = new ArrayList<String>();
		if (!StringUtil.isEmpty(mFinance.getPicNameAll())) {
			int size = llPhotoContainer.getChildCount();
			for (int i = size - 1; i >= 0; i--) {
				View v = llPhotoContainer.getChildAt(i);
				if (v.getId() != R.id.iv_add_photo) {
					llPhotoContainer.removeViewAt(i);
				}
			}
			String[] names = mFinance.getPicNameAll().split(";");
			for (String name : names) {
				if (!StringUtil.isEmpty(name)) {
					// Only the part before the first comma is the image name used for the path and
					// URL; the whole entry is kept so getFinanceOfControl writes it back
					// unchanged.
					String n = name.split(",")[0];
					if (!StringUtil.isEmpty(n)) {
						photoNameList.add(name);
						// Called with false for each restored photo, so the public button and add
						// button are updated without animation.
						checkPhotoCount(false);
						String photoPath = CachePathUtil.getInstance().getPicPath().getAbsolutePath() + File.separatorChar;
						String photoFullName = photoPath + FileUtil.formatFileName("s_" + n);
						String url = PiUrl.PiImageType.GETCAI.getSmallImageUrl(n);
						showImage(name, photoFullName, url);
					}
				}
			}
		}
	}

	/**
	 * Inflates one photo tile, loads its small image from url, and makes a tap on it ask to delete
	 * the entry called name. The tile is sized like the add-photo button plus dip2pix(5) in both
	 * directions and appended after the existing children.
	 */
	private void showImage(String name, String photoFullName, String url) {
		FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.add_edit_finance_photo_small, null);
		ImageView imageView = (ImageView) fl.findViewById(R.id.iv);
		FrameLayout flIv = (FrameLayout) fl.findViewById(R.id.fl);
		flIv.setForeground(getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector));
		flIv.setForegroundGravity(Gravity.FILL);
		flIv.setPadding(photoPaddingRect.left, photoPaddingRect.top, photoPaddingRect.right, photoPaddingRect.bottom);
		FetcherHolder.getSmallImageFetcher().loadImage(url, imageView, true);

		fl.setOnClickListener(new DeletePhotoClick(fl, name));

		// 设置布局
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivAddPhoto.getLayoutParams();
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(lp.width, lp.height);
		l.topMargin = lp.topMargin;
		l.rightMargin = lp.rightMargin;
		l.height = lp.height + ImageManageUtil.dip2pix(5);
		l.width = lp.width + ImageManageUtil.dip2pix(5);
		l.topMargin = 0;
		l.bottomMargin = 0;

		llPhotoContainer.addView(fl, l);
	}

	/**
	 * Saves the form as a new entry, then either finishes or begins Weibo sharing. The result is
	 * set to RESULT_OK before finishing so the caller can refresh.
	 */
	private void AddFinance() {
		if (!isSaving) {
			isSaving = true;
			getFinanceOfControl();

			// The selected shop is stored locally only when no shop with that id exists yet and
			// its id is not 0.
			if (mShop != null) {
				Shop existShop = shopProvider.queryShop(mShop.getShopId());
				if (existShop == null && mShop.getShopId() != 0) {
					shopProvider.insertShop(mShop);
				}
			}
			financeProvider.insertFinance(mFinance);
			// The list fragment is notified through a static reference only when one is present.
			if (GetcaiApplication.financeFragment != null) {
				GetcaiApplication.financeFragment.addDataChanged();
			}
			getCaiApplication.doEditFinanceTask(this);

			Intent mIntent = new Intent();
			setResult(RESULT_OK, mIntent);

			// Sharing is only possible for an entry that has photos and is public (shared mode 2);
			// any other entry finishes right away.
			if (StringUtil.isEmpty(mFinance.getPicNameAll()) || (mFinance.getShared() != 2)) {
				finish();
				overridePendingTransition(R.anim.camera_to_share_in, R.anim.share_upload);
				return;
			}

			toShareWeibo = vWeiboIcon.isChecked();
			// If Weibo is checked but not authorized, the activity stays open; the authorization
			// result in onActivityResult does the share and finish once toShareWeibo is true.
			if (toShareWeibo) {
				if (WeiboUtil.checkWeiboAuthed() == false) {
					authWeibo();
				} else {
					ShareFinanceUtil.shareFinance(mFinance, this);
					finish();
					overridePendingTransition(R.anim.camera_to_share_in, R.anim.share_upload);
				}
			} else {
				finish();
				overridePendingTransition(R.anim.camera_to_share_in, R.anim.share_upload);
			}
		}
	}

	/**
	 * Copies the form into mFinance, creating it if needed. It is called both on save and in
	 * onSaveInstanceState, so after a restore mFinance is never null and showFinance takes its
	 * existing-entry branch.
	 */
	private void getFinanceOfControl() {
		if (mFinance == null) {
			mFinance = new Finance();
		}
		// An empty amount is saved as 0. Text that Double.valueOf cannot parse would throw here,
		// but amtWatcher clears such text as it is typed.
		Double amt = 0.00;
		if (!StringUtil.isEmpty(etAmt.getText().toString())) {
			amt = Double.valueOf(etAmt.getText().toString());
		}

		String note = etComment.getAllText();
		if (!StringUtil.isEmpty(note)) {
			note = note.trim();
		}
		mFinance.setNote(note);
		int financeCategotyId = spType.getSelectedCategory().getFinanceTypeId();
		mFinance.setFinanceAmt(amt);

		mFinance.setFinanceCategoryId(financeCategotyId);
		// Coordinates and source are written only when a location is known; hideLoc is set from
		// the toggle either way.
		mLocation = piLocationListener.getLocation();
		if (mLocation != null) {
			mFinance.setLat(mLocation.getLatitude());
			mFinance.setLon(mLocation.getLongitude());
			mFinance.setLocationSource(mLocation.getSource());
		}

		mFinance.setHideLoc(!tbtnLocation.isChecked());

		// An expense keeps the chosen shop; income always has its shop cleared and finance class
		// 1.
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

		// Joins non-empty photo entries with ";" and drops the trailing one. For ["a,0", "b,0"]
		// the loop builds "a,0;b,0;" and substring leaves "a,0;b,0"; with no photos the field is
		// set to null.
		String photoStr = "";
		for (String photo : photoNameList) {
			if (!StringUtil.isEmpty(photo)) {
				photoStr += photo + ";";
			}
		}
		if (!StringUtil.isEmpty(photoStr)) {
			mFinance.setPicNameAll(photoStr.substring(0, photoStr.length() - 1));
		} else {
			mFinance.setPicNameAll(null);
		}
		mFinance.setShared(SharedMode);

		mFinance.setTime(dateView.getCalendar().getTime());
		mFinance.setCmType(PiCommonSetting.CmType.GETCAI_ANDROID);
	}

	private void initView() {
		// The discard button asks for confirmation only when checkHasChanged finds user input;
		// otherwise it closes at once.
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkHasChanged()) {
					alertToFinish();
				} else {
					finish();
				}
			}
		});

		inflater = LayoutInflater.from(this);

		// 初始化控件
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
		// The extra panel is sized to the height that EmotionExtraView reports, so the tag,
		// emotion and @ panels all share that height.
		flBottomExtra.getLayoutParams().height = EmotionExtraView.getExtraHeight();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Splits the row width into five square slots. Taking dip2pix(10) as 20, no container
		// padding and photoMargin as 10 on a 720 px screen: (720 - 20 - 0 - 0 - 40) / 5 - 10 = 122
		// px per side.
		int addPhotoWidth = (ImageManageUtil.getScreenWidth() - ImageManageUtil.dip2pix(10) - llPhotoContainer.getPaddingLeft() - llPhotoContainer
				.getPaddingRight() - photoMargin * 4)
				/ 5 - ImageManageUtil.dip2pix(photoButtonOffset);
		ViewGroup.MarginLayoutParams lpPhoto = (ViewGroup.MarginLayoutParams) ivAddPhoto.getLayoutParams();
		lpPhoto.height = addPhotoWidth;
		lpPhoto.width = addPhotoWidth;
		lpPhoto.rightMargin = photoMargin;

		// getPadding fills photoPaddingRect with the drawable's padding; both showImage methods
		// reuse it instead of loading the drawable's padding again.
		getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector).getPadding(photoPaddingRect);

		tbtnLocation = (ToggleButton) findViewById(R.id.tbtn_location);
		flLocationToggle = (FrameLayout) findViewById(R.id.fl_location_toggle);
		tvLocationNotice = (TextView) findViewById(R.id.tv_location_notice);

		vWeiboIcon = new WeiboIcon();

		// The cast requires the location_loading resource to be a single rotate animation; its
		// listener reads the location when the rotation ends.
		locationAnim = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.location_loading);
		locationAnim.setAnimationListener(locAnimationListener);
		locationNoticeAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.location_notice);
		locationNoticeAnim.setAnimationListener(locNoticeAnimListener);

		// Switching the public button on or off refreshes whether the Weibo icon is shown.
		tbtnPublic.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showService();
			}
		});
	}

	private void initClick() {
		// A tap restarts the lookup animation unless a lookup begun with the toggle off is still
		// running.
		flLocationToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isGainingLocation == false) {
					tbtnLocation.startAnimation(locationAnim);
				}
			}
		});

		// 添加监听事件
		tbtnIncoming.setOnCheckedChangeListener(incomingCheckedChange);
		tbtnOutgoing.setOnCheckedChangeListener(outgoingCheckedChange);
		etAmt.addTextChangedListener(amtWatcher);
		tbtnPrivate.setOnClickListener(SharedModeClick);
		tbtnPublic.setOnClickListener(SharedModeClick);
		ivShopDelete.setOnClickListener(deleteShopClick);
		// A tap on the category selector closes any open panel and reloads the tag panel for the
		// current direction and category.
		spType.setClickRun(new Runnable() {

			@Override
			public void run() {
				hideExtraViews();
				if (evTag != null) {
					evTag.refreshLocalTag(!isInComing, spType.getSelectedCategory().getFinanceTypeId());
				}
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
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideExtraViews();
				AddFinance();
			}
		});
		// Unchecking is always allowed; checking requires Weibo authorization, and without it
		// authWeibo starts the flow and the icon is checked later by the auth listener.
		vWeiboIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vWeiboIcon.isChecked()) {
					vWeiboIcon.setChecked(false);
				} else {
					if (WeiboUtil.checkWeiboAuthed()) {
						vWeiboIcon.setChecked(true);
					} else {
						authWeibo();
					}
				}
			}
		});
	}

	/**
	 * The progress dialog is built once and reused on later calls; the auth listener callbacks
	 * dismiss it whether authorization succeeds or fails.
	 */
	private void authWeibo() {
		if (pd == null) {
			pd = new ProgressDialog(this, getString(R.string.please_wait), null);
			pd.setCancelable(true);
		}
		pd.show();
		authDialogListener.setIsFirstComplete(true);
		WeiboUtil.initWeiboInfo(this, authDialogListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 32973 go to the Weibo SDK. If the save path set toShareWeibo,
		// the share and finish follow after 300 ms.
		if (requestCode == 32973) {
			Weibo.getInstance().authorizeCallBack(requestCode, resultCode, data);
			if (toShareWeibo) {
				btnSave.postDelayed(new Runnable() {

					@Override
					public void run() {
						ShareFinanceUtil.shareFinance(mFinance, FinanceAddActivity.this);
						finish();
					}
				}, 300);
			}
		} else if (resultCode != RESULT_CANCELED) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				// Result from the camera started by addPhotoClick with this request code.
				case 20130724:
					// A timestamp of 0 or less means no photo came back. The crop transition
					// dialog, if one is showing, is dismissed and nothing is added.
					long timeStamp = data.getLongExtra("pic_pass_value", 0);
					if (timeStamp <= 0) {
						if (GetcaiApplication.getDialogCropPhotoTransit() != null)
							GetcaiApplication.getDialogCropPhotoTransit().dismiss();
						break;
					}
					// The photo name is derived from the current user id and the returned
					// timestamp; the new entry gets flag 0 and is added to the list before
					// checkPhotoCount so the count already includes it.
					String photoName = FileUtil.getGetcaiPhotoName(AppSharedPreference.getInstance().getMyUser().getUserId(), timeStamp);
					if (!StringUtil.isEmpty(photoName)) {
						photoNameList.add(photoName + ",0");

						checkPhotoCount(true);
						showImage(photoName);
					}
					break;
				// The chosen shop comes back under the key Shop.class.toString(); with no extras,
				// the delete icon is hidden unless a shop with a non-zero id is already set.
				case searchShopCode: {
					Bundle extras = data.getExtras();
					if (extras != null) {
						mShop = (Shop) extras.getSerializable(Shop.class.toString());
						if (mShop != null) {
							tvShop.setText(mShop.getShopName());
							ivShopDelete.setVisibility(View.VISIBLE);
						}
					} else if (mShop == null || mShop.getShopId() == 0) {
						ivShopDelete.setVisibility(View.GONE);
					}
					break;
				}
				// A returned tag is appended to the note as "#tag#", the cursor moves to the end,
				// and an open tag panel reloads its tags for the current direction.
				case 3026: {
					String str = data.getExtras().getString("tag_name");
					if (!StringUtil.isEmpty(str)) {
						str = etComment.getAllText() + "#" + str + "#";
						etComment.setText(str);
						etComment.setSelection(etComment.getText().length());
						etComment.setFocusable(true);
					}

					if (evTag != null) {
						evTag.setOutGoing(!isInComing ? true : false);
						evTag.getTags();
					}
					break;

				}
				}
			}
		}
	}

	/**
	 * Adds a tile for a newly taken photo. When the crop transition dialog is showing with its
	 * animation started, the tile is added invisible and ShowImageRunnable lets the dialog animate
	 * the picture into the tile's place; otherwise the image loads at once.
	 */
	private void showImage(String photoName) {
		String url = PiUrl.PiImageType.GETCAI.getSmallImageUrl(photoName);

		boolean toShowAnim;
		if ((GetcaiApplication.getDialogCropPhotoTransit() != null) && GetcaiApplication.getDialogCropPhotoTransit().isShowing()
				&& GetcaiApplication.getDialogCropPhotoTransit().isAnimationStarted()) {
			toShowAnim = true;
		} else {
			toShowAnim = false;
		}
		FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.add_edit_finance_photo_small, null);
		ImageView imageView = (ImageView) fl.findViewById(R.id.iv);
		FrameLayout flIv = (FrameLayout) fl.findViewById(R.id.fl);
		flIv.setForeground(getResources().getDrawable(R.drawable.add_finance_photo_foreground_selector));
		flIv.setForegroundGravity(Gravity.FILL);
		flIv.setPadding(photoPaddingRect.left, photoPaddingRect.top, photoPaddingRect.right, photoPaddingRect.bottom);
		// The delete handler gets the name with ",0" so it matches the entry added to
		// photoNameList in onActivityResult.
		fl.setOnClickListener(new DeletePhotoClick(fl, photoName + ",0"));

		// 设置布局
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivAddPhoto.getLayoutParams();
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(lp.width, lp.height);
		l.topMargin = lp.topMargin;
		l.rightMargin = lp.rightMargin;
		l.height = lp.height + ImageManageUtil.dip2pix(5);
		l.width = lp.width + ImageManageUtil.dip2pix(5);
		l.topMargin = 0;
		l.bottomMargin = 0;

		llPhotoContainer.addView(fl, l);

		if (toShowAnim == false) {
			FetcherHolder.getSmallImageFetcher().loadImage(url, imageView, true);
		} else {
			fl.setVisibility(View.INVISIBLE);
			fl.postDelayed(new ShowImageRunnable(imageView, fl, url), 50);
		}
	}

	/**
	 * Runs after the new tile has been added, measures the image view's on-screen rectangle and
	 * gives it to the transition dialog as its target. If the dialog has closed meanwhile, it
	 * shows the tile and loads the image directly.
	 */
	private class ShowImageRunnable implements Runnable {
		private ImageView	iv;
		private View		fl;
		private String		url;

		public ShowImageRunnable(ImageView iv, View fl, String url) {
			this.iv = iv;
			this.fl = fl;
			this.url = url;
		}

		@Override
		public void run() {
			int[] location = new int[2];
			iv.getLocationOnScreen(location);
			Rect rect = new Rect(location[0], location[1], location[0] + iv.getWidth(), location[1] + iv.getHeight());
			if ((GetcaiApplication.getDialogCropPhotoTransit() != null) && GetcaiApplication.getDialogCropPhotoTransit().isShowing()) {
				GetcaiApplication.getDialogCropPhotoTransit().Out(rect, fl, iv);
			} else {
				fl.setVisibility(View.VISIBLE);
				FetcherHolder.getSmallImageFetcher().loadImage(url, iv, true);
			}
		}
	}

	// 照片数达到5张时隐藏添加照片框，为0时还原为私有
	private void checkPhotoCount(boolean toAnim) {
		// Weibo icon visibility is refreshed first because it also depends on how many photos
		// there are.
		showService();
		// More than four entries means five photos fill the row, so the add button is hidden.
		if (photoNameList.size() > 4) {
			ivAddPhoto.setVisibility(View.GONE);
		} else {
			ivAddPhoto.setVisibility(View.VISIBLE);
		}

		// The animated path is used for photos added or deleted by the user; showPhotos uses the
		// plain path below.
		if (toAnim) {
			if (photoNameList.size() > 0) {
				if (tbtnPublic.getVisibility() != View.VISIBLE) {
					// Slides the public button in from the right edge over 200 ms. It only runs
					// when the button is not visible yet, so it plays for the first photo and not
					// for later ones.
					final AnimationSet showPublic = new AnimationSet(true);
					TranslateAnimation trans = new TranslateAnimation(ImageManageUtil.getScreenWidth(), 0, 0, 0);
					trans.setDuration(200);
					trans.setFillAfter(true);
					showPublic.addAnimation(trans);
					showPublic.setInterpolator(new DecelerateInterpolator());
					showPublic.setAnimationListener(new AnimationListener() {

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
							// With the auto-public preference on, a highlight the size of the
							// private button slides right by that width plus the public button's
							// left margin, then public is checked. For a 100 px wide button and a
							// 10 px margin that is 110 px.
							if (AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto()) {
								abgShareMode.getLayoutParams().width = tbtnPrivate.getWidth();
								abgShareMode.getLayoutParams().height = tbtnPrivate.getHeight();
								int width = tbtnPrivate.getWidth();
								RelativeLayout.LayoutParams lp = (LayoutParams) tbtnPublic.getLayoutParams();
								float f = width + lp.leftMargin;
								TranslateAnimation bgTrans = new TranslateAnimation(0, f, 0, 0);

								bgTrans.setDuration(200);
								bgTrans.setFillBefore(true);
								bgTrans.setAnimationListener(new AnimationListener() {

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

					// SharedMode becomes 2 at once, so a save during the animation already stores
					// the entry as public.
					if (AppSharedPreference.getInstance().getAutoPublicFinanceWithPhoto()) {
						SharedMode = 2;
					}

					// The slide-in waits 900 ms.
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
				// When the last photo is removed, sharing goes back to private right away and the
				// public button slides out, then becomes invisible and unclickable at the end of
				// the slide.
				if (tbtnPublic.getVisibility() == View.VISIBLE) {
					TranslateAnimation hidePublic = new TranslateAnimation(0, ImageManageUtil.getScreenWidth(), 0, 0);
					hidePublic.setDuration(200);
					hidePublic.setFillAfter(true);
					hidePublic.setAnimationListener(new AnimationListener() {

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
					tbtnPrivate.setChecked(true);
					tbtnPublic.setChecked(false);
					SharedMode = 0;
					tbtnPublic.startAnimation(hidePublic);
				}
			}
		} else {
			// Same visibility rules without animation: the public button appears when there is any
			// photo and is reset to private and hidden when there are none.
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
	 * 隐藏扩展页面，还原相应按钮状态
	 */
	private void hideExtraViews() {
		// Clears the R.id.checked view tag on all three icons, which the tag, emotion and @ click
		// listeners use to decide whether a tap opens or closes their panel.
		flBottomExtra.removeAllViews();
		flBottomExtra.setVisibility(View.GONE);
		ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
		ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
		ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);
		ivAt.setTag(R.id.checked, false);
		ivEmotion.setTag(R.id.checked, false);
		ivTag.setTag(R.id.checked, false);
	}

	/**
	 * 切换为收入
	 */
	private void turnToIncoming() {
		// The checked direction button is made unclickable and the other one clickable, so exactly
		// one stays selected.
		isInComing = true;
		tbtnIncoming.setChecked(true);
		tbtnOutgoing.setChecked(false);
		tbtnOutgoing.setClickable(true);
		tbtnIncoming.setClickable(false);
		if (evTag != null) {
			evTag.refreshLocalTag(!isInComing ? true : false, spType.getSelectedCategory().getFinanceTypeId());
		}

		// After 20 ms the shop row slides right by its own width over 200 ms and is hidden at the
		// end; the category list is reloaded for income in the same delayed step.
		flShop.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation shopTrans = new TranslateAnimation(0, flShop.getWidth(), 0, 0);
				shopTrans.setDuration(200);
				shopTrans.setFillAfter(true);
				shopTrans.setAnimationListener(new AnimationListener() {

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

	/**
	 * 切换为支出
	 */
	private void turnToOutgoing() {
		isInComing = false;
		tbtnIncoming.setChecked(false);
		tbtnOutgoing.setChecked(true);
		tbtnIncoming.setClickable(true);
		tbtnOutgoing.setClickable(false);
		if (evTag != null) {
			evTag.refreshLocalTag(!isInComing ? true : false, spType.getSelectedCategory().getFinanceTypeId());
		}

		// INVISIBLE, unlike GONE, is still laid out, so by the time the delayed step runs
		// flShop.getWidth() gives the width used as the slide's start offset.
		flShop.setVisibility(View.INVISIBLE);
		flShop.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation shopTrans = new TranslateAnimation(flShop.getWidth(), 0, 0, 0);
				shopTrans.setDuration(200);
				shopTrans.setFillAfter(true);
				shopTrans.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						flShop.setVisibility(View.VISIBLE);
						tvShop.setVisibility(View.VISIBLE);
						// The delete icon reappears only for a shop with a non-zero id.
						if (mShop == null || mShop.getShopId() == 0) {
							ivShopDelete.setVisibility(View.GONE);
						} else {
							ivShopDelete.setVisibility(View.VISIBLE);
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
	 * 绑定支出/收入类型Spinner
	 */
	private void bindSpinner() {
		// Loads categories for class 1 (income) or 0 (expense) and selects the first, so the list
		// for the chosen class must not be empty.
		List<FinanceCategory> categories;
		if (isInComing) {
			categories = fcProvider.queryFinanceCategoriesByClass(1);
		} else {
			categories = fcProvider.queryFinanceCategoriesByClass(0);
		}
		spType.setCategories(categories, categories.get(0));
	}

	/**
	 * 跳转到搜索商家页面
	 */
	private void redirectSerarch() {
		// The search page gets the current coordinates, or 0.00 for both when no location is known
		// or reading it throws, plus the selected category id; its result comes back under
		// searchShopCode.
		Intent intent = new Intent(FinanceAddActivity.this, SearchShopActivity.class);
		try {
			PiLocation location = piLocationListener.getLocation();
			if (location == null) {
				intent.putExtra("lat", 0.00);
				intent.putExtra("lon", 0.00);
			} else {
				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lon", location.getLongitude());
			}
		} catch (Exception e) {
			intent.putExtra("lat", 0.00);
			intent.putExtra("lon", 0.00);
			LogUtil.recordException(toString(), e);
		}
		intent.putExtra("finance_category", spType.getSelectedCategory().getFinanceTypeId());
		intent.setAction(Intent.ACTION_INSERT);
		startActivityForResult(intent, searchShopCode);
	}

	/**
	 * True if the amount parses above zero, any photo is attached, a shop is chosen or the note
	 * has text. The default "0.00" alone counts as unchanged.
	 */
	private boolean checkHasChanged() {
		return (!StringUtil.isEmpty(etAmt.getText().toString()) && Double.valueOf(etAmt.getText().toString()) > 0) || (photoNameList != null && photoNameList
				.size() > 0) || mShop != null || !StringUtil.isEmpty(etComment.getAllText());
	}

	private void alertToFinish() {
		// Confirming the dialog finishes the activity; no action is passed for the other button.
		AlertDialog dialog = new AlertDialog(this, getString(R.string.confirm_to_finish_add_finance), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, null);
		dialog.show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored entry is shown first, then photoNameList is replaced with the saved list,
		// overwriting the list that showPhotos just rebuilt from the entry.
		mFinance = (Finance) savedInstanceState.getSerializable("picommon_pass_value");
		showFinance();
		photoNameList = savedInstanceState.getStringArrayList("photo_name_list");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getFinanceOfControl runs here so the snapshot holds the form's current values, including
		// the photo string and the sharing mode.
		outState.putStringArrayList("photo_name_list", photoNameList);
		outState.putBoolean(ToShareWeiboTag, toShareWeibo);

		getFinanceOfControl();
		outState.putSerializable("picommon_pass_value", mFinance);
		outState.putSerializable(DateTag, dateView.getCalendar());
	}

	/**
	 * Wraps the Weibo checkbox, its frame and its icon. The checkbox holds the state while the
	 * icon swaps between the checked and unchecked drawables.
	 */
	private class WeiboIcon {
		private ImageView	iv;
		private CheckBox	cbx;
		private FrameLayout	fl;

		public WeiboIcon() {
			cbx = (CheckBox) findViewById(R.id.cbx_weibo);
			fl = (FrameLayout) findViewById(R.id.fl_weibo);
			iv = (ImageView) findViewById(R.id.iv_weibo);
		}

		public void setVisibility(int visibility) {
			// Hiding the frame also unchecks the box, so a hidden icon can never leave sharing
			// switched on.
			if (visibility != View.VISIBLE) {
				cbx.setChecked(false);
			}
			fl.setVisibility(visibility);
		}

		public void setOnClickListener(View.OnClickListener listener) {
			fl.setOnClickListener(listener);
		}

		public void setChecked(boolean checked) {
			if (checked) {
				iv.setImageResource(R.drawable.sina_weibo_icon);
			} else {
				iv.setImageResource(R.drawable.sina_weibo_icon_unchecked);
			}
			cbx.setChecked(checked);
		}

		public boolean isChecked() {
			return cbx.isChecked();
		}
	}

	/**
	 * The Weibo icon is offered only when there is at least one photo, public sharing is checked
	 * and WeiboUtil.checkSSO passes. It starts checked when WeiboUtil.isBindWeibo reports a bound
	 * account.
	 */
	private void showService() {
		if (photoNameList == null || photoNameList.size() == 0) {
			vWeiboIcon.setVisibility(View.GONE);
			vWeiboIcon.setChecked(false);
			return;
		}
		boolean isPublic = tbtnPublic.isChecked();
		if (!isPublic) {
			vWeiboIcon.setVisibility(View.GONE);
			vWeiboIcon.setChecked(false);
			return;
		}
		if (WeiboUtil.checkSSO()) {
			vWeiboIcon.setVisibility(View.VISIBLE);
			boolean isBindWeibo = WeiboUtil.isBindWeibo();
			if (isBindWeibo) {
				vWeiboIcon.setChecked(true);
			} else {
				vWeiboIcon.setChecked(false);
			}
		} else {
			vWeiboIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open extra panel first, then asks for confirmation if the form has input,
		// and otherwise finishes.
		if (flBottomExtra.getVisibility() == View.VISIBLE) {
			hideExtraViews();
		} else if (checkHasChanged()) {
			alertToFinish();
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish uses this exit animation unless the caller sets another transition right
		// after, as AddFinance does.
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		PiLocationListener.getInstance().stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		PiLocationListener.getInstance().stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// showService runs on each resume so the Weibo icon follows any authorization change made
		// while away.
		PiLocationListener.getInstance().start();
		showService();
		super.onResume();
	}

	/**************************** Listener ****************************/

	private View.OnClickListener		tagClick		= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																// All three icons lose their pressed background
																// first; only the icon being opened gets it back
																// below.
																ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);

																// A second tap on the icon whose panel is open
																// closes the panel and clears every checked tag.
																if ((v.getTag(R.id.checked) != null) && ((Boolean) v.getTag(R.id.checked))) {
																	flBottomExtra.removeAllViews();
																	flBottomExtra.setVisibility(View.GONE);
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																} else {
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																	v.setTag(R.id.checked, true);
																	v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
																	// The keyboard is hidden first; the panel appears
																	// when the ResultReceiver reports the keyboard
																	// hidden, or at once if the call returns false.
																	boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
																		@Override
																		protected void onReceiveResult(int resultCode, Bundle resultData) {
																			if ((resultCode == InputMethodManager.RESULT_HIDDEN) || (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)) {
																				showTag();
																			}
																			super.onReceiveResult(resultCode, resultData);
																		}
																	});

																	if (hide == false) {
																		showTag();
																	}
																}
															}

															// Shows the tag panel after 50 ms. The TagExtraView
															// is built once for the current direction and
															// category; later openings reuse it and refresh its
															// local tags.
															private void showTag() {
																llBottomBar.postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		flBottomExtra.setVisibility(View.VISIBLE);
																		flBottomExtra.removeAllViews();
																		if (evTag == null) {
																			evTag = new TagExtraView(FinanceAddActivity.this, etComment, !isInComing ? true
																					: false, spType.getSelectedCategory().getFinanceTypeId());
																			flBottomExtra.addView(evTag, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
																		} else {
																			flBottomExtra.addView(evTag, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
																			evTag.refreshLocalTag(!isInComing ? true : false, spType.getSelectedCategory()
																					.getFinanceTypeId());
																		}
																	}
																}, 50);
															}
														};

	private View.OnClickListener		emotionClick	= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);
																if ((v.getTag(R.id.checked) != null) && ((Boolean) v.getTag(R.id.checked))) {
																	flBottomExtra.removeAllViews();
																	flBottomExtra.setVisibility(View.GONE);
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																} else {
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																	v.setTag(R.id.checked, true);
																	v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
																	boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
																		@Override
																		protected void onReceiveResult(int resultCode, Bundle resultData) {
																			if ((resultCode == InputMethodManager.RESULT_HIDDEN) || (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)) {
																				showEmotion();
																			}
																			super.onReceiveResult(resultCode, resultData);
																		}
																	});

																	if (hide == false) {
																		showEmotion();
																	}
																}
															}

															// Shows the emotion panel after 50 ms, creating the
															// EmotionExtraView once and reusing it afterwards.
															private void showEmotion() {
																llBottomBar.postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		flBottomExtra.setVisibility(View.VISIBLE);
																		flBottomExtra.removeAllViews();
																		if (evEmotion == null) {
																			evEmotion = new EmotionExtraView(FinanceAddActivity.this, etComment);
																		}
																		flBottomExtra.addView(evEmotion, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
																	}
																}, 50);
															}
														};

	private View.OnClickListener		atClick			= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																ivAt.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivEmotion.setBackgroundResource(R.drawable.chat_icon_background_selector);
																ivTag.setBackgroundResource(R.drawable.chat_icon_background_selector);

																if ((v.getTag(R.id.checked) != null) && ((Boolean) v.getTag(R.id.checked))) {
																	flBottomExtra.removeAllViews();
																	flBottomExtra.setVisibility(View.GONE);
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																} else {
																	ivEmotion.setTag(R.id.checked, false);
																	ivAt.setTag(R.id.checked, false);
																	ivTag.setTag(R.id.checked, false);
																	v.setTag(R.id.checked, true);
																	v.setBackgroundResource(R.drawable.chat_icon_background_pressed);
																	boolean hide = imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
																		@Override
																		protected void onReceiveResult(int resultCode, Bundle resultData) {
																			if ((resultCode == InputMethodManager.RESULT_HIDDEN) || (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)) {
																				showAt();
																			}
																			super.onReceiveResult(resultCode, resultData);
																		}
																	});

																	if (hide == false) {
																		showAt();
																	}
																}
															}

															// Shows the @ panel after 50 ms, creating the
															// AtExtraView once and reloading its users each time
															// it opens.
															private void showAt() {
																llBottomBar.postDelayed(new Runnable() {

																	@Override
																	public void run() {
																		flBottomExtra.setVisibility(View.VISIBLE);
																		flBottomExtra.removeAllViews();
																		if (evAt == null) {
																			evAt = new AtExtraView(FinanceAddActivity.this, etComment);
																		}
																		flBottomExtra.addView(evAt, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
																		evAt.getUsers();
																	}
																}, 50);
															}
														};

	private View.OnClickListener		deleteShopClick	= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																hideExtraViews();
																// Clears the shop and puts back the placeholder
																// text; a save after this stores no shop.
																mShop = null;
																tvShop.setText(R.string.click_to_add_shop);
																ivShopDelete.setVisibility(View.GONE);
															}
														};

	private View.OnClickListener		SharedModeClick	= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																hideExtraViews();
																// Unchecks both sharing buttons and checks the
																// tapped one, so they act as a radio pair, then sets
																// SharedMode to 0 for private or 2 for public.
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

	private TextWatcher					amtWatcher		= new TextWatcher() {

															@Override
															public void afterTextChanged(Editable e) {
																String s = e.toString();

																int pointPosition = s.indexOf(".");

																try {
																	// An amount above PiSetting.MAX_FINANCE_AMT is
																	// replaced by the formatted maximum with a toast.
																	// The replacement fires this watcher again, but the
																	// maximum is not above itself, so it does not loop.
																	if (e.length() > 0 && Double.valueOf(s) > PiSetting.MAX_FINANCE_AMT) {
																		e.clear();
																		e.append(StringUtil.formatDoubleToMoneyString(PiSetting.MAX_FINANCE_AMT));
																		Toast.makeText(
																				FinanceAddActivity.this,
																				getString(R.string.finance_amt_not_above)
																						+ StringUtil.formatDoubleToMoneyString(PiSetting.MAX_FINANCE_AMT),
																				Toast.LENGTH_SHORT).show();
																		return;
																	}
																} catch (NumberFormatException e1) {
																	// Text that cannot be parsed, such as ".", is
																	// cleared.
																	e.clear();
																}

																// More than two digits after the point are trimmed.
																// With "1.234", pointPosition is 1 and 5 - 1 = 4 is
																// more than 3, so delete(3, 4) removes the character
																// at index 3 and leaves "1.24".
																if (pointPosition != -1) {
																	if (s.length() - pointPosition > 3) {
																		e.delete(pointPosition + 2, s.length() - 1);
																	}
																}
															}

															@Override
															public void beforeTextChanged(CharSequence s, int start, int count, int after) {
															}

															@Override
															public void onTextChanged(CharSequence s, int start, int before, int count) {
															}
														};

	private OnCheckedChangeListener		incomingCheckedChange	= new OnCheckedChangeListener() {

																	@Override
																	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
																		// The isInComing check stops the setChecked calls
																		// inside turnToIncoming from starting the switch a
																		// second time.
																		if (isChecked && isInComing == false) {
																			turnToIncoming();
																		}
																	}
																};

	private OnCheckedChangeListener		outgoingCheckedChange	= new OnCheckedChangeListener() {

																	@Override
																	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
																		// The isInComing check stops the setChecked calls
																		// inside turnToOutgoing from starting the switch a
																		// second time.
																		if (isChecked && isInComing) {
																			turnToOutgoing();
																		}
																	}
																};

	private TextWatcher					commentWatcher			= new TextWatcher() {
																	// Last note text within the limit, used to roll back
																	// an edit that makes the note too long.
																	private String	preContent	= "";

																	@Override
																	public void onTextChanged(CharSequence s, int start, int before, int count) {
																	}

																	@Override
																	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
																	}

																	@Override
																	public void afterTextChanged(Editable s) {
																		// An edit that pushes the note past noteTextLimit,
																		// such as a paste reaching 150 characters, is
																		// replaced by the previous text. The replace fires
																		// this watcher again with text within the limit,
																		// which is then stored as preContent.
																		if (s.length() > noteTextLimit) {
																			s.replace(0, s.length(), preContent);
																		}
																		preContent = s.toString();
																	}
																};

	WeiboAuthDialogListener				authDialogListener		= new WeiboAuthDialogListener(this) {

																	// Each callback dismisses the progress dialog if it
																	// is showing; only successBind and errorNetwork also
																	// check the Weibo icon.
																	@Override
																	public void successBind() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																		vWeiboIcon.setChecked(true);
																	}

																	@Override
																	public void errorNetwork() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																		vWeiboIcon.setChecked(true);
																	}

																	@Override
																	public void errorThisUserBindOtherUid() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																	}

																	@Override
																	public void errorOtherUserBindThisUid() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																	}

																	@Override
																	public void weiboCancel() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																	}

																	@Override
																	public void weiboError() {
																		if ((pd != null) && pd.isShowing()) {
																			pd.dismiss();
																		}
																	}
																};

	private View.OnClickListener		addPhotoClick	= new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																hideExtraViews();
																// Both image memory caches are emptied before the
																// camera opens.
																FetcherHolder.getLargeImageFetcher().getImageCache().clearMemoryCache();
																FetcherHolder.getSmallImageFetcher().getImageCache().clearMemoryCache();
																Intent intent = new Intent(FinanceAddActivity.this, SupportCameraActivity.class);
																// CameraActivity is used when real-time filters are
																// supported and SupportCameraActivity otherwise; the
																// matching runOpenCam is called before the activity
																// starts, and the photo comes back in
																// onActivityResult.
																if (GlFilterUtil.checkRealTimeFilterSupport()) {
																	intent = new Intent(FinanceAddActivity.this, CameraActivity.class);
																	CameraActivity.runOpenCam(FinanceAddActivity.this);
																} else {
																	SupportCameraActivity.runOpenCam(FinanceAddActivity.this);
																}
																startActivityForResult(intent, 20130724);
															}
														};

	private AnimationListener			locNoticeAnimListener	= new Animation.AnimationListener() {

																	@Override
																	public void onAnimationStart(Animation animation) {

																	}

																	@Override
																	public void onAnimationRepeat(Animation animation) {
																	}

																	@Override
																	public void onAnimationEnd(Animation animation) {
																		// The location notice fades out through its own
																		// animation and is hidden when that animation ends.
																		tvLocationNotice.setVisibility(View.INVISIBLE);
																	}
																};

	private AnimationListener			locAnimationListener	= new Animation.AnimationListener() {
																	// Toggle state captured when the loading animation
																	// starts; onAnimationEnd uses it to decide whether
																	// the tap turns location off or tries to get it.
																	private boolean	preChecked;

																	@Override
																	public void onAnimationStart(Animation animation) {
																		// Any running notice is stopped and hidden so the
																		// new result's notice can play from the start.
																		tvLocationNotice.clearAnimation();
																		tvLocationNotice.setVisibility(View.INVISIBLE);
																		preChecked = tbtnLocation.isChecked();
																		if (preChecked == false) {
																			isGainingLocation = true;
																		}
																	}

																	@Override
																	public void onAnimationEnd(Animation animation) {
																		isGainingLocation = false;
																		// A tap while location is shown turns it off; a tap
																		// while it is off reads the last location and checks
																		// the toggle only if one exists. The notice text
																		// states the outcome: hidden, shown or failed.
																		if (preChecked) {
																			tbtnLocation.setChecked(false);
																			tvLocationNotice.setText(R.string.hide_location);
																		} else {
																			mLocation = PiLocationListener.getInstance().getLocation();
																			boolean got = false;
																			if (mLocation != null) {
																				got = true;
																			}
																			tbtnLocation.setChecked(got);
																			if (got) {
																				tvLocationNotice.setText(R.string.show_location);
																			} else {
																				tvLocationNotice.setText(R.string.get_location_failed);
																			}
																		}
																		tvLocationNotice.startAnimation(locationNoticeAnim);
																	}

																	@Override
																	public void onAnimationRepeat(Animation animation) {

																	}
																};

	/**
	 * Holds the tile view and its photo entry so the confirm dialog can remove both together.
	 */
	private class DeletePhotoClick implements View.OnClickListener {
		private View	v;
		private String	photoName;

		public DeletePhotoClick(View v, String photoName) {
			this.v = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(View v) {
			hideExtraViews();
			new AlertDialog(FinanceAddActivity.this, FinanceAddActivity.this.getString(R.string.confirm_to_delete), new DeletePhotoConfirmClick(this.v,
					photoName), null).show();
		}
	}

	/**
	 * Removes the tile and the first list entry equal to photoName, then runs the animated count
	 * check, which hides the public button and resets sharing to private once no photos remain.
	 */
	private class DeletePhotoConfirmClick implements View.OnClickListener {
		private View	iv;
		private String	photoName;

		public DeletePhotoConfirmClick(View v, String photoName) {
			this.iv = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(View v) {
			llPhotoContainer.removeView(iv);
			photoNameList.remove(photoName);
			llPhotoContainer.invalidate();
			checkPhotoCount(true);
		}
	}

	/**
	 * Keeps the entry's date and shows it as a short weekday plus the text from
	 * DateTimeUtil.getDate. Tapping the date row opens a DialogEditDate, whose selection comes
	 * back through onDateSelected.
	 */
	private class DateView implements OnDateSelectedListener {
		private Calendar		calendar;
		private LinearLayout	ll;
		private TextView		tvWeekDay;
		private TextView		tvMonthDay;
		private DialogEditDate	dialogEditDate;

		public DateView(Calendar calendar) {
			// Views are looked up before setCalendar draws into them, and the dialog is built last
			// so it receives the calendar that setCalendar stored.
			initView();
			setCalendar(calendar);
			initListener();
		}

		private void initView() {
			ll = (LinearLayout) findViewById(R.id.ll_date);
			tvMonthDay = (TextView) findViewById(R.id.tv_monthday);
			tvWeekDay = (TextView) findViewById(R.id.tv_weekday);
		}

		private void initListener() {
			dialogEditDate = new DialogEditDate(ll.getContext(), this, calendar);
			ll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogEditDate.show();
				}
			});
		}

		public void setCalendar(Calendar calendar) {
			// A null calendar, as on a fresh start, becomes the current date and time.
			this.calendar = (calendar == null) ? Calendar.getInstance() : calendar;
			showDate();
		}

		@Override
		public void onDateSelected(Calendar date) {
			setCalendar(date);
		}

		private void showDate() {
			// "EEE" gives the short weekday name in the device's default locale.
			DateFormat format = new SimpleDateFormat("EEE");
			tvWeekDay.setText(format.format(calendar.getTime()));
			tvMonthDay.setText(DateTimeUtil.getDate(calendar.getTime()));
		}

		public Calendar getCalendar() {
			return calendar;
		}
	}
}
