/*
 * Shows one finance category's records for a date range in a dimmed, swipe-closable window. The
 * caller must pass a non-zero int under "finance_category_tag" and Date values under "start_date"
 * and "end_date"; without them the activity finishes. onCreate reads these extras, builds the two
 * database providers on the application's shared db helper, then calls initView before initData,
 * because initData fills the views that initView finds.
 */
package com.drarivex.android;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.android.adapter.FinanceListAdapter;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.ui.base.SwipeRightActivity;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Finance;
import com.drarivex.android.util.DateTimeUtil;

import java.util.Date;
import java.util.List;

public class CategoryFinanceListActivity extends SwipeRightActivity {

	/**
	 * Zero means no category; onCreate finishes when the extra holds 0.
	 */
	private int categoryId = 0;

	private ListView lvList;

	private TextView tvCategory;
	private TextView tvMonth;

	private Date startDate;
	/**
	 * Defaults to now, but is replaced by the "end_date" extra whenever that extra is present.
	 */
	private Date endDate = new Date();

	private FinanceCategoryProvider mFinanceCategoryProvider;

	private List<Finance> mFinances;
	private FinanceListAdapter mAdapter;

	private FinanceProvider mFinanceProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_finance_list_activity);
		// Dims the activity behind this window to 75%, so the list looks like an overlay.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;

		// getExtras is checked for null first, because the later containsKey calls would fail on a
		// missing bundle.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(
						"finance_category_tag")) {
			categoryId = getIntent().getExtras().getInt(
					"finance_category_tag");
			if (categoryId == 0) {
				finish();
			}
		} else {
			finish();
			return;
		}

		if (getIntent().getExtras().containsKey("start_date")) {
			startDate = (Date) getIntent().getExtras().getSerializable(
					"start_date");
		} else {
			finish();
		}

		if (getIntent().getExtras().containsKey("end_date")) {
			endDate = (Date) getIntent().getExtras().getSerializable("end_date");
		} else {
			finish();
		}

		mFinanceProvider = new FinanceProvider(PiApplication.piApplication
				.getDbHelper());
		mFinanceCategoryProvider = new FinanceCategoryProvider(
				PiApplication.piApplication.getDbHelper());

		initView();
		initData();
	}

	@Override
	protected void onResume() {
		// The window height is set to fill the parent on every resume, before the base class
		// resumes.
		getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
		super.onResume();
	}

	private void initData() {
		// Integer.MAX_VALUE and 0 go in as the final two arguments, and the whole returned list is
		// bound to the adapter once; the list is not reloaded in onResume.
		mFinances = mFinanceProvider.queryFinanceByCategoryId(categoryId,
				startDate, endDate, Integer.MAX_VALUE, 0);

		mAdapter = new FinanceListAdapter(this, mFinances);
		lvList.setAdapter(mAdapter);

		// The month label uses only startDate, so a range that spans months shows the month it
		// starts in.
		tvMonth.setText(DateTimeUtil.getMonthString(startDate));
		tvCategory.setText(mFinanceCategoryProvider.queryFinanceCategory(
				categoryId).getFinanceCategoryName());
	}

	private void initView() {
		// initTouchView from SwipeRightActivity runs before any view lookups.
		initTouchView();
		lvList = (ListView) findViewById(R.id.lv_finance);
		tvMonth = (TextView) findViewById(R.id.tv_month);
		tvCategory = (TextView) findViewById(R.id.tv_category);

		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
