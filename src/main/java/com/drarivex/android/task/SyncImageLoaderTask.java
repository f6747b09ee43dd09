/*
 * Loads images for ImageViews and holds back network work while a list is scrolling. `get` creates
 * a `GetImageTask` from the name and URL stored in the view's tags, returns a placeholder at once,
 * and delivers the real bitmap later through `OnImageLoadCallBack.onImageLoad`. Between
 * `beginScorll` and `endScorll`, new tasks are queued in `taskList` instead of running.
 * `endScorll()` starts all queued tasks, while `endScorll(int,int,List)` starts only the ones
 * `positionList` counts for a range and drops the rest. Every started task is registered with one
 * `TaskManager`, so `cancelTask` can cancel them together.
 */
package com.drarivex.android.task;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

class SyncImageLoaderTask {
	
	final Handler handler = new Handler();
	
	private List<Integer> positionList = new ArrayList<Integer>();	
	private List<List<Integer>> groupList = new ArrayList<List<Integer>>();

	private boolean mAllowLoad = true;

	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	private Byte [] lock = new Byte[0];	
	/**
	 * Collects started tasks so `cancelTask` can cancel them as a group.
	 */
	private TaskManager taskManager = new TaskManager();
	/**
	 * Tasks created during a scroll, in creation order, waiting for one of the `endScorll`
	 * methods.
	 */
	private List<GetImageTask> taskList = new ArrayList<GetImageTask>();
	/**
	 * Set by `beginScorll` and cleared only by `endScorll(int,int,List)`; the no-argument
	 * `endScorll` leaves it true.
	 */
	private boolean isOnScorll = false;
	
	public void beginScorll(){
		isOnScorll = true;
	}
	
	public void cancelTask(){
		taskManager.cancelAll();
	}
	
	public void endScorll(){
		// Null entries are skipped, and each task is registered with the manager before it
		// executes.
		for(int i = 0; i < taskList.size(); i++){
			GetImageTask getImageTask = taskList.get(i);
			if(getImageTask != null){
				taskManager.add(getImageTask);
				getImageTask.execute();
			}
		}
		
		// Cleared so a task already started is not started again by a later `endScorll`.
		taskList.clear();		
	}
		
	public void endScorll(int fristCount, int lastCount, List<Integer> positionList){
		if(positionList != null)
			Log.e(this.toString(), "fristCount:"+Integer.toString(fristCount)+"lastCount:"+Integer.toString(lastCount)+",positionList.size:"+Integer.toString(positionList.size()));
		isOnScorll = false;
		
		// The start index moves back one and is clamped at 0: `fristCount` 3 starts at index 2,
		// and 0 or 1 starts at 0. A null list starts nothing.
		if(positionList != null)
			loadImage(fristCount<1?0:fristCount-1, lastCount, positionList);
		
		
		// Queued tasks that `loadImage` did not start are dropped here and never run.
		taskList.clear();
	}
	
	/**
	 * Starts the load first, then returns a placeholder chosen by `imageType`. Values 0 and 1 give
	 * two different drawable resources, 2 gives the shared default bitmap, and any other value
	 * returns null.
	 */
	public Bitmap get(final String fileName, OnImageLoadCallBack callback, int imageType){
		Bitmap bitmap = null;
		
		loadImage(callback);
		switch(imageType){
		case 0:
			bitmap = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_girl);
			break;
		case 1:
			bitmap = ImageManageUtil.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_boy);
			break;
		case 2:
			bitmap = ImageManageUtil.mDefaultBitmap;
		}
		return bitmap;
	}
	
	/**
	 * Walks `positionList` from `fristCount` up to but not including `lastCount`, also stopping at
	 * the list size. For each entry it starts that many queued tasks, taking them from the end of
	 * `taskList` backwards. Example: with 5 queued tasks, `positionList` [2,1,3], and range 0 to
	 * 2, it starts tasks 4 and 3, then 2. It returns once the index drops below 0, and it does not
	 * remove tasks from `taskList`.
	 */
	public void loadImage(int fristCount, int lastCount, List<Integer> positionList){
		
		int index = taskList.size() - 1;
		for(int i = fristCount; (i < lastCount && i < positionList.size()); i++){
			for(int j = 0; j < positionList.get(i); j++){
				if(index < 0)
					return;
				GetImageTask getImageTaskNotCache = taskList.get(index);
				if(getImageTaskNotCache != null){
					taskManager.add(getImageTaskNotCache);
					
					getImageTaskNotCache.execute();
				}
				index--;
			}
		}
	}
	
	/**
	 * Reads name and URL from the view's tags; a missing tag makes `toString` throw. When either
	 * string is empty, no task is created and the caller keeps only the placeholder.
	 */
	private void loadImage(OnImageLoadCallBack mListener){
		ImageView iv = mListener.getImageView();
		final String name = iv.getTag(R.id.image_name).toString();
		final String url = iv.getTag(R.id.image_url).toString();
		final ImageView imageView = iv;
		final OnImageLoadCallBack callback = mListener;
		
		if(!(StringUtil.IsEmpty(name) || StringUtil.IsEmpty(url))){
	
			 GetImageTask getImageTaskNotCache = new GetImageTask(name, url);
			 
			 getImageTaskNotCache.setmTaskListener(new TaskAdapter(){
	    	
				 @Override
				 public void onPostExecute(GenericTask task, TaskResult result) {
					// Only an OK result reaches the callback; the cast is valid because this
					// listener is attached only to a `GetImageTask`.
					if (result == TaskResult.OK){
						callback.onImageLoad(imageView, ((GetImageTask)task).getBitmap());
					}	
					super.onPostExecute(task, result);
				 }
				 
				 @Override
				 public String getName() {
		    		 return "getImageTaskNotCache";
				 }			
	    	});
			 
			// Outside a scroll the task runs immediately; during a scroll it waits in `taskList`
			// for `endScorll`.
			if(isOnScorll == false){
				getImageTaskNotCache.execute();
				taskManager.add(getImageTaskNotCache);
			}
			else
				taskList.add(getImageTaskNotCache);
		}
	}
	
	/**
	 * Implemented by the caller. `getImageView` supplies the view whose tags hold the name and
	 * URL, and `onImageLoad` receives that view together with the loaded bitmap.
	 */
	public interface OnImageLoadCallBack{
		public void onImageLoad(ImageView imageView, Bitmap bitmap);
		public void onError(ImageView imageView);
		public ImageView getImageView();
	}
	
}
