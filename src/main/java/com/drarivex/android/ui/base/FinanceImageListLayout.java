/*
 * A horizontal row of five thumbnail slots that fills from an array of image names. The
 * constructor creates every slot hidden, and update shows and loads as many slots as there are
 * names, up to five, then hides the rest.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pi.common.http.PiUrl;
import com.pi.common.image.cache.FetcherHolder;

public class FinanceImageListLayout extends LinearLayout {
    private Context context;

    public FinanceImageListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Slots are 70 by 70 raw pixels with a 5-pixel right gap.
        for (int i = 0; i < 5; i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams ivLp = new LayoutParams(70, 70);
            ivLp.setMargins(0, 0, 5, 0);
            iv.setLayoutParams(ivLp);
            iv.setVisibility(View.GONE);
            iv.setImageBitmap(null);
            addView(iv);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    public void update(String[] imageNmaes,int financeId,String photoPath)
    {
        for(int i=0;i<imageNmaes.length && i<5;i++)
        {
            ImageView iv=(ImageView)getChildAt(i);
            if(iv!=null)
            {
                iv.setVisibility(View.VISIBLE);
                // Each entry may hold several comma-separated parts, and only the first part is
                // used as the image name.
                String imageName=imageNmaes[i].split(",")[0];
                
                String imageUrl = PiUrl.PiImageType.GETCAI.getSmallImageUrl(imageName);
                FetcherHolder.getSmallImageFetcher().loadImage(imageUrl, iv, true);
            }
        }
        // For example, three names leave slots 3 and 4 hidden. With five or more names this loop
        // does not run.
        for(int i=imageNmaes.length;i<5;i++)
        {
            View view=getChildAt(i);
            view.setVisibility(View.GONE);
        }
    }

}
