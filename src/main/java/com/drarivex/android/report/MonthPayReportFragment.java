/*
 * Shows outgoing spending per finance category between startDate (derived from endDate) and
 * endDate. One face holds an animated pie chart with a two-column legend; the other holds a list
 * of proportional bars, and the fragment flips between them with a two-stage 3D rotation.
 * onPrepare clears the views and sets the face and background, and onSelected starts loading. A
 * background thread waits for the view, fills database and signals initDatabaseHandler, which
 * rebuilds series, renderer, legend and list on the UI thread and then starts
 * AnimateChartRunnable. The fragment's monitor and the animateChartRunnable reference stop a stale
 * animation from writing into a new series.
 */
package com.drarivex.android.report;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.CategoryFinanceListActivity;
import com.drarivex.android.R;
import com.drarivex.android.animation.FlipAndZoomAnimation;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.pi.common.runnable.BaseRunnable;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.util.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MonthPayReportFragment extends Fragment
{
	/**
	 * Argument keys: newInstance writes these and onCreate reads them back, so both must use the
	 * same three tags.
	 */
	private final static String IndexTag = "index";
	private static final String EndDateTag = "end_date";
	private static final String SideTag = "side";

	/**
	 * Legend entries per row; setLegend pads the last row up to this count.
	 */
	private static final int legendColumnCount = 2;
	/**
	 * Milliseconds: the loader's polling interval, and twice the length of each half of a flip.
	 */
	private static final long animationDuration = 600;
	/**
	 * Depth the view is pushed to at the edge-on midpoint of a flip, then brought back from.
	 */
	private static final float zTransition = 400.0f;
	/**
	 * Milliseconds slept between animation frames; 25 frames take at least about 625 ms.
	 */
	private static final int miniTime = 25;
	private Date startDate;
	private Date endDate;
	private int index;

	/**
	 * Kept so that initView can apply a bitmap handed to setBackground before the view existed.
	 */
	private Bitmap backGround;

	/**
	 * The side is stored as a Serializable enum, so onCreate casts it back to Side.
	 */
	public static MonthPayReportFragment newInstance(Date endDate, int index, Side side)
	{
		MonthPayReportFragment fragment = new MonthPayReportFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EndDateTag, endDate);
		bundle.putInt(IndexTag, index);
		bundle.putSerializable(SideTag, side);
		fragment.setArguments(bundle);
		return fragment;
	}

	private MonthPayPieView mChartView;
	/**
	 * Only categories with a positive sum for the range, in provider order; its indices line up
	 * with the series and renderer entries.
	 */
	private List<FinanceCategory> database;
	private DefaultRenderer renderer;
	private CategorySeries category;
	private SparseArrayCompat<Integer> colors;

	/**
	 * Sum of all positive category amounts, used for slice sizes, legend percentages and the total
	 * label.
	 */
	private double total;
	private FinanceProvider financeProvider;
	/**
	 * Kept so that a new load can interrupt the previous loader thread.
	 */
	private Thread initThread;

	private LayoutInflater inflater;

	/**
	 * Volatile because the loader thread polls it until the UI thread assigns it in initView.
	 */
	private volatile FrameLayout chartLayout;
	private LinearLayout llLegendContainer;
	private LinearLayout llListChart;

	private View btnNext;
	private View btnPre;
	private View btnListNext;
	private View btnListPre;

	private TextView tvMonth;
	private TextView tvListMonth;

	private TextView tvTotal;
	private View llListChartContainer;
	private FrameLayout flChartContainer;

	private ViewPager mPager;

	public enum Side
	{
		PieSide, ListSide
	};

	private View flShareContent;
	private View llPieChart;

	/**
	 * Face currently in front; changes only when a flip's second half ends.
	 */
	private Side mSide = Side.PieSide;

	/**
	 * Largest single category sum; list bars are scaled against it so the largest one fills its
	 * row.
	 */
	private double mostAmt = 0.00d;

	/**
	 * Runs on its own thread. Codes 0, 1 and 3 mark start, success and failure, and the handler
	 * acts only on 1.
	 */
	private BaseRunnable initDatabaseRunnable = new BaseRunnable() {
		public void run()
		{
			try
			{
				// wait until the view has been created
				while (chartLayout == null)
					Thread.sleep(animationDuration);

				// initDatabase and the UI build both use database, so code 1 is sent only after
				// loading finishes.
				obtainMessage(0);
				initDatabase();
				obtainMessage(1);
			} catch (Exception e)
			{
				obtainMessage(3);
			}
		}
	};

	// grows the pie slices step by step from zero to their full size
	private class AnimateChartRunnable extends BaseRunnable
	{
		/**
		 * Number of steps; the loop runs 25 times, with rates from 0/24 to 24/24, so the last
		 * frame is full size.
		 */
		private long seperationCount = 24L;

		public AnimateChartRunnable()
		{

		}

		public void run()
		{
			obtainMessage(0);

			try
			{
				for (int i = 0; i < seperationCount + 1; i++)
				{
					// Shares the fragment monitor with initDatabase, so a reload cannot clear
					// database in the middle of a series update.
					synchronized (MonthPayReportFragment.this)
					{
						// init sets animateChartRunnable to null, so a superseded animation stops
						// at its next frame instead of writing into a rebuilt series.
						if (animateChartRunnable != this)
							break;
						setCategorySeries((double) i / (double) (seperationCount));
					}
					// Repaints outside the lock so that a slow draw does not hold up initDatabase.
					mChartView.repaint();
					Thread.sleep(miniTime);
				}

				obtainMessage(1);
			} catch (Exception e)
			{
				obtainMessage(3);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs on the thread that created the fragment, so all view work for a finished load happens
	 * here.
	 */
	private Handler initDatabaseHandler = new Handler() {
		public void dispatchMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				flChartContainer.setVisibility(View.VISIBLE);
				// Must come before initCleanCategorySeries and setLegend, which divide by total
				// and size the filler slice with it.
				total = caculateTotal(database);
				// Clears views from any earlier load so that a reselected page does not stack a
				// second chart, legend or list.
				chartLayout.removeAllViews();
				llLegendContainer.removeAllViews();
				llListChart.removeAllViews();
				initCleanCategorySeries();
				buildCategoryRenderer();
				// Inserted at index 0 so that any other children of chartLayout stay drawn above
				// the pie.
				mChartView = new MonthPayPieView(getActivity(), new MonthPayPieChart(category, renderer));
				chartLayout.addView(mChartView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				setLegend();
				setMonth();

				if (mSide == Side.PieSide)
					llPieChart.bringToFront();
				else
					llListChartContainer.bringToFront();

				// init resets this field to null, so each load starts exactly one animation, and a
				// repeated code 1 for the same load does not start a second.
				if (animateChartRunnable == null)
				{
					animateChartRunnable = new AnimateChartRunnable();
					ThreadPoolUtil.getInstance().runTask(animateChartRunnable);
				}
				break;

			}
		};
	};

	private AnimateChartRunnable animateChartRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initColors();
		Bundle bundle = getArguments();
		endDate = (Date) bundle.getSerializable(EndDateTag);
		index = bundle.getInt(IndexTag);
		mSide = (Side) bundle.getSerializable(SideTag);
		startDate = DateTimeUtil.getThisMonthStartDate(endDate);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container is cast to ViewPager, so this fragment must be placed directly in a pager;
		// its adapter decides the navigation buttons.
		mPager = (ViewPager) container;
		financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());

		View v = inflater.inflate(R.layout.fragment_month_pay_report, container, false);
		initView(v);
		return v;
	}

	private void initView(View v)
	{
		inflater = LayoutInflater.from(v.getContext());

		chartLayout = (FrameLayout) v.findViewById(R.id.chart);
		llLegendContainer = (LinearLayout) v.findViewById(R.id.ll_legend_container);
		flShareContent = v.findViewById(R.id.fl_share_content);
		llPieChart = v.findViewById(R.id.ll_pie_chart);

		btnPre = v.findViewById(R.id.iv_pre_month);
		btnNext = v.findViewById(R.id.iv_next_month);

		tvMonth = (TextView) v.findViewById(R.id.tv_month);
		tvTotal = (TextView) v.findViewById(R.id.tv_total);
		tvListMonth = (TextView) v.findViewById(R.id.tv_list_month);

		btnListPre = v.findViewById(R.id.iv_list_pre_month);
		btnListNext = v.findViewById(R.id.iv_list_next_month);

		llListChartContainer = v.findViewById(R.id.ll_list_chart_container);
		llListChart = (LinearLayout) v.findViewById(R.id.ll_list_chart);

		flChartContainer = (FrameLayout) v.findViewById(R.id.fl_chart_container);

		tvMonth.setText(DateTimeUtil.getMonthString(startDate));
		tvListMonth.setText(DateTimeUtil.getMonthString(startDate));

		// Uses the height left by an earlier fragment until GlobalLayout sets the screen-width
		// square.
		chartLayout.getLayoutParams().height = MonthPayPieView.maskHeight;
		chartLayout.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayout());

		// Stays hidden until the handler has built the chart for this load.
		flChartContainer.setVisibility(View.INVISIBLE);
		configureNavigation();

		setBackground(backGround);

		if (mSide == Side.PieSide)
			llPieChart.bringToFront();
		else
			llListChartContainer.bringToFront();
	}

	private void configureNavigation()
	{
		// With no adapter, size stays 0 and both buttons end up hidden, for example at index 0: 0
		// > 0 fails and 0 < -1 fails.
		int size = 0;
		if (mPager.getAdapter() != null)
			size = mPager.getAdapter().getCount();

		if (index > 0 && size > 0)
		{
			btnPre.setVisibility(View.VISIBLE);
			btnListPre.setVisibility(View.VISIBLE);
			View.OnClickListener toPre = new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					mPager.setCurrentItem(index - 1, true);
				}
			};
			btnPre.setOnClickListener(toPre);
			btnListPre.setOnClickListener(toPre);
		} else
		{
			btnPre.setVisibility(View.INVISIBLE);
			btnPre.setOnClickListener(null);
			btnListPre.setVisibility(View.INVISIBLE);
			btnListPre.setOnClickListener(null);
		}

		// For example, with 12 pages index 11 hides "next" and index 0 hides "previous".
		if (index < size - 1)
		{
			btnNext.setVisibility(View.VISIBLE);
			btnListNext.setVisibility(View.VISIBLE);
			View.OnClickListener toNext = new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					mPager.setCurrentItem(index + 1, true);
				}
			};
			btnNext.setOnClickListener(toNext);
			btnListNext.setOnClickListener(toNext);
		} else
		{
			btnNext.setVisibility(View.INVISIBLE);
			btnNext.setOnClickListener(null);
			btnListNext.setVisibility(View.INVISIBLE);
			btnListNext.setOnClickListener(null);
		}
	}

	/**
	 * Each selection reloads from the database and replays the grow animation.
	 */
	public void onSelected()
	{
		init();
	}

	/**
	 * Clears the old chart and hides the container so that stale content is not shown before
	 * onSelected loads again; it is safe to call before the view exists.
	 */
	public void onPrepare(Side side, Bitmap backGround)
	{
		mSide = side;
		if (chartLayout != null)
		{
			chartLayout.removeAllViews();
			llLegendContainer.removeAllViews();
			llListChart.removeAllViews();
			flChartContainer.setVisibility(View.INVISIBLE);
		}

		setBackground(backGround);
	}

	/**
	 * Synchronized on the fragment, so it never overlaps a frame of AnimateChartRunnable. It
	 * reuses one list and resets mostAmt, so a reload replaces the data instead of appending to
	 * it.
	 */
	private synchronized void initDatabase()
	{
		if (database == null)
			database = new ArrayList<FinanceCategory>();

		database.clear();

		mostAmt = 0.00d;
		List<FinanceCategory> data = financeProvider.sumOutgoingByFinanceCategory(startDate, endDate);

		for (FinanceCategory financeCategory : data)
		{
			// Zero and negative sums are dropped, so they get no slice, legend entry or bar.
			if (financeCategory.getSumAmt() > 0.00d)
			{
				database.add(financeCategory);
				if (financeCategory.getSumAmt() > mostAmt)
					mostAmt = financeCategory.getSumAmt();
			}
		}
	}

	private void init()
	{
		// Set before starting the new thread so that the old animation loop breaks and the handler
		// starts a fresh one.
		animateChartRunnable = null;

		initDatabaseRunnable.setHandler(initDatabaseHandler);
		// Interrupting ends a loader still sleeping in its poll loop, through its catch block.
		if (initThread != null)
			initThread.interrupt();
		initThread = new Thread(initDatabaseRunnable);
		initThread.start();
	}

	/**
	 * rate runs from 0 to 1. Each slice gets amount × rate and the transparent last slice gets the
	 * rest, so the slices always add up to total. For example, total 200 at rate 0.5 gives
	 * coloured slices adding up to 100 and a transparent slice of 100.
	 */
	private void setCategorySeries(double rate)
	{
		int size = database.size();

		for (int i = 0; i < size; i++)
			category.set(i, database.get(i).getFinanceCategoryName(), database.get(i).getSumAmt() * rate);

		// the last, transparent slice fills the rest of the circle
		category.set(size, "", total * (1 - rate));
	}

	/**
	 * Starts every slice at zero, plus one transparent slice of total, so the first frame draws an
	 * empty full-size circle. Index i lines up with database and the renderer.
	 */
	private void initCleanCategorySeries()
	{
		category = new CategorySeries("Project budget");
		category.clear();

		for (FinanceCategory financeCategory : database)
			category.add(financeCategory.getFinanceCategoryName(), 0.0d);

		category.add("", total);
	}

	/**
	 * Builds the pie legend and the list face together, one pass per category. Colours come from
	 * the renderer by the same index, so buildCategoryRenderer must run first.
	 */
	private void setLegend()
	{
		LinearLayout ll = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

		int size = database.size();
		for (int i = 0; i < size; i++)
		{
			// Starts a new row at indices 0, 2, 4 and so on.
			if (i % legendColumnCount == 0)
			{
				ll = new LinearLayout(getActivity());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				llLegendContainer.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			FinanceCategory category = database.get(i);

			View legend = inflater.inflate(R.layout.pie_chart_legend, null);
			ImageView ivColor = (ImageView) legend.findViewById(R.id.iv_legend_color);
			TextView tvName = (TextView) legend.findViewById(R.id.tv_legend_name);
			TextView tvSum = (TextView) legend.findViewById(R.id.tv_legend_sum);

			ivColor.setBackgroundDrawable(new ShapeDrawable(new RoundShape(renderer.getSeriesRendererAt(i).getColor())));
			ivColor.setDrawingCacheEnabled(true);
			tvName.setText(category.getFinanceCategoryName());
			// Share of the month, for example 50 of a 200 total prints as 25 with a percent sign.
			tvSum.setText(StringUtil.formatDoubleToMoneyString(category.getSumAmt() / total * 100) + "%");

			ll.addView(legend, lp);

			// With an odd count, for example 3, the last row gets (2+1)%2 = 1 empty filler so the
			// lone entry keeps half the width.
			if (i + 1 == size && (i + 1) % legendColumnCount != 0)
			{
				int extras = (i + 1) % legendColumnCount;
				for (int j = 0; j < extras; j++)
					ll.addView(new LinearLayout(getActivity()), lp);
			}

			View listItem = inflater.inflate(R.layout.list_item_chart_month_pay, null);

			TextView tvListName = (TextView) listItem.findViewById(R.id.tv_category_name);
			TextView tvListSum = (TextView) listItem.findViewById(R.id.tv_category_sum);
			ImageView ivListIcon = (ImageView) listItem.findViewById(R.id.iv_category_icon);
			LinearLayout llListBar = (LinearLayout) listItem.findViewById(R.id.ll_bar);

			tvListName.setText(category.getFinanceCategoryName());
			tvListSum.setText(StringUtil.fomateSumMoney(category.getSumAmt()));
			// The bar width needs the row's measured width, so the bar is added at the first
			// layout pass, scaled by sum / mostAmt.
			llListBar.getViewTreeObserver().addOnGlobalLayoutListener(
					new ChangeListBarSize(llListBar, category.getSumAmt() / mostAmt, renderer.getSeriesRendererAt(i).getColor()));
			Drawable categoryIcon = ImageManageUtilOld.getFinanceCategoryID(category.getFinanceTypeId());

			// Falls back to the icon for id -1 when the type id has none.
			if (categoryIcon == null)
				categoryIcon = ImageManageUtilOld.getFinanceCategoryID(-1);

			ivListIcon.setImageDrawable(categoryIcon);
			listItem.setOnClickListener(new ToCategoryFinanceListClick(category.getFinanceTypeId()));
			// Must follow setOnClickListener, which makes the view clickable; rows open the detail
			// screen only on the list face.
			listItem.setClickable(mSide == Side.ListSide);
			llListChart.addView(listItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	private void setMonth()
	{
		tvTotal.setText(StringUtil.fomateSumMoney(total));
	}

	/**
	 * Gives one colour per category in database order from the colors map, then a transparent
	 * renderer for the filler slice. The renderer count must stay equal to the series size.
	 */
	private void buildCategoryRenderer()
	{
		renderer = new DefaultRenderer();
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false);
		renderer.setShowLabels(false);
		renderer.setFitLegend(false);
		renderer.setShowLegend(false);
		renderer.setShowAxes(false);
		renderer.setShowGrid(false);
		renderer.setShowCustomTextGrid(false);
		// Starts the first slice at 90 degrees.
		renderer.setStartAngle(90);
		renderer.setInScroll(true);

		SimpleSeriesRenderer r;

		for (FinanceCategory financeCategory : database)
		{
			r = new SimpleSeriesRenderer();
			r.setColor(colors.get(financeCategory.getFinanceTypeId()));
			renderer.addSeriesRenderer(r);
		}

		r = new SimpleSeriesRenderer();
		r.setColor(Color.TRANSPARENT);
		renderer.addSeriesRenderer(r);
	}

	/**
	 * Fills an oval inset by 2 pixels on each side of the canvas with the given colour; used as a
	 * legend swatch.
	 */
	private class RoundShape extends Shape
	{
		private int color;

		public RoundShape(int color)
		{
			this.color = color;
		}

		public void draw(Canvas canvas, Paint paint)
		{
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);

			canvas.drawOval(new RectF(2, 2, canvas.getWidth() - 2, canvas.getHeight() - 2), paint);
		}
	}

	/**
	 * Runs only the first half, from flat to edge-on, and its listener turns the view back from
	 * the other side. Nothing happens if the requested side is already in front.
	 */
	public void turnToSide(Side side)
	{
		if (mSide != side)
		{
			if (mSide == Side.PieSide)
				applyRotation(flShareContent, 0, -90, 0, zTransition, toListPreRotate);
			else if (mSide == Side.ListSide)
				applyRotation(flShareContent, 0, 90, 0, zTransition, toPiePreRotate);
		}
	}

	/**
	 * Rotates about the view's centre for half of animationDuration (300 ms). fillAfter keeps the
	 * end pose until the next half starts.
	 */
	private void applyRotation(View view, float startDegree, float endDegree, float fromZ, float toZ,
			Animation.AnimationListener listenner)
	{
		float centerX = view.getWidth() / 2.0f;
		float centerY = view.getHeight() / 2.0f;

		FlipAndZoomAnimation rotation = new FlipAndZoomAnimation(startDegree, endDegree, fromZ, toZ, centerX, centerY);
		rotation.setDuration(animationDuration / 2);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());

		if (listenner != null)
			rotation.setAnimationListener(listenner);

		view.startAnimation(rotation);
	}

	/**
	 * Adds up the kept sums; an empty list gives 0.
	 */
	private double caculateTotal(List<FinanceCategory> database)
	{
		double total = 0.00d;
		for (FinanceCategory financeCategory : database)
			total += financeCategory.getSumAmt();

		return total;
	}

	/**
	 * At the edge-on midpoint it brings the list face to the front, then turns from 90 back to 0
	 * degrees while coming forward from zTransition.
	 */
	private Animation.AnimationListener toListPreRotate = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation)
		{
			btnNext.setClickable(false);
			btnPre.setClickable(false);
			btnListNext.setClickable(false);
			btnListPre.setClickable(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			btnNext.setClickable(true);
			btnPre.setClickable(true);
			btnListNext.setClickable(true);
			btnListPre.setClickable(true);
			llListChartContainer.bringToFront();
			// PostRotate records the new side only after this second half ends.
			applyRotation(flShareContent, 90, 0, zTransition, 0, new PostRotate(Side.ListSide));
		}
	};

	/**
	 * The same as toListPreRotate, mirrored: it shows the pie face and turns back from -90
	 * degrees.
	 */
	private Animation.AnimationListener toPiePreRotate = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation)
		{
			btnNext.setClickable(false);
			btnPre.setClickable(false);
			btnListNext.setClickable(false);
			btnListPre.setClickable(false);

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			btnNext.setClickable(true);
			btnPre.setClickable(true);
			btnListNext.setClickable(true);
			btnListPre.setClickable(true);
			llPieChart.bringToFront();
			applyRotation(flShareContent, -90, 0, zTransition, 0, new PostRotate(Side.PieSide));
		}
	};

	/**
	 * Second-half listener: keeps the navigation buttons disabled while the view turns, then
	 * commits side as the current face and updates list row clickability.
	 */
	private class PostRotate implements Animation.AnimationListener
	{
		private Side side;

		public PostRotate(Side side)
		{
			this.side = side;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			btnNext.setClickable(false);
			btnPre.setClickable(false);
			btnListNext.setClickable(false);
			btnListPre.setClickable(false);

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			btnNext.setClickable(true);
			btnPre.setClickable(true);
			btnListNext.setClickable(true);
			btnListPre.setClickable(true);
			mSide = side;
			listItemClickConfig();
		}
	};

	/**
	 * Reapplies the face rule to existing rows after a flip: rows are clickable only on the list
	 * side.
	 */
	private void listItemClickConfig()
	{
		int size = llListChart.getChildCount();

		for (int i = 0; i < size; i++)
			llListChart.getChildAt(i).setClickable(mSide == Side.ListSide);
	}

	/**
	 * Opens the category's record list, passing the type id and this fragment's date range as
	 * extras.
	 */
	private class ToCategoryFinanceListClick implements View.OnClickListener
	{

		private int categoryId;

		public ToCategoryFinanceListClick(int categoryId)
		{
			this.categoryId = categoryId;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), CategoryFinanceListActivity.class);
			intent.putExtra("finance_category_tag", categoryId);
			intent.putExtra("start_date", startDate);
			intent.putExtra("end_date", endDate);
			startActivity(intent);
		}
	}

	/**
	 * Runs once, on the first layout: it makes the chart a square as wide as the screen and stores
	 * that size in MonthPayPieView's static mask fields.
	 */
	private class GlobalLayout implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private boolean first = true;

		@Override
		public void onGlobalLayout()
		{
			if (first)
			{
				first = false;
				int size = ImageManageUtil.getScreenWidth();

				chartLayout.getLayoutParams().height = size;
				chartLayout.getLayoutParams().width = size;
				MonthPayPieView.maskHeight = size;
				MonthPayPieView.maskWidth = size;
			}
		}
	}

	/**
	 * One-shot listener per list row: it adds a 16-pixel-high coloured bar whose width is the row
	 * width times rate. For example, a sum of 100 with mostAmt 400 in an 800-pixel row gives a
	 * 200-pixel bar.
	 */
	private class ChangeListBarSize implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private boolean first = true;

		private LinearLayout v;
		private double rate;
		private int color;

		public ChangeListBarSize(LinearLayout v, double rate, int color)
		{
			this.rate = rate;
			this.v = v;
			this.color = color;
		}

		@Override
		public void onGlobalLayout()
		{
			if (first)
			{
				ImageView iv = new ImageView(getActivity());
				iv.setBackgroundColor(color);
				int width = (int) (v.getWidth() * rate);
				v.addView(iv, new ViewGroup.LayoutParams(width, 16));
				first = false;
			}
		}
	}

	/**
	 * Builds the share text from string resources around the month label shown on the pie face.
	 */
	public String getShareString()
	{
		return getString(R.string.my) + tvMonth.getText().toString() + getString(R.string.pay_chart) + "。" + getString(R.string.share_weibo_form);
	}

	/**
	 * Captures whichever face is in front as a bitmap.
	 */
	public Bitmap getShareBitmap()
	{
		return mSide == Side.PieSide ? ImageManageUtil.getBitmapFromView(llPieChart) : ImageManageUtil
				.getBitmapFromView(llListChartContainer);
	}

	/**
	 * A null bitmap leaves everything unchanged. Otherwise the bitmap is stored for initView and,
	 * if the views already exist, one drawable is shared as the background of both faces.
	 */
	public void setBackground(Bitmap bmp)
	{
		if (bmp != null)
		{
			backGround = bmp;

			if (llListChartContainer != null)
			{
				try
				{
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
					// Detaches the old background's callback before replacing it; any exception
					// here is printed and skipped.
					llListChartContainer.getBackground().setCallback(null);
					llListChartContainer.setBackgroundDrawable(drawable);

					llPieChart.getBackground().setCallback(null);
					llPieChart.setBackgroundDrawable(drawable);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	// pie slice colors keyed by finance category type id
	private void initColors()
	{
		// Keys are category type ids; buildCategoryRenderer looks up each kept category's id here.
		colors = new SparseArrayCompat<Integer>();
		colors.put(1, Color.rgb(254, 35, 93));
		colors.put(2, Color.rgb(36, 182, 212));
		colors.put(3, Color.rgb(38, 230, 91));
		colors.put(99, Color.rgb(253, 160, 38));
		colors.put(8, Color.rgb(200, 47, 217));
		colors.put(11, Color.rgb(253, 38, 38));
		colors.put(6, Color.rgb(100, 114, 253));
		colors.put(4, Color.rgb(194, 253, 70));
		colors.put(9, Color.rgb(239, 204, 41));
		colors.put(7, Color.rgb(117, 140, 129));
		colors.put(10, Color.rgb(144, 183, 177));
		colors.put(5, Color.rgb(237, 193, 155));
	}
}
