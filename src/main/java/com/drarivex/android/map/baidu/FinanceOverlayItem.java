/*
 * Gives one map marker that shows two faces, a category icon and a user avatar, and flips between
 * them with a 3D animation. When isSelf is true the category icon is the front face and the avatar
 * the back; otherwise they are swapped. A hidden ImageView is attached to the MapView at the
 * item's point. rotate() hides the real marker behind a transparent drawable and plays four
 * chained 300 ms flips on that view: out to 90°, in showing the back, out again, and in showing
 * the front. It then hides the view and restores the front marker. The avatar starts as a gender
 * placeholder and is swapped in when the download returns, either at once or through the callback.
 */
package com.drarivex.android.map.baidu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.animation.Flip3dAnimation;
import com.drarivex.android.assist.ThreadCallBack;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.util.CachePathUtil;
import com.pi.common.util.FileUtil;
import com.pi.common.util.MapUtil;
import com.drarivex.android.util.StringUtil;

import java.io.File;

public class FinanceOverlayItem extends OverlayItem{

    /**
     * Category marker bitmap. It is set only when the record is a Finance.
     */
    private Bitmap mBitmap;
    private Bitmap bmAvater;   
    /**
     * Scratch bitmap that createAvater and createMarker overwrite on every call.
     */
    private Bitmap bmp;
    private Drawable mSecondMarker;
    private Drawable mFirstMarker;   
    /**
     * Zero-sized, image-less drawable. It hides the real marker while the animation view is
     * showing.
     */
    private Drawable mTransMarker;
    private Context mContext;
    private Activity mActivity;
    private ImageView mAnimateImage; 
    private LayoutInflater mInflater;
    private MapView mapView;
    
    private PiCommonInfo mPiCommonInfo;
    
    private Boolean isSelf;
    private boolean firstTime = true;
    private int face = 0;
    
	/**
	 * Marker width and height in pixels, shared by every item. Each initializeLength call
	 * overwrites them with the current density.
	 */
	private static int cx = 0;
	private static int cy = 0;
	/**
	 * Inset of the inner icon inside the marker.
	 */
	private static int pox = 0;
	private static int poy = 0;
	/**
	 * Inner icon size: the marker size minus the inset on both sides.
	 */
	private static int pcx = 0;
	private static int pcy = 0;
    
	public FinanceOverlayItem(PiCommonInfo piCommonInfo, Context context, Boolean isSelf) {
		super(MapUtil.getBaiduGeoPoint(piCommonInfo), null, null);
		this.mContext = context; 
		this.isSelf  = isSelf;
		// The context must be an Activity whose layout has R.id.map_view, since the animation view
		// is attached to that map below.
		mActivity = (Activity)mContext;
		
		mPiCommonInfo = piCommonInfo;
		
		// firstTime starts true on each instance, so this always runs during construction. The
		// static sizes must be set before createMarker and createAvater draw at cx×cy.
		if(firstTime){
			initializeLength();
			firstTime = false;
		}

		if(piCommonInfo instanceof Finance){
			Finance finance = (Finance)piCommonInfo;
			
            mBitmap = createMarker(finance.getFinanceCategoryId(),false);
		}
        mTransMarker = new BitmapDrawable();
        mTransMarker.setBounds(0,0,0,0);
		
        // Gender 1 gets the boy placeholder, and anything else the girl one. getAvaterTask may
        // replace it.
        if(mPiCommonInfo.getUser().getGender() == 1)
        	bmAvater = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_boy);
        else
        	bmAvater = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.blank_girl);
        
        if(isSelf){
            mFirstMarker = new BitmapDrawable(mBitmap);
            mSecondMarker = createAvater(bmAvater);
        }
        else{
            mSecondMarker = new BitmapDrawable(mBitmap);
            mFirstMarker = createAvater(bmAvater);
        }
		// Anchors the marker's bottom centre on the geo point. With cx=78 and cy=87 the bounds are
		// (-39,-87)-(39,0).
		mFirstMarker.setBounds(-cx/2, -cy, cx/2, 0);  
                
		// Runs after both faces exist, because showBitmap replaces one of them.
		getAvaterTask();
		setMarker(mFirstMarker);
        
        mInflater = LayoutInflater.from(mContext);
		mAnimateImage = (ImageView) mInflater.inflate(R.layout.map_animate_icon, null);

        // 获取地图控件引用
        mapView = (MapView) mActivity.findViewById(R.id.map_view);
        
        // gravity 81: bottom, horizontally centred
        mapView.addView(mAnimateImage, new MapView.LayoutParams(cx, cy, getPoint(), 81));      
        // Hidden until rotate() shows it. It starts with the transparent drawable.
        mAnimateImage.setVisibility(View.GONE);
        mAnimateImage.setImageDrawable(mTransMarker);
	}
	
	public int getHeight(){
		return cy;
	}
	
	public PiCommonInfo getPiCommonInfo(){
		return mPiCommonInfo;
	}
	
	/**
	 * Detaches the drawables' callbacks and removes the animation view from the map, then requests
	 * garbage collection. This item's map view is removed, so call recycle only once per item.
	 */
	public void recycle(){
		mFirstMarker.setCallback(null);
		mSecondMarker.setCallback(null);
		mTransMarker.setCallback(null);
		mapView.removeView(mAnimateImage);
		System.gc();
	}
	
    private void getAvaterTask() { 
		// With no avatar URL the gender placeholder stays. Otherwise a small avatar is requested
		// with the callback. A non-null immediate return is shown at once, and a later arrival
		// goes through callBack.
		if (!StringUtil.isEmpty(mPiCommonInfo.getUser().getAvatarUrl())) {				
			String avaterFileName = FileUtil.formatFileName(mPiCommonInfo.getUser().getAvatarUrl());
			String avaterUrl = PiUrl.PiImageType.AVATAR.getSmallImageUrl(mPiCommonInfo.getUser().getAvatarUrl());

			String photoPath = CachePathUtil.getInstance().getPicPath().getAbsolutePath() + File.separatorChar;
			String fileName = photoPath+"s_"+avaterFileName;
			
			int imageSize = ImageManageUtilOld.AVATAR_IMAGE_SIZE;

			bmAvater = ImageManageUtilOld.getSmallBitmapForMap(avaterUrl, 2, imageSize, imageSize, callBack);
			if(bmAvater!=null)
			 	showBitmap(bmAvater);
		}

	}
	
	/**
	 * Replaces the avatar face. On the front face it becomes the marker right away, but only while
	 * no flip is running. During a flip, returnNormal sets the new front face when the animation
	 * ends.
	 */
	private void showBitmap(Bitmap avaterbm){	
		if(avaterbm != null){
	        if(isSelf){
	            mSecondMarker = createAvater(avaterbm);
	        }
	        else{	
	            mFirstMarker = createAvater(avaterbm);    	
	            mFirstMarker.setBounds(-cx/2, -cy, cx/2, 0);

	            if(null != mAnimateImage){
	                if(mAnimateImage.getVisibility()==View.GONE){
	                	setMarker(mFirstMarker);	
	                }
	            }
	        }
		}
		
	}

    private Drawable createAvater(Bitmap bmAvater){
        // Draws the background scaled to cx×cy, then the avatar scaled into the inset rectangle
        // (pox,poy)-(pox+pcx,poy+pcy).
        bmp = Bitmap.createBitmap( cx, cy, Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas( bmp ); 
        Paint paint = new Paint();      
        
        Bitmap bitmap = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
        canvas.drawBitmap(bitmap,   new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight()),  new Rect(0,0,cx,cy), paint );  
         canvas.drawBitmap(bmAvater,  new Rect(0, 0, bmAvater.getWidth(),bmAvater.getHeight()),  new Rect(pox,poy,pox+pcx,poy+pcy), paint ); 
        
        Drawable Avater = new BitmapDrawable(bmp);
        Avater.setBounds(-cx/2, -cy, cx/2, 0);     
        return Avater;
    }
	  
	/**
	 * The animation view is moved to the item's current point each time before it is shown, and
	 * the real marker is hidden behind the transparent drawable.
	 */
	public void rotate(){	
		setMarker(mTransMarker);

		MapView.LayoutParams lp = (MapView.LayoutParams) mAnimateImage.getLayoutParams();   
    	lp.point = getPoint();
        mAnimateImage.setLayoutParams(lp);
        
        mAnimateImage.setImageDrawable(mFirstMarker);

        mAnimateImage.setVisibility(View.VISIBLE);
        
        applyRotation(mAnimateImage, 0, 90);
	}

    private void applyRotation(View view, float start, float end) {
        // The first flip pivots on half of cx and cy. The later phases use the view's measured
        // width and height.
        final float centerX = cx / 2.0f;
        final float centerY = cy / 2.0f;
        Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);

        rotation.setDuration(300);
        // Fill-after holds the view edge-on at 90° until the next phase starts in the listener.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new changeImage());

        view.startAnimation(rotation);
    }

	/**
	 * Fired when an avatar download finishes later. It shows the delivered bitmap e through the
	 * same path as an immediate result.
	 */
	ThreadCallBack<Bitmap> callBack = new ThreadCallBack<Bitmap>() {    		
		@Override
		public void callBack() {			
			showBitmap(e);  
		}

		@Override
		public void halderException() {

		}
	};
  
    private Bitmap createMarker(int financeCategoryId, Boolean selected ) {  
    	
        bmp = Bitmap.createBitmap( cx, cy, Bitmap.Config.ARGB_8888 );  
        Canvas canvas = new Canvas( bmp );  
        
        Paint paint = new Paint();    

        Bitmap bitmap;
        // Both callers shown pass false, so the unselected background is drawn.
        if(!selected)
        	bitmap = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background);
        else
        	bitmap = ImageManageUtilOld.getBitmapFromRes(GetcaiApplication.mContext, R.drawable.finance_category_background_selected);
        
        canvas.drawBitmap(bitmap,   new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight()),  new Rect(0,0,cx,cy), paint );  
        
        bitmap = ImageManageUtilOld.getFinanceCateforyBitmapID(financeCategoryId);
        
        // fall back to the unknown-category icon
        if(bitmap==null)
        	bitmap = ImageManageUtilOld.getFinanceCateforyBitmapID(-1);
        
        // Draws the category icon into the inset rectangle over the background, the same layout as
        // createAvater.
        canvas.drawBitmap(bitmap,   new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight()),  new Rect(pox,poy,pox+pcx,poy+pcy), paint );  
         
        return bmp;  
	}	
    
    /**
     * Converts density-independent units to pixels, rounding half up: 52 at density 1.5 gives
     * (int)(78+0.5) = 78.
     */
    public static int dddi(int dd, float density){
        return (int) (dd * density + 0.5f);
    }

	/**
	 * At density 1.5: cx=78, cy=87, pox=14, poy=18, pcx=78-28=50 and pcy=87-36=51.
	 */
	private void initializeLength(){
		float density = mContext.getResources().getDisplayMetrics().density;
		
		cx = dddi(52, density);
		cy = dddi(58, density);
		
		pox = dddi(9, density);
		poy = dddi(12, density);
		pcx = cx - pox*2;
		pcy = cy - poy*2;
	}
    
    public int getSide(){
    	// face starts at 0, and no method here changes it.
    	return face;
    }

    /**
     * Second phase: swaps in the back face and turns the view from -90° back to 0°.
     */
    private class changeImage implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
		    mAnimateImage.setImageDrawable(mSecondMarker); 
	        Flip3dAnimation rotation = new Flip3dAnimation(-90.0f, 0.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
	        
	        rotation.setDuration(300);
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new DecelerateInterpolator());
	        rotation.setAnimationListener(new afterChangeImage());

	        mAnimateImage.startAnimation(rotation);
    }

        public void onAnimationRepeat(Animation animation) {
        }

    public void onAnimationStart(Animation animation) {
    }
    }
  
    /**
     * Third phase: turns the back face away to 90° again.
     */
    private class afterChangeImage implements Animation.AnimationListener {
          public void onAnimationEnd(Animation animation) {
  	        Flip3dAnimation rotation = new Flip3dAnimation(0.0f, 90.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
	        rotation.setDuration(300);
	        rotation.setFillAfter(true);
	        rotation.setInterpolator(new DecelerateInterpolator());
	        rotation.setAnimationListener(new turnBack());

	        mAnimateImage.startAnimation(rotation); 
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
      } 
  
    /**
     * Fourth phase: swaps the front face back in and turns it to 0°.
     */
    private class turnBack implements Animation.AnimationListener {
          public void onAnimationEnd(Animation animation) {
          	mAnimateImage.setImageDrawable(mFirstMarker); 
  	        Flip3dAnimation rotation = new Flip3dAnimation(-90.0f, 0.0f, mAnimateImage.getWidth() / 2.0f, mAnimateImage.getHeight() / 2.0f);
  	        
	        rotation.setDuration(300);
	        // Fill-after is off in this last phase, because returnNormal hides the view as soon as
	        // it ends.
	        rotation.setFillAfter(false);
	        rotation.setInterpolator(new DecelerateInterpolator());
	        rotation.setAnimationListener(new returnNormal());

	        mAnimateImage.startAnimation(rotation);	        

        }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
      } 
  
    /**
     * Ends the flip by hiding the animation view and giving the real marker the front face again,
     * resetting its bounds. The front face may have changed during the flip.
     */
    private class returnNormal implements Animation.AnimationListener {
          public void onAnimationEnd(Animation animation) {
        	  mAnimateImage.setVisibility(View.GONE);
        	  mAnimateImage.setImageDrawable(mTransMarker); 
              mFirstMarker.setBounds(-cx/2, -cy, cx/2, 0); 
              setMarker(mFirstMarker);    
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
      } 

}
