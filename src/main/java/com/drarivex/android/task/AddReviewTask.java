/*
 * Posts a shop review made of a shop id, a rating and text through AddShopReviewApi. It returns OK
 * on completion, or FAILED after logging.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddShopReviewApi;

public class AddReviewTask extends GenericTask {
    private int shopId;
    private int rate;
    private String reviewDesc;
    
    public AddReviewTask(int shopId, int rate, String reviewDesc){
        super();
        this.shopId = shopId;
        this.rate = rate;
        this.reviewDesc = reviewDesc;
    }

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        // The API object is built outside the try, so an exception from its constructor escapes
        // uncaught and unlogged.
        AddShopReviewApi api = new AddShopReviewApi(shopId, rate, reviewDesc);
        try {
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
