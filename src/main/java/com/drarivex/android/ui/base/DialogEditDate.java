/*
 * Shows a dialog with a scrolling wheel of 601 days centred on a reference day, where wheel index
 * 300 is that day and every other index is an offset from it. The adapter builds each row from the
 * reference day plus the offset, labelling today specially and colouring the reference row.
 * Pressing OK turns the wheel position into a date, hands it to the listener and makes it the new
 * reference, so the next opening centres on the chosen day. Showing or dismissing always scrolls
 * the wheel back to index 300.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * 编辑财务操作的时间，为方便的选择时间，用对话框实现
 */
public class DialogEditDate extends CenterDialog {
	private WheelView wvDate;
	private DayArrayAdapter mAdapter;
	private TextView tvOk, tvCancel;
	private Calendar currentDay;
	private OnDateSelectedListener dateListener;

	/**
	 * Span of the wheel: there are DaysCount + 1 = 601 items, indices 0 to 600, so index 300 (half
	 * of this) is the reference day.
	 */
	private static final int DaysCount = 600;

	public DialogEditDate(Context context, OnDateSelectedListener dateListener,
			Calendar currentDay) {
		super(context);
		setContentView(R.layout.dialog_edit_finance_time);

		this.dateListener = dateListener;
		// A null day falls back to the current time; the OK handler clones before adding days, so
		// picking never shifts the Calendar object passed in here.
		this.currentDay = currentDay == null ? Calendar.getInstance()
				: currentDay;

		initView();
		initWheel();
		initClick();
	}

	private void initView() {
		wvDate = (WheelView) findViewById(R.id.wv_date);
		tvOk = (TextView) findViewById(R.id.tv_ok);
		tvCancel = (TextView) findViewById(R.id.tv_cancel);
	}

	private void initWheel() {
		mAdapter = new DayArrayAdapter(getContext(), currentDay);
		wvDate.setViewAdapter(mAdapter);
		// Index 300 has offset 0, so the wheel opens on the reference day.
		wvDate.setCurrentItem(300);
	}

	@Override
	public void show() {
		super.show();

		// Recentres each time the dialog opens, discarding any scroll left from a previous
		// opening.
		wvDate.setCurrentItem(300);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		wvDate.setCurrentItem(300);
	}

	private void initClick() {
		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cloned so the reference day stays unchanged while the offset is applied.
				Calendar cal = (Calendar) currentDay.clone();
				int currWheelItem = wvDate.getCurrentItem();

				// For example, a wheel stopped at 295 gives -5, five days before the reference;
				// adding to DAY_OF_YEAR carries into the year at year boundaries.
				int offsetDay = currWheelItem - 300;
				cal.add(Calendar.DAY_OF_YEAR, offsetDay);

				if (dateListener != null)
					dateListener.onDateSelected(cal);

				// The chosen day becomes the reference for both the dialog and the adapter, so a
				// reopened wheel centres on it.
				currentDay = cal;
				mAdapter.setCurrentDay(currentDay);

				dismiss();

				// Redraws the rows, which are computed relative to the new reference day.
				wvDate.invalidateWheel(true);
			}
		});
	}

	private class DayArrayAdapter extends AbstractWheelTextAdapter {
		Calendar calendar;

		protected DayArrayAdapter(Context context, Calendar calendar) {
			super(context, R.layout.list_item_dialog_edit_date,
					NO_RESOURCE);
			this.calendar = calendar;
			setItemTextResource(R.id.tv_monthday);
		}

		public void setCurrentDay(Calendar currentDay) {
			this.calendar = currentDay;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Same mapping as the OK handler: index 302 is two days after the reference day.
			int calOffset = index - 300;

			Calendar cal = (Calendar) calendar.clone();
			cal.add(Calendar.DAY_OF_YEAR, calOffset);

			View view = super.getItem(index, cachedView, parent);

			Calendar today = Calendar.getInstance();
			// Compared by year and day of year only, so the time of day does not matter.
			boolean isToday = cal.get(Calendar.YEAR) == today
					.get(Calendar.YEAR)
					&& cal.get(Calendar.DAY_OF_YEAR) == today
							.get(Calendar.DAY_OF_YEAR);

			TextView tvWeek = (TextView) view.findViewById(R.id.tv_weekday);

			// Today shows no weekday, and its date text is replaced by the today string below.
			if (isToday) {
				tvWeek.setText("");
			} else {
				SimpleDateFormat df = new SimpleDateFormat("EEE");
				tvWeek.setText(df.format(cal.getTime()));
			}

			TextView tvMonth = (TextView) view.findViewById(R.id.tv_monthday);
			if (isToday) {
				tvMonth.setText(R.string.today);
			} else
				tvMonth.setText(DateTimeUtil.getDate(cal.getTime()));

			// Marks the reference row, which need not be today.
			if (calOffset == 0) {
				tvMonth.setTextColor(0xFF0000F0);
			} else {
				tvMonth.setTextColor(0xFF111111);
			}

			return view;
		}

		@Override
		public int getItemsCount() {
			// 当前日期前后各300天
			return DaysCount + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Empty because getItem sets the row's texts itself after the base class fills the
			// text view.
			return "";
		}

	}

	/**
	 * 当日期确定时触发
	 */
	public interface OnDateSelectedListener {
		/**
		 * 返回选中的日期
		 * 
		 * @param date
		 *            选中的日期
		 */
		abstract void onDateSelected(Calendar date);
	}

}
