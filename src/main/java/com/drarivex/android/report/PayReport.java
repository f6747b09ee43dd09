/*
 * Builds a pie chart of per-category finance sums for the period from a start date, derived from
 * today by DateTimeUtil.monthStartDate, up to now. The constructor opens a FinanceProvider on the
 * application's database helper. execute queries the sums, adds one labelled slice per category,
 * and gives each slice a color from a fixed palette by index. It then returns an achartengine
 * pie-chart Intent that the caller must start.
 */
package com.drarivex.android.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PayReport extends AbstractChart{
    private FinanceProvider financeProvider;
    /**
     * Slice i takes colors[i % 11], so the twelfth slice wraps back to BLUE; index 10 maps to the
     * int 0.
     */
    private int[] colors = new int[]{Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.MAGENTA, Color.RED, 0};
    
    public PayReport(Context context) {
        super(context);
        // The application context must be a GetcaiApplication, or this cast throws
        // ClassCastException.
        GetcaiApplication getcaiApplication = (GetcaiApplication) context.getApplicationContext();
        financeProvider = new FinanceProvider(getcaiApplication.getDbHelper());
    }

    @Override
    public String getName() {
        return "PayReport";
    }

    @Override
    public String getDesc() {
        return "monthly consumption";
    }

    @Override
    public Intent execute() {
        CategorySeries categorySeries = new CategorySeries("Project budget");
        
        Date curDate = new Date(System.currentTimeMillis());
        Date start = DateTimeUtil.monthStartDate(curDate, 0);
        // An empty list yields a series with no slices and a zero-length color array.
        List<FinanceCategory> financeCategoryList = financeProvider.sumOutgoingByFinanceCategory(start, curDate);
        
        List<Integer> colorList = new ArrayList<Integer>();
        
        for (int i = 0; i < financeCategoryList.size(); i++) {

            FinanceCategory category = financeCategoryList.get(i);
            // The label joins name, raw amount and the yuan sign with no separator; for example, a
            // name of Food and a sum of 12.5 give "Food12.5元".
            categorySeries.add(category.getFinanceCategoryName() + Double.toString(category.getSumAmt()) + "元", category.getSumAmt());
            colorList.add(colors[i % colors.length]);
        }

        // Exactly one color is added per slice, in series order, so this array lines up index for
        // index with the series entries.
        int colorArray[] = new int[financeCategoryList.size()];
        for (int j = 0; j < colorList.size(); j++) {
            colorArray[j] = colorList.get(j);
        }

        DefaultRenderer renderer = buildCategoryRenderer(colorArray);
        renderer.setShowAxes(true);
        renderer.setShowLabels(true);
        renderer.setShowLegend(true);
        renderer.setPanEnabled(false);
        renderer.setChartTitleTextSize(20);

        return ChartFactory.getPieChartIntent(context, categorySeries, renderer,
                "pay");
    }
}
