/*
 * Runs a form screen for recording one money entry, either outgoing or incoming, and saving it to
 * the local database. onCreate loads both category lists, wires the views in initViews and then
 * simulates clicks that pick the starting mode and sharing level. The outgoing form can also take
 * a shop, the current location, up to five photos and a sharing mode. Photo results come back
 * through onActivityResult and are handed to a background PhotoTask, whose listener adds the
 * thumbnail to the bottom bar. Saving reads the visible form in getFinanceOfControl, stores it in
 * AddFinance, returns it to the caller and closes the screen.
 */
package com.drarivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarivex.android.assist.PhotoListener;
import com.drarivex.android.assist.TagTipsListener;
import com.drarivex.android.assist.UserTipsListener;
import com.drarivex.android.database.FinanceCategoryProvider;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.database.ShopContentProvider;
import com.drarivex.android.database.ShopProvider;
import com.drarivex.android.location.LocationUtil;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskListener;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.AtTipsWindow;
import com.drarivex.android.ui.base.CategorySelectorView;
import com.drarivex.android.ui.base.TagTipsWindow;
import com.drarivex.android.util.CustomToast;
import com.drarivex.android.util.FileUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddFinanceActivity extends Activity {

	private EditText etAmt, etComment;
	private CategorySelectorView spType;
	private GetcaiDbHelper getCaiDbHelper;
	private FinanceCategoryProvider fcProvider;
	private ArrayAdapter<FinanceCategory> adapter, incomingAdapter;
	private TextView tvShop;
	private List<FinanceCategory> financeCategoryList;
	private List<FinanceCategory> incomingFinanceCategoryList;
	private FinanceProvider financeProvider;
	private ShopProvider shopProvider;
	private Shop shop;
	/**
	 * Request code for the shop search screen; onActivityResult matches it to read the chosen shop
	 * back.
	 */
	private final int searchShopCode = 1023;
	private Button btSave;
	/**
	 * One Finance object is filled and reused by getFinanceOfControl, so every save overwrites the
	 * same instance.
	 */
	private Finance finance = new Finance();
	private FinanceCategory financeCategory;
	private EditText etIncomingAmt;
	private CustomToast mToast;

	private CategorySelectorView spIncomingType;
	private LocationUtil locationUtil;
	private GetcaiApplication getCaiApplication;
	private ImageButton btPhoto;
	private PhotoListener photoListener;
	private String photoName;
	private final String photoPath = SavePathUtil.getInstance().getImagePath();
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private View llPrivateContainer, llSharedContainer;
	private LinearLayout llBottomBar;
	private ToggleButton tbSharedFriend, tbSharedPrivate, tbSharedPublic;
	/**
	 * Sharing level of an outgoing entry: 0 private, 1 friend, 2 public, set by SharedModeClick.
	 */
	private int SharedMode;
	private FrameLayout flContener;
	private View llOutgoingContener, llInComingContener;
	private TextView tvOutGoing, tvInComing;
	private LayoutInflater inflater;
	/**
	 * Names of photos attached so far, in the order they were added; they are joined into the
	 * finance photo string on save.
	 */
	private ArrayList<String> photoNameList;
	/**
	 * Stays null until one of the mode listeners runs; onCreate triggers one so that
	 * getFinanceOfControl never unboxes null.
	 */
	private Boolean isOutGoing;

	/**
	 * Keeps the comment length counter in step with the 140-character limit.
	 */
	private TextWatcher watcher = new TextWatcher() {

		private CharSequence temp;

		private ColorStateList defaultColors;

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Keeps the changed text so afterTextChanged can measure it, because that callback
			// runs after this one for the same edit.
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Within the limit the counter reads "count/140", for example "35/140", and the normal
			// color comes back if it was turned red earlier.
			if (temp.length() <= 140) {
				tvCommentCharactersLeft.setText(temp.length() + "/140");
				if (defaultColors != null) {
					tvCommentCharactersLeft.setTextColor(defaultColors);
				}
			} else {
				// The normal color is saved only the first time the text goes over the limit, so
				// it can be put back once the text is short enough.
				if (defaultColors == null) {
					defaultColors = tvCommentCharactersLeft.getTextColors();
				}
				// Over the limit the counter shows how far over as a negative number, for example
				// 150 characters shows "-10".
				int outLen = 140 - temp.length();
				tvCommentCharactersLeft.setText(outLen + "");
				tvCommentCharactersLeft.setTextColor(Color.RED);
			}
		}
	};

	private TextView tvCommentCharactersLeft;

	private AtTipsWindow tipsWindown;

	private TagTipsWindow tagTipsWindow;

	/**
	 * Shared by both amount fields. It keeps the typed value at or below the configured maximum.
	 */
	private TextWatcher amtWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable e) {
			String s = e.toString();
			int pointPosition = s.indexOf(".");
			try {
				// A value above the maximum is replaced by the maximum written as money, a toast
				// tells the user the limit, and the method returns early.
				if (e.length() > 0
						&& Double.valueOf(s) > GetcaiSettings.MAX_FINANCE_AMT) {
					e.clear();
					e.append(StringUtil
							.formateDoubleToMoneyString(GetcaiSettings.MAX_FINANCE_AMT.doubleValue()));
					Toast.makeText(
							AddFinanceActivity.this,
							getString(R.string.finance_amt_not_above)
									+ StringUtil
											.formateDoubleToMoneyString(GetcaiSettings.MAX_FINANCE_AMT.doubleValue()),
							Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (NumberFormatException ex) {
				// Text that cannot be parsed as a number is wiped.
				e.clear();
			}
			if (pointPosition != -1 && s.length() - pointPosition > 3) {
				e.delete(pointPosition + 2, s.length() - 1);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(toString(), "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_finance_activity);
		getCaiApplication = (GetcaiApplication) getApplication();
		getCaiDbHelper = getCaiApplication.getDbHelper();
		fcProvider = new FinanceCategoryProvider(getCaiDbHelper);
		financeProvider = new FinanceProvider(getCaiDbHelper);
		shopProvider = new ShopProvider(getCaiDbHelper);

		// Class 0 holds the outgoing categories and class 1 the incoming ones; the same numbers
		// are written as the finance class in getFinanceOfControl.
		financeCategoryList = fcProvider.queryFinanceCategoriesByClass(0);
		incomingFinanceCategoryList = fcProvider
				.queryFinanceCategoriesByClass(1);
		inflater = LayoutInflater.from(this);
		// Views must exist before BindSipnner and the clicks below use them.
		initViews();
		BindSipnner();
		Bundle extras = getIntent().getExtras();
		// A shop passed in by the caller under "SHOP" is preselected and its name shown.
		if (extras != null && extras.containsKey("SHOP")) {
			this.shop = (Shop) extras.getSerializable("SHOP");
			tvShop.setText(shop.getShopName());
		}
		GetSearchResult(getIntent());
		// The incoming label's listener is switchToOutgoing, so this click starts the screen in
		// outgoing mode and sets isOutGoing.
		tvInComing.performClick();
		// Runs SharedModeClick so that friend sharing (mode 1) is checked and stored as the
		// default.
		tbSharedFriend.performClick();
		locationUtil = LocationUtil.getInstance();
		if (!locationUtil.getLocationEnabled()) {
			mToast.setText(getString(R.string.enable_position)).Show(
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(toString(), "newIntent");
	}

	@Override
	protected void onDestroy() {
		// Location updates are registered in onResume and removed here and in onPause, so they run
		// only while the screen is in the foreground.
		locationUtil.removeLocationListener();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationUtil.removeLocationListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(toString(), "onResume");
		locationUtil.registerLocationListener();
	}

	/**
	 * Fills the shop from the launching intent. A search action shows the query text only. A view
	 * action reads a shop row id from the last segment of the data URI and loads that shop.
	 */
	private void GetSearchResult(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String str = intent.getStringExtra(SearchManager.QUERY);
			tvShop.setText(str);

		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent intentS = new Intent(this, SearchShopActivity.class);
			Uri uri = (Uri) intent.getData();
			// The segment must be numeric, because Integer.valueOf throws otherwise.
			String rowId = uri.getLastPathSegment();
			shop = ShopContentProvider.GetShop(Integer.valueOf(rowId));
			tvShop.setText(shop.getShopName());
		}
	}

	/**
	 * Saves the entry with the current time and stores its shop locally when that shop is not yet
	 * in the database and has a nonzero id. It then starts the application's finance edit task,
	 * hands the entry back as the result under "finance_pass_value_tag" and closes the screen.
	 */
	private void AddFinance(Finance finance) {
		finance.setFinanceTime(new Date());
		financeProvider.insertFinance(finance);
		if (shop != null) {
			Shop existShop = shopProvider.queryShop(shop.getShopId());
			if (existShop == null && shop.getShopId() != 0) {
				shopProvider.insertShop(shop);
			}
		}
		getCaiApplication.doEditFinanceTask(this);
		Bundle bundle = new Bundle();
		bundle.putSerializable("finance_pass_value_tag",
				finance);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Builds the entry from whichever form is in front. An empty amount counts as 0.0. Only the
	 * outgoing branch sets location, shop, photos and sharing mode.
	 */
	private Finance getFinanceOfControl() {
		Double amt;
		Location location = locationUtil.getLocation();
		amt = 0.0;

		if (isOutGoing) {
			if (!StringUtil.IsEmpty(etAmt.getText().toString())) {
				amt = Double.valueOf(etAmt.getText().toString());
			}
			String comment = etComment.getText().toString();
			financeCategory = (FinanceCategory) spType.getSelectedCategory();
			int financeCategotyId = financeCategory.getFinanceTypeId();
			finance.setFinanceAmt(amt);
			finance.setFinanceNote(comment);
			Date date = new Date();
			finance.setFinanceTime(date);
			finance.setFinanceCategoryId(financeCategotyId);
			finance.setFinanceClass(0);
			// The device location is used first. A chosen shop then replaces those coordinates
			// with its own.
			if (location != null) {
				finance.setFinanceLat(location.getLatitude());
				finance.setFinanceLon(location.getLongitude());
			}

			if (shop != null) {
				finance.setShop(shop);
				finance.setFinanceLat(shop.getShopLat());
				finance.setFinanceLon(shop.getShopLon());
			}
			// Each nonempty photo name becomes "name,0;" and the last ";" is cut, so ["a","b"]
			// becomes "a,0;b,0". With no photos the photo field is left as it was.
			String photoStr = "";
			for (String photo : photoNameList) {
				if (!StringUtil.IsEmpty(photo))
					photoStr += photo + ",0;";
			}
			if (!StringUtil.IsEmpty(photoStr))
				finance.setFinancePhoto(photoStr.substring(0,
						photoStr.length() - 1));

			finance.setShared(SharedMode);
		} else {
			if (!StringUtil.IsEmpty(etIncomingAmt.getText().toString()))
				amt = Double.valueOf(etIncomingAmt.getText().toString());
			financeCategory = spIncomingType.getSelectedCategory();
			String comment = etComment.getText().toString();
			int financeCategotyId = financeCategory.getFinanceTypeId();
			finance.setFinanceAmt(amt);
			finance.setFinanceNote(comment);
			Date date = new Date();
			finance.setFinanceTime(date);
			finance.setFinanceCategoryId(financeCategotyId);
			finance.setFinanceClass(1);
		}
		return finance;
	}

	private void initViews() {
		flContener = (FrameLayout) findViewById(R.id.fl_contener);
		llInComingContener = findViewById(R.id.ll_incoming_contener);
		llOutgoingContener = findViewById(R.id.ll_outgoing_contener);
		tvOutGoing = (TextView) findViewById(R.id.tv_add_finance_outgoing);
		tvInComing = (TextView) findViewById(R.id.tv_add_finance_incoming);
		etIncomingAmt = (EditText) findViewById(R.id.et_add_finance_activity_incoming_amt);
		spIncomingType = (CategorySelectorView) findViewById(R.id.sp_add_finance_activity_incoming_type);
		tvCommentCharactersLeft = (TextView) findViewById(R.id.commentCharactersLeft);

		btSave = (Button) findViewById(R.id.btn_add_finance_save);
		btPhoto = (ImageButton) findViewById(R.id.btn_add_photo);
		but_at = (ImageButton) findViewById(R.id.add_user);
		but_add_tag = (ImageButton) findViewById(R.id.btn_add_tag);
		etAmt = (EditText) findViewById(R.id.et_add_finance_activity_amt);
		llSharedContainer = findViewById(R.id.ll_shared_container);
		llPrivateContainer = findViewById(R.id.ll_private_container);
		tbSharedFriend = (ToggleButton) findViewById(R.id.tb_shared_friend);
		tbSharedPrivate = (ToggleButton) findViewById(R.id.tb_shared_private);
		tbSharedPublic = (ToggleButton) findViewById(R.id.tb_shared_public);
		llBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		// Both amount fields start as "0.00". The mode switch copies one field into the other, so
		// each keeps the amount entered.
		etAmt.setText("0.00");
		etIncomingAmt.setText("0.00");
		this.etComment = (EditText) findViewById(R.id.et_add_comment);
		etComment.addTextChangedListener(watcher);
		this.tvShop = (TextView) findViewById(R.id.et_add_finance_activity_shop);
		this.spType = (CategorySelectorView) findViewById(R.id.sp_add_finance_activity_type);
		mToast = new CustomToast(flContener);
		etAmt.addTextChangedListener(amtWatcher);
		etIncomingAmt.addTextChangedListener(amtWatcher);
		photoNameList = new ArrayList<String>();
		// Saving reads the form first, then stores it; AddFinance also finishes the activity.
		btSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Finance finance = getFinanceOfControl();
				AddFinance(finance);
			}
		});

		btPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each photo gets a fresh file name. It is kept in the photoName field, because
				// the picked or cropped result arrives later in onActivityResult.
				photoName = FileUtil.getPhotoFileName();
				photoListener = new PhotoListener(AddFinanceActivity.this,
						photoName, false);
				photoListener.doPickPhotoAction(computeBottomBarPopupLocation(v));
			}
		});
		tvShop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				redirectSerarch();
			}
		});
		but_add_tag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tagTipsWindow = new TagTipsWindow(AddFinanceActivity.this);
				tagTipsWindow.setTipSelect(new TagTipsListener(
						AddFinanceActivity.this, etComment));
				tagTipsWindow.init();
				tagTipsWindow.show(computeBottomBarPopupLocation(v));
			}
		});
		but_at.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tipsWindown = new AtTipsWindow(AddFinanceActivity.this);
				tipsWindown.setTipSelect(new UserTipsListener(
						AddFinanceActivity.this, etComment));
				tipsWindown.init();
				tipsWindown.show(computeBottomBarPopupLocation(v));
			}
		});
		// Each mode label switches to the other mode when tapped.
		tvOutGoing.setOnClickListener(switchToIncoming);
		tvInComing.setOnClickListener(switchToOutgoing);
		tbSharedPrivate.setOnClickListener(SharedModeClick);
		tbSharedFriend.setOnClickListener(SharedModeClick);
		tbSharedPublic.setOnClickListener(SharedModeClick);
	}

	/**
	 * Makes the three toggles act like radio buttons: all are unchecked, the tapped one is
	 * checked, and its mode number is stored.
	 */
	private OnClickListener SharedModeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tbSharedPrivate.setChecked(false);
			tbSharedFriend.setChecked(false);
			tbSharedPublic.setChecked(false);
			((ToggleButton) v).setChecked(true);
			int id = v.getId();
			if (id == tbSharedPrivate.getId()) {
				SharedMode = 0;
			} else if (id == tbSharedFriend.getId()) {
				SharedMode = 1;
			} else if (id == tbSharedPublic.getId()) {
				SharedMode = 2;
			}
		}
	};
	private ImageButton but_at;

	private ImageButton but_add_tag;

	/**
	 * Shows the outgoing form above the incoming one in the frame, shows the user-mention button
	 * and copies the incoming amount over.
	 */
	private OnClickListener switchToOutgoing = new OnClickListener() {

		@Override
		public void onClick(View v) {
			isOutGoing = true;
			llOutgoingContener.bringToFront();
			but_at.setVisibility(View.VISIBLE);
			flContener.invalidate();
			etAmt.setText(etIncomingAmt.getText());
			etAmt.requestFocus();
		}
	};
	/**
	 * Shows the incoming form, hides the user-mention button, since incoming entries save no extra
	 * data, and copies the outgoing amount over.
	 */
	private OnClickListener switchToIncoming = new OnClickListener() {

		@Override
		public void onClick(View v) {
			isOutGoing = false;
			llInComingContener.bringToFront();
			but_at.setVisibility(View.GONE);
			flContener.invalidate();
			etIncomingAmt.setText(etAmt.getText());
			etIncomingAmt.requestFocus();
		}
	};

	/**
	 * Returns the popup anchor: the horizontal center of the tapped view in window coordinates and
	 * the bottom bar's height. A button at x=100 with width 40 gives {120, barHeight}.
	 */
	private int[] computeBottomBarPopupLocation(View v) {
		int[] location = new int[2];
		v.getLocationInWindow(location);
		return new int[] { location[0] + v.getWidth() / 2,
				llBottomBar.getHeight() };
	}

	/**
	 * Preselects the first category of each list, so both lists need at least one entry or get(0)
	 * throws.
	 */
	private void BindSipnner() {
		this.spType.setCategories(financeCategoryList,
				financeCategoryList.get(0));
		this.spIncomingType.setCategories(incomingFinanceCategoryList,
				incomingFinanceCategoryList.get(0));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending photo name and the attached list if the activity is recreated while
		// the camera or gallery is open.
		outState.putString("photo_key", photoName);
		outState.putStringArrayList("photo_name_list", photoNameList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(toString(), "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		photoName = savedInstanceState.getString("photo_key");
		photoNameList = savedInstanceState.getStringArrayList("photo_name_list");
		for (String str : photoNameList) {
			Log.e(toString(), "photoNameList:" + str);
		}

		Log.e(toString(), "photoKey:" + photoName);
	}

	/**
	 * Static so the background PhotoTask can read the result intent that onActivityResult
	 * received.
	 */
	private static Intent saveIntent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (resultCode == RESULT_CANCELED)
			return;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Tag picker result: the tag is appended to the comment wrapped as "#tag#", and the
			// cursor moves to the end. This relies on tagTipsWindow having been created by the tag
			// button.
			case 3026: {
				String str = data.getExtras().getString("tag_name");
				if (!StringUtil.IsEmpty(str)) {
					str = this.etComment.getText().toString() + "#" + str + "#";
					this.etComment.setText(str);
					etComment.setSelection(str.length());
					etComment.setFocusable(true);
				}
				tagTipsWindow.dismiss();
			}
				break;
			case searchShopCode: {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The search screen returns the shop under the key Shop.class.toString().
					shop = (Shop) bundle.getSerializable(Shop.class.toString());
					tvShop.setText(shop.getShopName());
				}
			}
				break;
			// Any other request code is a photo result, so it is processed on a background task
			// instead of the UI thread.
			default: {
				saveIntent = data;
				TaskParams param = new TaskParams();
				param.put("request_code", requestCode);
				GenericTask photoTask = new PhotoTask();
				photoTask.setmTaskListener(photoTaskListener);
				photoTask.execute(param);
			}
				break;
			}

		}

	}

	/**
	 * Adds the photo only when the task reports OK and a name is pending. It then rechecks the
	 * photo limit and shows the thumbnail, whose file has the "s_" prefix and ".jpg".
	 */
	private TaskListener photoTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK
					&& !StringUtil.IsEmpty(AddFinanceActivity.this.photoName)) {
				photoNameList.add(AddFinanceActivity.this.photoName);
				AddFinanceActivity.this.checkPhotoCount();
				String photoFullName = photoPath + "s_" + photoName + ".jpg";
				showImage(photoFullName);
			}
		}

		@Override
		public String getName() {
			return "photoTaskListener";
		}
	};

	/**
	 * Inflates a thumbnail frame whose first child is the image and loads the file into it. The
	 * frame is sized 5 larger than the user-mention button in each direction and appended to the
	 * bottom bar. Tapping it offers to delete that photo.
	 */
	private void showImage(String photoFullName) {
		FrameLayout fl = (FrameLayout) inflater.inflate(
				R.layout.add_edit_finance_photo_small, null);
		ImageView imageView = (ImageView) fl.getChildAt(0);
		imageDownloader.dowloadWithPool(photoFullName, photoFullName, imageView,
				2);
		fl.setOnClickListener(new DeletePhotoClick(fl, photoName));
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) but_at
				.getLayoutParams();
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) lp);
		l.height = lp.height + 5;
		l.width = lp.width + 5;
		llBottomBar.addView(fl, l);
	}

	/**
	 * Opens the shop search for a result under searchShopCode. It passes latitude and longitude,
	 * both 0 when location is off or reading it throws (for example with no fix yet), and the
	 * selected outgoing category id.
	 */
	private void redirectSerarch() {
		Intent intent = new Intent(this, SearchShopActivity.class);
		if (!locationUtil.getLocationEnabled()) {
			mToast.setText(getString(R.string.enable_position)).Show(
					Toast.LENGTH_SHORT);
			intent.putExtra("lat", 0);
			intent.putExtra("lon", 0);
		} else {
			try {
				Location location;
				location = locationUtil.getLocation();
				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lon", location.getLongitude());
			} catch (Exception e) {
				intent.putExtra("lat", 0);
				intent.putExtra("lon", 0);
				LogUtil.recordException(this.toString(), e);
			}
		}
		intent.putExtra("finance_category", spType.getSelectedCategory()
				.getFinanceTypeId());
		intent.setAction(Intent.ACTION_INSERT);
		startActivityForResult(intent, searchShopCode);
	}

	@Override
	public boolean onSearchRequested() {
		redirectSerarch();
		// Replaces the system search with the shop search screen.
		return false;
	}

	/**
	 * Passes a photo result to PhotoListener off the main thread. A new listener is built if the
	 * activity was recreated and lost it, using the restored photoName.
	 */
	private class PhotoTask extends GenericTask {
		@Override
		public TaskResult _doInBackground(TaskParams... params) {
			if (photoListener == null)
				photoListener = new PhotoListener(AddFinanceActivity.this,
						photoName, false);
			TaskParams param = params[0];
			int requestCode = 0;
			try {
				requestCode = param.getInt("request_code");
			} catch (Exception e) {
				LogUtil.recordException(toString(), e);
			}
			TaskResult result = null;
			// these request codes hand the picture on to cropping instead of adding it
			if (requestCode == 3032 || requestCode == 3021) {
				// No result is returned for these codes, so the post-execute listener adds nothing
				// now; the crop's own result later comes through the default branch and yields OK.
				photoListener.onActivityResult(requestCode, saveIntent);
				photoListener.startCropImage();
			} else {
				photoListener.onActivityResult(requestCode, saveIntent);
				result = TaskResult.OK;
			}
			return result;
		}

	}

	private void checkPhotoCount() {
		// The add-photo button hides once five photos are attached and shows again when the count
		// drops to four or fewer.
		if (photoNameList.size() > 4) {
			btPhoto.setVisibility(View.GONE);
		} else {
			btPhoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the thumbnail frame and the photo name as they were when the thumbnail was made,
	 * because the activity's photoName changes with each new photo.
	 */
	private class DeletePhotoClick implements OnClickListener {
		private View v;
		private String photoName;

		public DeletePhotoClick(View v, String photoName) {
			this.v = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(View v) {
			// Asks for confirmation before removing. Cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(AddFinanceActivity.this);
			builder.setPositiveButton(R.string.OK, new DeletePhotoConfirmClick(
					this.v, photoName));
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setMessage(R.string.confirm_to_delete);
			builder.create().show();
		}
	}

	private class DeletePhotoConfirmClick implements
			DialogInterface.OnClickListener {
		private View v;
		private String photoName;

		public DeletePhotoConfirmClick(View v, String photoName) {
			this.v = v;
			this.photoName = photoName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removes the thumbnail and the first matching name from the list, then rechecks the
			// limit so the add-photo button can reappear.
			llBottomBar.removeView(v);
			photoNameList.remove(photoName);
			llBottomBar.invalidate();
			checkPhotoCount();
			dialog.dismiss();
		}
	}

}
