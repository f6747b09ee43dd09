/*
 * Downloads the server's finance records for a timestamp and merges them into the local database.
 * The constructor builds the GET URL and opens the finance and shop providers. setResult is the
 * response hook. A body that is a plain integer becomes the result. Any other non-empty body is
 * parsed as a JSON array and passed to syncFinance. That method marks records already stored,
 * gathers new ones for one batch insert, and adds shops not known locally. It also reports
 * progress to the handler as message 1 with a Synchronous payload.
 */
package com.drarivex.api;

import android.content.Context;
import android.os.Handler;

import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.db.FinanceProvider;
import com.drarivex.android.db.ShopProvider;
import com.pi.common.PiApplication;
import com.drarivex.android.http.HttpGetResponse;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <br>
 * 类描述:核对销售记录
 * 
 */
public class CheckFinanceApi extends HttpGetResponse<Integer>
{
    private FinanceProvider financeProvider;
    private ShopProvider shopProvider;
    private Handler mHandler;
    private Synchronous synchronous;
    
    public CheckFinanceApi(long timestamp, Handler mHandler, Context context)
    {
        // The URL is API_FINANCE, the literal 1, the timestamp and CHECK_FINANCE_TOTAL, joined by
        // slashes; timestamp 1500 gives API_FINANCE + "1/1500/" + CHECK_FINANCE_TOTAL.
        String apiUrl = PiUrl.API_FINANCE + 1 + "/" + Long.toString(timestamp) + "/"
                + PiUrl.CHECK_FINANCE_TOTAL;
        setUrl(apiUrl);
        financeProvider = new FinanceProvider(PiApplication.piApplication.getDbHelper());
        shopProvider = new ShopProvider(PiApplication.piApplication.getDbHelper());
        this.mHandler = mHandler;
        this.setContext(context);
    }

    private void syncFinance(JSONArray financeJsonArray)
    {
        // needNotice ends up true exactly when the array has entries, so an empty array sends no
        // progress messages at all.
        boolean needNotice = true;
        List<Finance> serverFinanceList = new ArrayList<Finance>();
        List<Finance> insertFinanceList = new ArrayList<Finance>();
        try
        {
            if (financeJsonArray.length() > 0)
            {
                needNotice = true;
            }
            else
            {
                needNotice = false;
            }
            
            // progress messages: state 0 = start, 1 = in progress, 2 = done
            if (financeJsonArray.length() > 0)
            {
                // The second argument carries the total count, so the receiver can size its
                // progress display before any record is handled.
                synchronous = new Synchronous(0,
                        financeJsonArray.length(), 0, 0);
                if (needNotice)
                {
                    mHandler.obtainMessage(1, synchronous)
                            .sendToTarget();
                }
            }
            for (int i = 0; i < financeJsonArray.length(); i++)
            {
                // This message is sent before record i is processed, so for three records the
                // in-progress messages carry indexes 0, 1 and 2, followed by the done message.
                synchronous = new Synchronous(1,
                        financeJsonArray.length(), i, 0);
                if (needNotice)
                {
                    mHandler.obtainMessage(1, synchronous)
                            .sendToTarget();
                }
                JSONObject jsonObject = financeJsonArray.getJSONObject(i);
                Finance serverNewFinance = Finance.format(jsonObject);
                serverFinanceList.add(serverNewFinance);
                // Records are matched on their time in milliseconds, so a record whose time is
                // already stored is never put into the insert batch.
                if (financeProvider.existFinance(serverNewFinance.getTime().getTime()))
                {//时间戳已存在的，改数据为未更新
                    financeProvider.noUpdataeBitForFinance(serverNewFinance);
                }
                else
                {
                    insertFinanceList.add(serverNewFinance);
                }
                
                // Shops are checked for new and existing records alike; a shop id of 0 means no
                // shop, and a shop is inserted only when no local row has that id.
                if (serverNewFinance.getShop() != null
                        && serverNewFinance.getShop().getShopId() != 0)
                {
                    Shop serverNewShop = serverNewFinance.getShop();
                    Shop localShop = shopProvider.queryShop(serverNewShop.getShopId());
                    if (localShop == null && serverNewShop.getShopId() != 0)
                    {
                        shopProvider.insertShop(serverNewShop);
                    }
                }
            }
            // Inserts happen once, after the loop, so an exception part-way through inserts none
            // of the new records. Flag changes and shop inserts made before the failure stay in
            // place.
            financeProvider.insertFinance(insertFinanceList);
            synchronous = new Synchronous(2, financeJsonArray
                    .length(), 0, 0);
            if (needNotice)
            {
                mHandler.obtainMessage(1, synchronous)
                        .sendToTarget();
            }
        }
        catch (Exception e)
        {
            // Errors are logged and passed on, so the caller does not take the sync as done.
            LogUtil.recordException(toString(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setResult(String data)
            throws Exception
    {
        // Resetting to 0 means a JSON body leaves the result at 0; a body of "5" gives 5, and an
        // empty body gives 0 with no sync.
        result = 0;
        if (StringUtil.isInteger(data))
        {
            result = Integer.parseInt(data);
        }
        else if (!StringUtil.isEmpty(data))
        {
            JSONArray serverFinanceJsonArray = new JSONArray(data);
            syncFinance(serverFinanceJsonArray);
        }
    }
}
