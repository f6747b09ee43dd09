/*
 * Posts a feedback note and type through AddFeedbackApi in the background. It returns OK when the
 * call completes, or FAILED with the exception logged.
 */
package com.drarivex.android.task;

import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AddFeedbackApi;

public class AddFeedbackTask extends GenericTask {
    private String feedbackNote;
    private int feedbackType;   
    
    public AddFeedbackTask(String feedbackNote) {
        super();
        this.feedbackNote = feedbackNote;
        // The note-only constructor sends -1 as the type, and AddFeedbackApi receives it
        // unchanged.
        this.feedbackType = -1;
    }
    
    public AddFeedbackTask(String feedbackNote, int feedbackType) {
        super();
        this.feedbackNote = feedbackNote;
        this.feedbackType = feedbackType;
    }
    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            AddFeedbackApi api = new AddFeedbackApi(feedbackNote, feedbackType);
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }
}
