/*
 * Loads one page of feed items in the background. The requested page number stays readable through
 * getPageNum.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Feed;
import com.drarivex.android.util.LogUtil;
import com.drarivex.api.GetFeedListApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 页 面 名：GetFeedTask.java<br>
 * 页面功能：异步获取动态列表信息<br>
 */
public class GetFeedTask extends GenericTask {
	
	/**
	 * Starts as an empty list, so getFeedList is not null before a run and stays empty after a
	 * failed one.
	 */
	private List<Feed> mList = new ArrayList<Feed>();
	private int pageNum;
	
	public GetFeedTask(int pageNum) {
		this.pageNum = pageNum;
	}
	
	public int getPageNum() {
		return pageNum;
	}
	
	public List<Feed> getFeedList() {
		return mList;
	}
	
	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		
		// The timestamp sent with every page request is always 0.
		long timestamp = 0;
		
		try {
			GetFeedListApi getFeedListApi = new GetFeedListApi(pageNum, timestamp);
			mList = (List<Feed>) getFeedListApi.getResult();
			
			return TaskResult.OK;
		} catch (Exception e) {
			LogUtil.recordException(this.toString(), e);
			return TaskResult.FAILED;
		}
	}

}
