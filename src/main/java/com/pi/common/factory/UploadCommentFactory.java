/*
 * Sends every queued comment whose record already has a server id, one at a time, and removes each
 * one from the local table after it is sent.
 */
package com.pi.common.factory;

import com.drarivex.android.util.LogUtil;
import com.pi.common.PiApplication;
import com.pi.common.db.CommentsProvider;
import com.pi.common.model.PiComment;
import com.pi.common.runnable.AddCommentRunnable;

import java.util.List;

/**
 * 上传排队中的评论（其记录已有服务器 id），成功的从队列删除
 */
public class UploadCommentFactory {

	/** 返回上传成功的条数 */
	public int upload() {
		int count = 0;
		CommentsProvider commentsProvider = new CommentsProvider(PiApplication.piApplication.getDbHelper());
		List<PiComment> comments = commentsProvider.getUploadList();
		for (PiComment comment : comments) {
			try {
				AddCommentRunnable.postComment(comment.getPicommonInfoId(), comment);
				// This runs only when postComment returned without throwing, so a failed comment
				// stays in the table and is picked up again by the next upload call.
				commentsProvider.deleteComment(comment);
				count++;
			} catch (Exception e) {
				LogUtil.recordException(toString(), e);
			}
		}
		return count;
	}
}
