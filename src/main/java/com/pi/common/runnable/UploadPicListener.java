/*
 * Called by AddCommentRunnable after it queues a comment, and by UploadPicRunnable when records
 * are waiting.
 */
package com.pi.common.runnable;

import android.content.Context;

/**
 * 有记录或评论等待上传时，由应用开始同步（上传图片、记录、评论）
 */
public interface UploadPicListener {
	void uploadPic(Context context);
}
