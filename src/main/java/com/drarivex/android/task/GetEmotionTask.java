/*
 * Loads the emotion records for one finance id in the background. The list is exposed both as a
 * public field and through getEmotions, and stays null if the request throws; that failure is not
 * logged.
 */
package com.drarivex.android.task;

import com.drarivex.android.model.Emotion;
import com.drarivex.api.GetEmotionApi;

import java.util.List;

/**
 * 页 面 名：GetEmotionTask.java<br>
 * 页面功能：异步获取财记点赞记录<br>
 */
public class GetEmotionTask extends GenericTask {
	private int financeId;
	
	public List<Emotion> emotions;
	
	public GetEmotionTask(int financeId) {
		this.financeId = financeId;
	}
	
	public List<Emotion> getEmotions() {
		return emotions;
	}

	@Override
	public TaskResult _doInBackground(TaskParams... params) {
		
		try {
			GetEmotionApi getEmotionApi = new GetEmotionApi(
					financeId);
			emotions = (List<Emotion>) getEmotionApi.getResult();
			
			return TaskResult.OK;
		} catch (Exception e) {
			return TaskResult.FAILED;
		}
	}

}
