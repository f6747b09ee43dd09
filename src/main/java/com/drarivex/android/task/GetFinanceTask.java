/*
 * Downloads finance records changed since a timestamp, page by page, and stores them locally with
 * their shops. _doInBackground requests pages 1, 2 and so on until pages times 100 reach the
 * expected total, and passes each JSON page to format. format publishes progress per record
 * through the shared count field. It marks records already stored, inserts the new ones in bulk at
 * the end of the page, and adds shops not yet known.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.ShopProvider;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.Shop;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFinanceApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页 面 名：GetFinanceTask.java<br>
 * 页面功能：根据interval获取数据增量<br>
 */
public class GetFinanceTask extends GenericTask {
	private long timestamp;
	private FinanceProvider financeProvider;
	private ShopProvider shopProvider;
	private int total;
	/**
	 * Running record count across all pages, used as the progress position.
	 */
	private int count = 0;
	private Synchronous synchronous;
	
	public GetFinanceTask(long timestamp, int total) {
		GetcaiApplication getcaiApplication = (GetcaiApplication) GetcaiApplication.mContext
				.getApplicationContext();
		financeProvider = new FinanceProvider(
				getcaiApplication.getDbHelper());
		shopProvider = new ShopProvider(getcaiApplication.getDbHelper());
		this.timestamp = timestamp;
		this.total = total;
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		try {
			synchronous = new Synchronous(0, total, 0, 0);

			int cursor = 0;
			boolean pageFailed = false;
			while (true) {
				// Pages hold up to 100 records. A total of 250 requests pages 1, 2 and 3 and stops
				// when cursor 3 gives 300 ≥ 250; a total of 0 requests nothing.
				if (cursor * 100 >= total) {
					synchronous = new Synchronous(2, total, 0, 0);
					doPublishProgress(synchronous);
					break;
				}
				cursor += 1;
				GetFinanceApi gApi = new GetFinanceApi(cursor, timestamp);
				JSONArray financeResult = gApi.getResult();

				// A page that fails inside format does not stop later pages, but the task then
				// reports failure.
				if (format(financeResult) == null) {
					pageFailed = true;
				}

			}
			// A null page from format does not stop the loop, but the whole run then reports
			// FAILED.
			return pageFailed ? TaskResult.FAILED : TaskResult.OK;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	}
	/*
	 * 说明：对服务器发送过来的JSON进行解析 注意 ：耗时操作
	 */
	public List<Finance> format(JSONArray result) {
		List<Finance> financeList = new ArrayList<Finance>();
		List<Finance> noUpdataeFinanceList = new ArrayList<Finance>();
		try {

			for (int i = 0; i < result.length(); i++) {
				// Progress is built before count increments, so the first record reports 0.
				synchronous = new Synchronous(1, total, count, 0);
				count += 1;
				doPublishProgress(synchronous);
				JSONObject jsonObject = result.getJSONObject(i);

				// get finance
				Finance finance = Finance.format(jsonObject);
				financeList.add(finance);
				// Existence is checked by the record's finance time in milliseconds, not by its
				// id.
				if (financeProvider.existFinance(finance.getFinanceTime()
						.getTime())) {
					financeProvider.noUpdataeBitForFinance(finance);

				} else {
					noUpdataeFinanceList.add(finance);

				}

				if (finance.getShop() != null && finance.getShop().getShopId() != 0) {
					// get shop
					Shop shop = finance.getShop();
					Shop existShop = shopProvider.queryShop(shop.getShopId());
					if (existShop == null && shop.getShopId() != 0) {
						shopProvider.insertShop(shop);
					}

				}
			}
			financeProvider.insertFinance(noUpdataeFinanceList);
			return financeList;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			return null;
		}
	}
}
