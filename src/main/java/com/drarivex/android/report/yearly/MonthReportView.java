/*
 * Shows one month of a yearly chart: an incoming bar, an outgoing bar and three text labels,
 * inflated from a layout. setMonthReport fills the labels with truncated whole amounts and the
 * month name. It then animates both bars to heights scaled by the caller's zoom factor.
 */
package com.drarivex.android.report.yearly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.util.ImageManageUtil;

public class MonthReportView extends LinearLayout {
	private YearlyReportHolder.MonthlyReportHolder report;
	private BarView bvIncoming;
	private BarView bvOutgoing;
	private TextView tvMonth;
	private TextView tvIncoming;
	private TextView tvOutgoing;
	public MonthReportView(Context context) {
		super(context);
		init();
	}

	public MonthReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonthReportView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		// Attaching to this view makes the inflated children part of it, which the findViewById
		// calls below depend on.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_month_report, this, true);
		
		bvIncoming = (BarView) findViewById(R.id.bv_incoming);
		bvOutgoing = (BarView) findViewById(R.id.bv_outgoing);
		tvMonth = (TextView) findViewById(R.id.tv_month);
		tvIncoming = (TextView) findViewById(R.id.tv_incoming);
		tvOutgoing = (TextView) findViewById(R.id.tv_outgoing);
	}
	
	/**
	 * Fixed height a column needs besides its scaled bar: the bar's minimum stub plus 33dp.
	 */
	public static final int getPaddingHeight() {
		return BarView.minHeight + ImageManageUtil.dip2pix(33);
	}
	
	public void setMonthReport(YearlyReportHolder.MonthlyReportHolder report, float zoom) {
		this.report = report;
		// The cast truncates toward zero, so an amount of 12.9 is shown as "12".
		tvIncoming.setText(Integer.toString((int)report.getIncoming()));
		tvOutgoing.setText(Integer.toString((int)report.getOutgoing()));
		tvMonth.setText(report.getDisplayMonth());
		// With zoom 0.5 and incoming 300, the bar is asked for 150 px, and growToHeight adds
		// minHeight on top of that.
		bvIncoming.growToHeight((int)(zoom * report.getIncoming()));
		bvOutgoing.growToHeight((int)(zoom * report.getOutgoing()));
	}
	
	

}
