/*
 * Fills a ListView with the paths that FileUtil.getMusicListOnSys returns for the image cache
 * directory, one ImageView row per path, each loaded through a single ImageDownloader shared by
 * the adapter.
 */
package com.drarivex.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pi.common.util.FileUtil;
import com.drarivex.android.util.ImageDownloader;
import com.drarivex.android.util.SavePathUtil;

import java.io.File;
import java.util.ArrayList;

public class TestImageActivity extends Activity {

	ListView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_test_activity);
		lv = (ListView)findViewById(R.id.listView1);
		ArrayList<String> urls = FileUtil.getMusicListOnSys(new File(SavePathUtil.getInstance().getImagePath()));
		TestImageAdapter testImageAdapter = new TestImageAdapter(urls);
		lv.setAdapter(testImageAdapter);
		
	}
	
	/**
	 * Adapter over the path list; each item is the path string and its id is its position.
	 */
	class TestImageAdapter extends BaseAdapter
	{
		private ArrayList<String> files;
		//图片下载
		private final ImageDownloader imageDownloader = new ImageDownloader();
		private LayoutInflater mLayoutInflater;
		
		public TestImageAdapter(ArrayList<String> urls)
		{
			Log.e(toString(), Integer.toString(urls.size()));
			this.files = urls;
			mLayoutInflater = LayoutInflater.from(TestImageActivity.this);
		}
		
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			String url = files.get(position);
			// New rows keep their ImageView as the view tag so recycled rows skip the lookup.
			if(convertView == null)
			{
				convertView = mLayoutInflater.inflate(R.layout.itme_list_test_image, null);
				iv = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(iv);
			}else
			{
				iv = (ImageView) convertView.getTag();
			}
			// A load is requested on every call, so a recycled row gets the image for its new
			// position.
			imageDownloader.dowloadWithPool(files.get(position), null,iv, 2);
			return convertView;
		}
	}
}
