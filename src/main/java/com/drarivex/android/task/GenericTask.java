/*
 * Base for the app's background tasks. Subclasses put their work in _doInBackground, which
 * doInBackground calls on the worker thread. The AsyncTask callbacks are passed on to an optional
 * TaskListener on the UI thread. As an Observer, a task can be cancelled by a broadcast through
 * update, and doPublishProgress exposes publishProgress to callers outside the class.
 */
package com.drarivex.android.task;

import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;

/**
 * 页 面 名：GenericTask.java<br>
 * 页面功能：异步任务基础类<br>
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> implements Observer {
	
	/**
	 * Optional; every callback checks it for null, so a task can run without a listener.
	 */
	private TaskListener mTaskListener;
	
    /**
     * Generic slot that callers set and read; nothing in this class writes it.
     */
    private Object result;
    
    /**
     * Defaults to true. False or null makes update ignore the cancel broadcast.
     */
    private Boolean isCancelable = true;

    /**
     * 对外公开 publishProgress()
     * 
     * @param values
     */
    public void doPublishProgress(Object... values) {
        super.publishProgress(values);
    }

	/**
	 * Calls cancel(true) only when the data equals CANCEL_ALL, the task is cancelable, not yet cancelled and
	 * it is still running. This interrupts the worker thread. The data must not be null.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		if (String.valueOf(TaskManager.CANCEL_ALL).equals(data.toString()) && Boolean.TRUE.equals(isCancelable) && !isCancelled() && getStatus() == Status.RUNNING)
        {
            cancel(true);
        }
    }
	
	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}
	
	@Override
    protected void onCancelled() {
        // After cancel(true), AsyncTask calls this instead of onPostExecute, so the listener hears
        // about only one of the two.
        super.onCancelled();
        if(mTaskListener!=null){
        	mTaskListener.onCancelled(this);
        }
    }
	
	@Override
    protected void onPostExecute(TaskResult result) {
        super.onPostExecute(result);
        
        if (mTaskListener!=null) {
        	mTaskListener.onPostExecute(this, result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mTaskListener!=null){
        	mTaskListener.onPreExecute(this);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if(mTaskListener!=null){
        	mTaskListener.onProgressUpdate(this, values);
        }
    }

    public abstract TaskResult _doInBackground(TaskParams... params);
    
    
    public TaskListener getmTaskListener() {
		return mTaskListener;
	}

	public void setmTaskListener(TaskListener mTaskListener) {
		this.mTaskListener = mTaskListener;
	}

	public Boolean getIsCancelable() {
		return isCancelable;
	}

	public void setIsCancelable(Boolean isCancelable) {
		this.isCancelable = isCancelable;
	}
    
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
    
}
