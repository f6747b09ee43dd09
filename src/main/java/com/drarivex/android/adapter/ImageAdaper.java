/*
 * Adapts the photo names of one finance record into list_item_gallery rows, reusing rows through a
 * ViewHolder in the tag. Each bind hands the row's ImageView, a local file path and a download url
 * to one shared ImageDownloader.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageDownloader;

import java.util.List;

public class ImageAdaper extends BaseAdapter {
    private List<String> photoNameList;
    private String photoPath;
    private int financeId;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    private Context context;
    private LayoutInflater mLayoutInflater;

    public ImageAdaper(Context context, List<String> photoFullNameList, String photoPath, int financeId) {
        this.context = context;
        this.photoNameList = photoFullNameList;
        this.photoPath = photoPath;
        this.financeId = financeId;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return photoNameList.size();
    }

    @Override
    public Object getItem(int i) {
        return photoNameList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself is the row id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.list_item_gallery, null);
            viewHolder = new ViewHolder();
            viewHolder.iv = (ImageView) view.findViewById(R.id.iv_photo);
            viewHolder.tv = (TextView) view.findViewById(R.id.tv_select);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // With photoPath "/p/", name "abc" and financeId 12, the file is "/p/abc.jpg" and the url
        // is GET_FINANCE_IMAGE + "12/abc/".
        String fileName = photoPath + photoNameList.get(i) + ".jpg";
        String url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + financeId + "/" + photoNameList.get(i) + "/";
        ViewHolder holderList = (ViewHolder) view.getTag();
        // Each bind passes the current row's ImageView again, so a recycled row is pointed at its
        // new photo.
        imageDownloader.dowloadWithPool(fileName, url, holderList.iv, 2);
        return view;
    }

    private static class ViewHolder {
        ImageView iv;
        TextView tv;
    }
}
