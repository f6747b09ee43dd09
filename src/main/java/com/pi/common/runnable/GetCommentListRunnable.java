/*
 * Loads one page of comments for a record. run builds a url from the record id, lastCommentId and
 * the optional scrollToCommentId, and CommentListApi parses the body into PiComment objects plus
 * the total comment_cnt. When the total is known and the record is a locally stored Finance, the
 * static listener writes the count back before the list goes to the handler as message 1.
 */
package com.pi.common.runnable;

import com.drarivex.android.http.HttpGetResponse;
import com.drarivex.android.model.Finance;
import com.drarivex.android.runnable.GetCaiCommentListListener;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.StringUtil;
import com.pi.common.model.PiComment;
import com.pi.common.model.PiCommonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 取评论，按评论 id 翻页（只取比 lastCommentId 新的，每页 20 条）；scrollToCommentId 大于 0 时
 * 这一页一直取到那条评论。消息：0 开始，1 obj 为 List&lt;PiComment&gt;，3 失败。
 */
public class GetCommentListRunnable extends BaseRunnable {

	/** 取到评论总数后更新本地记录 */
	public interface GetCommentListListener {
		void updateFinance(Finance finance, int commentCnt);
	}

	/**
	 * Shared by every instance and set to the GetCaiCommentListListener implementation.
	 */
	private static GetCommentListListener listener = new GetCaiCommentListListener();

	private PiCommonInfo info;
	private long lastCommentId;
	private long scrollToCommentId;

	public GetCommentListRunnable(PiCommonInfo info, long lastCommentId) {
		// Zero means no scroll_to parameter is sent.
		this(info, lastCommentId, 0);
	}

	public GetCommentListRunnable(PiCommonInfo info, long lastCommentId, long scrollToCommentId) {
		this.info = info;
		this.lastCommentId = lastCommentId;
		this.scrollToCommentId = scrollToCommentId;
	}

	@Override
	public void run() {
		obtainMessage(0);
		// a record not yet on the server has no comments there
		if (info.getId() <= 0) {
			obtainMessage(1, new ArrayList<PiComment>());
			return;
		}
		try {
			String url = GetcaiSettings.GET_CAI_URL.API_FINANCE_COMMENT + info.getId() + "/?last_id=" + lastCommentId
					+ "&page_size=20" + (scrollToCommentId > 0 ? "&scroll_to=" + scrollToCommentId : "");
			CommentListApi api = new CommentListApi(url);
			api.handleHttpGet();
			// All four must hold: a known count rather than the -1 default, a Finance record, a
			// positive local id and a listener.
			if (api.commentCnt >= 0 && info instanceof Finance && info.getLocalId() > 0 && listener != null) {
				listener.updateFinance((Finance) info, api.commentCnt);
			}
			obtainMessage(1, api.getResult());
		} catch (Exception e) {
			LogUtil.recordException(toString(), e);
			obtainMessage(3);
		}
	}

	private static class CommentListApi extends HttpGetResponse<List<PiComment>> {
		/**
		 * Stays -1 when the body is empty or lacks comment_cnt, which skips the count update in
		 * run.
		 */
		int commentCnt = -1;

		CommentListApi(String url) {
			setUrl(url);
		}

		@Override
		public void setResult(String data) throws Exception {
			// Starts as an empty list, so an empty body or a null list yields no comments rather
			// than null.
			result = new ArrayList<PiComment>();
			if (!StringUtil.isEmpty(data)) {
				JSONObject obj = new JSONObject(data);
				commentCnt = obj.optInt("comment_cnt", -1);
				if (!obj.isNull("list")) {
					result = PiComment.formatList(obj.getJSONArray("list"));
				}
			}
		}
	}
}
