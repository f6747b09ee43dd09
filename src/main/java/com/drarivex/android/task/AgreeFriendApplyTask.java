/*
 * Answers a friend request and mirrors progress on the button that triggered it. The constructor
 * installs an inner TaskAdapter as the task listener. Before the run, the adapter disables the
 * button and shows a waiting label. On OK it keeps the button disabled with an applied label; on
 * failure or cancel it restores the clickable apply label. _doInBackground reads the disagree flag
 * from the first params entry and posts it with the friend id.
 */
package com.drarivex.android.task;

import android.widget.Button;

import com.drarivex.android.R;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.AgreeFriendApi;

public class AgreeFriendApplyTask extends GenericTask {
    private int mFriendId;
    private Button mBtn;
    
    /**
     * Each callback casts its task argument back to AgreeFriendApplyTask to reach the button, so
     * this adapter only works on this class. As a field initializer it is set before the
     * constructor body uses it.
     */
    private TaskAdapter mAdapter = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            AgreeFriendApplyTask applyTask = (AgreeFriendApplyTask) task;
            Button btn = applyTask.getBtn();
            
            btn.setText(R.string.agree_friend_apply_waiting);
            btn.setClickable(false);
            super.onPreExecute(task);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult rs) {
            AgreeFriendApplyTask applyTask = (AgreeFriendApplyTask) task;
            Button btn = applyTask.getBtn();

            if (rs == TaskResult.OK) {
                btn.setText(R.string.agree_friend_applied);
                btn.setClickable(false);
            } else {
                btn.setText(R.string.agree_friend_apply);
                btn.setClickable(true);
            }
            super.onPostExecute(task, rs);
        }

        @Override
        public void onCancelled(GenericTask task) {
            AgreeFriendApplyTask applyTask = (AgreeFriendApplyTask) task;
            Button btn = applyTask.getBtn();

            btn.setText(R.string.agree_friend_apply);
            btn.setClickable(true);
            super.onCancelled(task);
        }

        @Override
        public String getName() {
            return "AgreeFriendApply";
        }
    };

    public AgreeFriendApplyTask(int friendId, Button btn) {
        mFriendId = friendId;
        mBtn = btn;
        // Without this registration the button would never change state.
        setmTaskListener(mAdapter);
    }

    @Override
    public TaskResult _doInBackground(TaskParams... params) {
        try {
            // params[0] must exist. Because the read is inside the try, a missing entry ends in
            // FAILED rather than a crash.
            int disAgree = params[0].getInt("disagree");
            AgreeFriendApi api = new AgreeFriendApi(mFriendId, disAgree);
            api.halderHttpPost();
            return TaskResult.OK;
        } catch (Exception e) {
            LogUtil.recordException(this.toString(), e);
            return TaskResult.FAILED;
        }
    }

    
    public int getFriendId() {
        return mFriendId;
    }

    
    public Button getBtn() {
        return mBtn;
    }

}
