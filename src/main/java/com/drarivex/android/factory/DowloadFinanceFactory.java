/*
 * Downloads finance records page by page into the local database and reports progress through a
 * Handler. dowloadFinance requests each page with GetFinanceApi and passes its JSON array to
 * format. format parses the records, batch-inserts the new ones, passes already-stored ones to
 * noUpdataeBitForFinance and stores any shop not yet cached. The count field keeps rising across
 * pages, so each progress message measures the records seen against total.
 */
package com.drarivex.android.factory;

import android.content.Context;
import android.os.Handler;

import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.ShopProvider;
import com.pi.common.PiApplication;
import com.drarivex.api.GetFinanceApi;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DowloadFinanceFactory
{
    private FinanceProvider financeProvider;
    private ShopProvider shopProvider;
    /**
     * timestamp is sent with every page request; total is the expected number of records and
     * decides how many pages are fetched.
     */
    private long timestamp;
    private int total;
    private int count;
    private Handler mHandler;
    private Synchronous synchronous;
    private Context mContext;

    public DowloadFinanceFactory(long timestamp, int total, Handler handler, Context mContext)
    {
        this.count = 0;
        this.financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
        this.shopProvider = new ShopProvider(PiApplication.piApplication.getDbHelper());
        this.timestamp = timestamp;
        this.total = total;
        this.mHandler = handler;
        this.mContext = mContext;
    }

    /**
     * A failed page does not stop the loop: the end message goes out first and the exception is
     * thrown last. An exception from the HTTP call itself leaves at once, without the end message.
     */
    public void dowloadFinance() throws Exception
    {
        if (mHandler != null)
        {
            // 开始进入同步按钮
            synchronous = new Synchronous(0, total, 0, 0);
            mHandler.obtainMessage(1, synchronous).sendToTarget();
        }

        int pageno = 0;
        JSONArray result = null;
        GetFinanceApi financeApi = null;
        boolean pageFailed = false;
        // Pages hold 100 records and are numbered from 1, so total 250 fetches pages 1, 2 and 3,
        // and total 0 fetches none.
        while ((pageno * 100) < total)
        {
            pageno++;
            financeApi = new GetFinanceApi(pageno, timestamp, mContext);
            financeApi.handleHttpGet();
            result = financeApi.getResult();
            // A page that fails is logged inside format and the loop goes on to the next page,
            // but the sync then fails.
            if (format(result) == null)
                pageFailed = true;
        }

        if (mHandler != null)
        {
            // 结束同步按钮
            synchronous = new Synchronous(2, total, 0, 0);
            mHandler.obtainMessage(1, synchronous).sendToTarget();
        }
        if (pageFailed)
            throw new Exception("records of a page were not stored");
    }

    public List<Finance> format(JSONArray result)
    {
        List<Finance> financeList = new ArrayList<Finance>();
        List<Finance> insertFinanceList = new ArrayList<Finance>();
        try
        {
            Finance finance = null;
            JSONObject obj = null;
            // A null result throws on length and is caught below, so format returns null and the
            // caller marks the page as failed.
            for (int i = 0; i < result.length(); i++)
            {
                if (mHandler != null)
                {
                    // Each message uses what 1 with a Synchronous whose first value is 0 at start,
                    // 1 per record and 2 at the end; the count sent here is taken before this
                    // record is counted.
                    synchronous = new Synchronous(1, total, count, 0);
                    mHandler.obtainMessage(1, synchronous).sendToTarget();
                }
                count++;
                obj = result.getJSONObject(i);
                finance = Finance.format(obj);
                financeList.add(finance);
                // 判断是否有同步过，如已同步过则不处理，就不修改当前bit位
                if (financeProvider.existFinance(finance.getTime().getTime()))
                {
                    financeProvider.noUpdataeBitForFinance(finance);
                }
                else
                {
                    insertFinanceList.add(finance);
                }

                // 把店铺入库
                if (finance.getShop() != null && finance.getShop().getShopId() != 0)
                {
                    Shop shop = finance.getShop();
                    Shop shopCache = shopProvider.queryShop(shop.getShopId());
                    // A shop is inserted only when queryShop finds no stored shop with that id.
                    if (shopCache == null && shop.getShopId() != 0)
                    {
                        // 入库
                        shopProvider.insertShop(shop);
                    }
                }
            }

            // 数据入库
            financeProvider.insertFinance(insertFinanceList);
        }
        catch (Exception e)
        {
            // A failure partway through a page skips the batch insert, but shop inserts and
            // noUpdataeBitForFinance calls already made for earlier records of the page remain.
            LogUtil.recordException(toString(), e);
            return null;
        }
        // The list also holds records that were already stored, not only the inserted ones.
        return financeList;
    }

}
