/*
 * Shows one year's report as a page inside a ReportPager. The report holder and page index come
 * from the fragment arguments; when the view is created, the year label, the previous/next arrows
 * and the yearly totals are filled in. The per-month bars are built only when onSelected is
 * called: straight away if the view and activity already exist, otherwise through a background
 * thread that polls until they do. getShareBitmap stacks snapshots of the title, bars and footer
 * over a background image for sharing.
 */
package com.drarivex.android.report.yearly;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.model.YearlyReportHolder;
import com.drarivex.android.model.YearlyReportHolder.MonthlyReportHolder;
import com.drarivex.android.util.ImageManageUtilOld;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class YearlyReportFragment extends Fragment{
	
	/**
	 * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
	 * them back.
	 */
	private static final String YearReportTag = "YearReport";
	private static final String IndexTag = "Index";
	
	/**
	 * Volatile because ShowBarsThread polls this field from a background thread until onCreateView
	 * assigns it.
	 */
	private volatile View v;
	private TextView tvIncomingSum;
	private TextView tvOutgoingSum;
	private TextView tvLabel;
	private LinearLayout llReportTitle;
	private LinearLayout llReportFooter;
	private LinearLayout llBarContainer;
	private ReportHorizontalScrollView hsv;
	
	private ImageView ivPre;
	private ImageView ivNext;
	
	private YearlyReportHolder yearReport;
	private int year;
	private ArrayList<MonthlyReportHolder> months;
	/**
	 * Position of this page in the pager; the arrows page to index - 1 and index + 1.
	 */
	private int index;
	
	/**
	 * Started by onSelected only when the view is not ready yet; a new one is not started while
	 * one is still alive.
	 */
	private ShowBarsThread showBarsThread;
	private ReportPager mPager;
	
	/**
	 * Keeping the report and index in the arguments lets onCreate rebuild them whenever the
	 * fragment is re-created.
	 */
	public static YearlyReportFragment newInstance(YearlyReportHolder yearReport, int index){
		YearlyReportFragment newFragment = new YearlyReportFragment();
		Bundle args = new Bundle();
		args.putSerializable(YearReportTag, yearReport);
		args.putInt(IndexTag, index);
		newFragment.setArguments(args);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		index = args.getInt(IndexTag);
		yearReport = (YearlyReportHolder)args.getSerializable(YearReportTag);
		year = yearReport.getYear();
		months = yearReport.getMonths();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The container is cast to ReportPager, so this fragment must be added directly to one.
		mPager = (ReportPager)container;
		v = inflater.inflate(R.layout.fragment_yearly_report, container, false);
		tvLabel = (TextView)v.findViewById(R.id.tv_label);
		llReportTitle = (LinearLayout)v.findViewById(R.id.ll_report_title);
		llReportFooter = (LinearLayout)v.findViewById(R.id.ll_report_footer);
		llBarContainer = (LinearLayout)v.findViewById(R.id.ll_bar_container);
		hsv = (ReportHorizontalScrollView)v.findViewById(R.id.hsv);
		ivPre = (ImageView)v.findViewById(R.id.iv_pre);
		ivNext = (ImageView)v.findViewById(R.id.iv_next);
		tvIncomingSum = (TextView)v.findViewById(R.id.tv_incoming_sum);
		tvOutgoingSum = (TextView)v.findViewById(R.id.tv_outgoing_sum);
		tvLabel.setText(String.valueOf(year));
		// Reads the pager adapter's count, so mPager must be assigned before this call.
		configureNavigation();
		showSums();
		return v;
	}
	
	/**
	 * With 3 pages, index 0 hides the previous arrow and shows next, and index 2 shows previous
	 * and hides next. Visibility is set on each arrow's parent, and INVISIBLE keeps its layout
	 * space. Clearing the listener stops a hidden arrow from paging.
	 */
	private void configureNavigation(){
		int size = mPager.getAdapter().getCount();
		if(index > 0 && size > 0){
			((View) ivPre.getParent()).setVisibility(View.VISIBLE);
			ivPre.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					mPager.setCurrentItem(index - 1, true);
				}
			});
		}
		else  {
			((View) ivPre.getParent()).setVisibility(View.INVISIBLE);
			ivPre.setOnClickListener(null);
		}
		// With an empty adapter size - 1 is -1, so the next arrow is hidden as well.
		if(index < size - 1) {
			((View) ivNext.getParent()).setVisibility(View.VISIBLE);
			ivNext.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					mPager.setCurrentItem(index + 1, true);
				}
			});
		}
		else {
			((View) ivNext.getParent()).setVisibility(View.INVISIBLE);
			ivNext.setOnClickListener(null);
		}
	}
	
	/**
	 * Adds up every month's incoming and outgoing; an empty month list shows 0 for both.
	 */
	private void showSums(){
		double incoming = 0;
		double outgoing = 0;
		for(MonthlyReportHolder month : months){
			incoming += month.getIncoming();
			outgoing += month.getOutgoing();
		}
		tvIncomingSum.setText(StringUtil.formatDoubleToMoneyString(incoming));
		tvOutgoingSum.setText(StringUtil.formatDoubleToMoneyString(outgoing));
	}
	
	private void showBars(){
		// The work runs 50 ms later on the container's message queue, so the container height is
		// read then and not at call time.
		llBarContainer.postDelayed(new Runnable(){
			public void run(){
				double maxNumber = getMaxNumber(months);
				int conHeight = llBarContainer.getHeight();
				// Pixels per money unit: usable height divided by the largest single value. For
				// example, a height of 500 with padding 100 and a max of 2000 gives 0.2, so a
				// month of 1000 gets a 200 px bar.
				float heightPreUnit = (float) ((float) (conHeight - MonthReportView.getPaddingHeight()) / maxNumber);
				// The scroll is reset and the old bars removed, so calling this again rebuilds the
				// bars instead of adding to them.
				hsv.scrollTo(0, 0);
				llBarContainer.removeAllViews();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for(MonthlyReportHolder month : months){
					// One bar view per month, in list order, all sharing the same wrap-content
					// layout params.
					MonthReportView v = new MonthReportView(getActivity());
					llBarContainer.addView(v, lp);
					v.setMonthReport(month, heightPreUnit);
				}
			}
		}, 50);
	}
	
	/**
	 * Shows the share bitmap in a plain dialog; on dismiss, the image is cleared from the
	 * ImageView.
	 */
	private void showBitmap(){
		final ImageView iv = new ImageView(getActivity());
	    iv.setImageBitmap(getShareBitmap());
	    iv.setAdjustViewBounds(true);
	    Dialog d = new Dialog(getActivity());
	    d.setContentView(iv);
	    d.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				iv.setImageBitmap(null);
			}
	    });
	    d.show();
	}
	
	/**
	 * Builds the share text from string resources around the year shown in the label, with a
	 * full-width period before the share form text.
	 */
	public String getShareString(){
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.my));
		sb.append(tvLabel.getText());
		sb.append(getString(R.string.year));
		sb.append(getString(R.string.yearly_report));
		sb.append("。");
		sb.append(getString(R.string.share_weibo_form));
		return sb.toString();
	}
	
	/**
	 * Each section is captured at its current laid-out size. The canvas is as wide as the widest
	 * section and as tall as all three plus 20 px, with the title starting 10 px down. For
	 * example, sections of 600x80, 900x400 and 600x60 give a 900x560 result, with the title drawn
	 * from x = 150.
	 */
	public Bitmap getShareBitmap () {
		Bitmap titleBmp = ImageManageUtil.getBitmapFromView(llReportTitle, llReportTitle.getWidth(), llReportTitle.getHeight());
		llReportTitle.requestLayout();
		Bitmap contentBmp = ImageManageUtil.getBitmapFromView(llBarContainer, llBarContainer.getWidth(), llBarContainer.getHeight());
		llBarContainer.requestLayout();
		Bitmap footerBmp = ImageManageUtil.getBitmapFromView(llReportFooter, llReportFooter.getWidth(), llReportFooter.getHeight());
		llReportFooter.requestLayout();
		int width = Math.max(Math.max(titleBmp.getWidth(), contentBmp.getWidth()), footerBmp.getWidth());
		int height = titleBmp.getHeight() + contentBmp.getHeight() + footerBmp.getHeight() + 20;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(result);
	    Rect dest = new Rect(0, 0, result.getWidth(), result.getHeight());
	    // A null source rect draws the whole background resource stretched over the full canvas.
	    canvas.drawBitmap(ImageManageUtilOld.getBitmapFormRes(R.drawable.report_activity_bg), null, dest, null);
	    int left = computeCenterPlacedLeft(titleBmp, result);
	    dest.set(left, 10, titleBmp.getWidth() + left, titleBmp.getHeight() + 10);
	    canvas.drawBitmap(titleBmp, null, dest, null);
	    left = computeCenterPlacedLeft(contentBmp, result);
	    // Each section starts at the previous section's bottom, so the three are stacked with no
	    // gap.
	    dest.set(left, dest.bottom, contentBmp.getWidth() + left, dest.bottom + contentBmp.getHeight());
	    canvas.drawBitmap(contentBmp, null, dest, null);
	    left = computeCenterPlacedLeft(footerBmp, result);
	    dest.set(left, dest.bottom, footerBmp.getWidth() + left, dest.bottom + footerBmp.getHeight());
	    canvas.drawBitmap(footerBmp, null, dest, null);
		return result;
	}
	
	/**
	 * Integer division; a source wider than the destination gives a negative left.
	 */
	private static int computeCenterPlacedLeft(Bitmap src, Bitmap dst){
		return (dst.getWidth() - src.getWidth()) / 2;
	}
	
	/**
	 * The answer comes only from the bar scroll view; the event argument is not used.
	 */
	public boolean canScrollHorizontally(MotionEvent ev, int direction){
		return hsv.canScrollHorizontally(direction);
	}
	
	/**
	 * Forwards the event to the root view, which is null until onCreateView has run.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev){
		return v.dispatchTouchEvent(ev);
	}
	
	/**
	 * Repeated calls made before the view exists share one polling thread while it is alive.
	 */
	public void onSelected(){
		if(v != null && getActivity() != null){
			showBars();
		}else if(showBarsThread == null || !showBarsThread.isAlive()){
			showBarsThread = new ShowBarsThread();
			showBarsThread.start();
		}
	}
	
	/**
	 * Does nothing before the view is created, because the container is still null then.
	 */
	public void onPrepare(){
		if(llBarContainer != null)
			llBarContainer.removeAllViews();
	}
	
	/**
	 * The largest of all incoming and outgoing values, starting from 0, so an empty list gives 0.
	 */
	private static final double getMaxNumber(List<MonthlyReportHolder> months){
		double number = 0;
		for(MonthlyReportHolder month : months){
			if(month.getIncoming() > number)
				number = month.getIncoming();
			if(month.getOutgoing() > number)
				number = month.getOutgoing();
		}
		return number;
	}
	
	// Waits until the view and activity exist, then draws the bars
	private class ShowBarsThread extends Thread{
		/**
		 * Checks every 200 ms; an interrupt is only printed and the loop continues. showBars is
		 * then posted through v because it touches views.
		 */
		public void run(){
			while(v == null || getActivity() == null){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			v.post(new Runnable(){
				public void run(){
					showBars();
				}
			});
		}
	}
}
