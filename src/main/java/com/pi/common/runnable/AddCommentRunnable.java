/*
 * Sends a comment for a record and falls back to a local queue. run calls postComment only when
 * the record already has a server id, and on success it marks the comment SUCCESS and sends it
 * with message 1. Otherwise, or after a failed post, it writes the comment through
 * CommentsProvider and asks the optional UploadPicListener to start a sync. postComment is public
 * and static, so it can be called without a runnable or handler.
 */
package com.pi.common.runnable;

import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.PiApplication;
import com.pi.common.api.PostFormApi;
import com.pi.common.db.CommentsProvider;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiCommonInfo;

import org.json.JSONObject;

/**
 * 发表评论。记录还没上传（id &lt;= 0）或发送失败时，评论存入本地队列，同步时再上传。
 * 消息：1 成功，3 已排队。
 */
public class AddCommentRunnable extends BaseRunnable {

	private PiCommonInfo info;
	private PiComment comment;
	/**
	 * Optional; when null, queuing a comment sends no sync request.
	 */
	private UploadPicListener uploadPicListener;

	public AddCommentRunnable(PiCommonInfo info, PiComment comment) {
		this.info = info;
		this.comment = comment;
	}

	public void setUploadPicListener(UploadPicListener listener) {
		this.uploadPicListener = listener;
	}

	@Override
	public void run() {
		if (info.getId() > 0) {
			try {
				postComment(info.getId(), comment);
				comment.setStatus(PiComment.Status.SUCCESS);
				obtainMessage(1, comment);
				return;
			} catch (Exception e) {
				// No return here, so a failed post falls through to the local queue below and the
				// comment is still stored.
				LogUtil.recordException(toString(), e);
			}
		}
		try {
			// A failure to store is only logged; the sync request and message 3 still follow.
			new CommentsProvider(PiApplication.piApplication.getDbHelper()).insertComment(info, comment);
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
		}
		// an unsynced record gets its id from the next sync, which also sends queued comments
		if (uploadPicListener != null) {
			uploadPicListener.uploadPic(PiApplication.mContext);
		}
		obtainMessage(3, comment);
	}

	/** 发送一条评论，成功后填入服务器给的评论 id */
	public static void postComment(long financeId, PiComment comment) throws Exception {
		PostFormApi api = new PostFormApi(true, GetcaiSettings.GET_CAI_URL.API_FINANCE_COMMENT + financeId + "/",
				"comment_note", comment.getCommentNote());
		// Zero or a negative value means a plain comment rather than a reply, so the field is left
		// out.
		if (comment.getReplyUserId() > 0) {
			api.add("reply_user_id", Long.toString(comment.getReplyUserId()));
		}
		api.handleHttpPost();
		// An empty body leaves the comment id unchanged, and so does a body whose comment_id is
		// missing or null.
		if (!StringUtil.isEmpty(api.getBody())) {
			JSONObject obj = new JSONObject(api.getBody());
			if (!obj.isNull("comment_id"))
				comment.setCommentId(obj.getLong("comment_id"));
		}
		// Set only after the request, so a post that throws leaves the comment's record id as it
		// was.
		comment.setPicommonInfoId(financeId);
	}
}
