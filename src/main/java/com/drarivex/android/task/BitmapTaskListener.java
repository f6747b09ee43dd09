/*
 * Callback base for bitmap download tasks. Every hook is an empty default, so subclasses override
 * only the stages they need.
 */
package com.drarivex.android.task;

import android.graphics.Bitmap;

import com.drarivex.android.util.ImageDownloader.BitmapDownloaderTask;

public abstract class BitmapTaskListener {

    public void onPreExecute(BitmapDownloaderTask task) {
    }

    public void onPostExecute(BitmapDownloaderTask task, Bitmap bitmap) {
    }

    public void onProgressUpdate(BitmapDownloaderTask task, Object... param) {
    }

    public void onCancelled(BitmapDownloaderTask task) {
    }
}
