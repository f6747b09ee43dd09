/*
 * Clears the image cache directory when the stored check timestamp is more than a week older than
 * the current time.
 */
package com.drarivex.android.task;

import com.drarivex.android.GetcaiApplication;
import com.pi.common.util.FileUtil;
import com.drarivex.android.util.SavePathUtil;

public class CheckFileTask extends GenericTask {
    /**
     * 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int, so the int multiplication
     * does not overflow.
     */
    private long WEEK_TO_LONG = 7*24*60*60*1000;
    
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        long timestamp = GetcaiApplication.spUtil.getCheckTimestamp();
        // A stored timestamp of 0 skips the age check entirely.
        if (timestamp == 0){
            return TaskResult.OK;
        }
        long now = System.currentTimeMillis();
        if ((now - timestamp) > WEEK_TO_LONG){
            FileUtil.removeCache(SavePathUtil.getInstance().getImagePath());
        }
        return TaskResult.OK;
    }
}
