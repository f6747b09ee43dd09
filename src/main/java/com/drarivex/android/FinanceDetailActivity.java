/*
 * Shows one finance record received as a UserFinance intent extra: its owner, amount, category,
 * time, shop, note, photos, emotions and comments. onCreate prefers the local database copy of the
 * record, fills the views and, when the record has a server id, starts GetFinanceDetailTask. That
 * task's listener starts the emotions fetch, and a successful emotions fetch starts the comments
 * fetch. mFinance, mUser and mCurrentUser are shared by the listeners, click handlers and the edit
 * result. Whether the owner's user id equals the logged-in user's id decides the edit, share and
 * upload indicators and whether private photos are shown. The back key saves the owner's counts,
 * returns mFinance as the result and finishes.
 */
package com.drarivex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.weibo.net.WeiboException;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.adapter.CommentListAdapter;
import com.drarivex.android.assist.SendWeibo;
import com.drarivex.android.assist.Synchronous;
import com.drarivex.android.database.FinanceCategoryProvider;
import com.drarivex.android.database.FinanceProvider;
import com.drarivex.android.database.GetcaiDbHelper;
import com.drarivex.android.model.Emotion;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.FinanceComment;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.AddEmotionTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetCommentsTask;
import com.drarivex.android.task.GetEmotionTask;
import com.drarivex.android.task.GetFinanceDetailTask;
import com.drarivex.android.task.JoinFinancePhotoTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.EmotionDialog;
import com.drarivex.android.ui.base.ISynchonous;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoDialog;
import com.drarivex.android.ui.base.ShareComfirmDialog;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.FileUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.LogUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class FinanceDetailActivity extends Activity implements ISynchonous{
	/**
	 * Request code for FinanceEditActivity; onActivityResult acts only on this code.
	 */
	private static final int EDIT_CODE=2;
	private View pbFinanceDetailLoading;
	private ProgressDialog pdLoaingPhoto;
	/**
	 * Owner of the record; it is replaced by the mCurrentUser object when the user ids match, so
	 * later owner checks compare the same data.
	 */
	private User mUser;
	/**
	 * Logged-in user read from preferences; null means owner-only controls stay hidden.
	 */
	private User mCurrentUser;
	private Finance mFinance;
	private Shop mShop;
    private UserFinance mUserFinance;
    /**
     * Created once and refilled in place, so the adapter and the comment handler always see the
     * same list and never a null one.
     */
    private List<FinanceComment> mComments=new ArrayList<FinanceComment>();
    /**
     * Stays null until the first successful emotions fetch; showEmotions treats null like an empty
     * list.
     */
    private List<Emotion> mEmotions;
    private CommentListAdapter commentAdapter;
    private FinanceCategoryProvider mFinanceCategoryProvider;
    private FinanceProvider financeProvider;
    private GetcaiDbHelper getCaiDbHelper;
    private LayoutInflater inflater;
    private GetcaiApplication getcaiApplication;
    /**
     * Local image directory prefix; full-size photos are saved under it as name + ".jpg".
     */
    private String photoPath=SavePathUtil.getInstance().getImagePath();
    //view
    private ImageView ivAvater;
    private View llEdit;
    private View ivUpdate;
    private View llUpdateIcon;
    private TextView tvUserName;
    private ImageView ivCategoryIcon;
    private TextView tvFinanceAmt;
    private TextView tvFinanceTime;
    private TextView tvFinanceCategory;
    private TextView tvFinanceClass;
    private TextView tvFinanceShop;
    private TextView tvFinanceNote;
    private LinearLayout llFinancePhoto;
    private LinearLayout llPhotoSmall;
    private LinearLayout llEmotionsContainer;
    private View llFinanceEmotion;
    private TextView tvAddTodo;
    private TextView tvFinanceEmotion;
    private TextView tvReply;
    private ImageView ivFinanceEmotion;
    private ImageView ivNeedUpload;
    private View pbEmotionLoading;
    private View pbCommentLoading;
    private Animation uploadingAnim;
    private View tvFinanceAt;
    private ShareComfirmDialog shareComfirmDialog;
    private ImageProgressView ipvPhotoBig;
    /**
     * Photo names visible to the viewer, rebuilt on each showPhotos call; an index here matches a
     * thumbnail slot.
     */
    private List<String> imageNames=new ArrayList<String>();
    private Animation refreshRotate;
    //分享到微博
    private SendWeibo sendWeibo;
    private View llShare;
    private ImageView ivShareMode;
    private ListView lvComments;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finance_detail_activity);
		//get pass value
		 Bundle extras = getIntent().getExtras();
	        if(extras!=null)
	        {
	            mUserFinance = (UserFinance) extras.getSerializable("finance_pass_value_tag");
	        }
	        if(extras==null||mUserFinance==null)
	        {
	            finish();
	            return;
	        }
	        mCurrentUser=GetcaiApplication.getUserForPre();
	    mUser=mUserFinance.getUser();
	    mFinance=mUserFinance.getFinance();
	    mShop=mFinance.getShop();
	    // Reuse the preference copy for the logged-in user so the name and avatar shown match
	    // local data.
	    if(mUser!=null&&mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId())
	    	mUser=mCurrentUser;
		//数据库
        inflater=LayoutInflater.from(this);
        getcaiApplication=(GetcaiApplication) getApplication();
        getCaiDbHelper=getcaiApplication.getDbHelper();
        mFinanceCategoryProvider=new FinanceCategoryProvider(getCaiDbHelper);
        financeProvider=new FinanceProvider(getCaiDbHelper);
        // Records opened from a list may be stale; reloading by local id picks up local edits, and
        // the passed copy is kept when no row exists.
        if(mFinance!=null)
        {
        	Finance d = financeProvider.queryFinance(mFinance.getId());
        	if(d!=null)
        		mFinance=d;
        }
        initViews();
        initClicks();
        showUserFinanceInfo();
        // Only records with a server id are fetched; unsynced local records show local data only,
        // and their emotions and comments are not loaded, since those fetches are chained from the
        // detail listener.
        if(mFinance.getFinanceId()!=0)
        {
        GetFinanceDetailTask getFinanceDetailTask=new GetFinanceDetailTask(mFinance.getFinanceId());
        getFinanceDetailTask.setmTaskListener(getFinanceDetailListener);
        getFinanceDetailTask.execute();
        }
        // Lets the sync service call halderShardData with upload progress for this screen.
        getcaiApplication.synchronousTaskListener.regisetActivity(this);
       // Comment screens post message 1 to this handler to make this activity reload its comments.
       GetcaiApplication.setCommentHandler(commentHandler);
	}
	private void showUserFinanceInfo(){
	showUserInfo();
	showFinanceInfo();
	}
	private void showUserInfo(){
		if(mUser!=null)
		{
			if(mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId())
			{
				llEdit.setVisibility(View.VISIBLE);
				tvAddTodo.setVisibility(View.INVISIBLE);
				ivShareMode.setVisibility(View.VISIBLE);
				if(mFinance.getFinanceClass()==0)
					llShare.setVisibility(View.VISIBLE);
			}
			else
			{
				llEdit.setVisibility(View.INVISIBLE);
				tvAddTodo.setVisibility(View.VISIBLE);
				ivShareMode.setVisibility(View.GONE);
				llShare.setVisibility(View.GONE);
			}
			// An empty name clears any text left from an earlier render.
			if(!StringUtil.IsEmpty(mUser.getUserName()))
				tvUserName.setText(mUser.getUserName());
			else
				tvUserName.setText("");
			ImageManageUtil.showAvater(ivAvater, mUser);
		}
		else
		{
			llEdit.setVisibility(View.INVISIBLE);
			llShare.setVisibility(View.GONE);
			ivShareMode.setVisibility(View.GONE);
		}
	}
	private void showFinanceInfo(){
	      if(mFinance!=null)
	        {
	            // Icon file name is the prefix plus the category id plus ".png", e.g. category 12
	            // gives prefix + "12.png". A missing asset falls back to the bitmap for id -1.
	            Drawable categoryIcon = ImageManageUtil.getDrawableFromAsset(this, 
	                    getResources().getString(R.string.finance_category_icon_prefix)+Integer.toString(mFinance.getFinanceCategoryId())+".png");
	            if(categoryIcon!=null)
	                ivCategoryIcon.setImageDrawable(categoryIcon);
	            else
	                ivCategoryIcon.setImageBitmap(ImageManageUtil.getFinanceCateforyID(-1));
	            // Double.MIN_VALUE marks "no amount", so the field is left blank rather than
	            // showing a tiny number.
	            if(mFinance.getFinanceAmt()!=Double.MIN_VALUE)
	                tvFinanceAmt.setText(StringUtil.formateDoubleToMoneyString(mFinance.getFinanceAmt()));
	            else
	            	tvFinanceAmt.setText("");
	            if(mFinance.getFinanceTime()!=null){
	                tvFinanceTime.setText(DateTimeUtil.getRelativeDate(mFinance.getFinanceTime()));
	            }else
	               tvFinanceTime.setText("");
	            // Category name comes from the local table; when no row matches, the previous text
	            // stays.
	            FinanceCategory category= mFinanceCategoryProvider.queryFinanceCategory(mFinance.getFinanceCategoryId());
	            if(category!=null)
	                tvFinanceCategory.setText(category.getFinanceCategoryName());
	            // Class 0 is outgoing; every other value is shown as incoming. The amount colour
	            // follows the same choice.
	            if(mFinance.getFinanceClass()==0)
	            {
	            	tvFinanceClass.setText(R.string.outgoing);
	            	tvFinanceAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
	            }
	            else
	            {
	            	tvFinanceClass.setText(R.string.incoming);
	            	tvFinanceAmt.setTextColor(getResources().getColor(R.color.incoming_text));
	            }
	          //备注
	            if(!StringUtil.IsEmpty(mFinance.getFinanceNote())){
	            TextHelperUtil.setUserText(tvFinanceNote, mFinance.getFinanceNote());
	            tvFinanceNote.setVisibility(View.VISIBLE);
	            }
	            else
	            	tvFinanceNote.setVisibility(View.GONE);;
	            	// mShop is refreshed here so the shop click opens the shop of the record
	            	// currently shown.
	            	mShop=mFinance.getShop();
	            	String shopName="";
	            	if(mShop!=null)
	            		shopName=	mShop.getShopName();
	            	if(!StringUtil.IsEmpty(shopName)){
	            		tvFinanceShop.setVisibility(View.VISIBLE);
	            		tvFinanceAt.setVisibility(View.VISIBLE);
	            		tvFinanceShop.setText(shopName);
	            	}
	            	else{
	            		tvFinanceShop.setVisibility(View.GONE);
	            		tvFinanceAt.setVisibility(View.GONE);
	            	}
	          //共享
	            ivShareMode.setImageBitmap(ImageManageUtil.getShareBitmap(mFinance.getShared()));
	            //表情
	            tvFinanceEmotion.setText(Integer.toString(mFinance.getEmotionCnt()));
	            ivFinanceEmotion.setImageBitmap(ImageManageUtil.getDefauleEmotion(mFinance.getEmotionType()));
	            // The needs-upload badge is shown only to the owner, and only while the record is
	            // not uploaded.
	            if(mUser!=null&&mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId()&&(!mFinance.isUpload()))
	            	ivNeedUpload.setVisibility(View.VISIBLE);
	            else
	            	ivNeedUpload.setVisibility(View.INVISIBLE);
	            showPhotos();
	        }
	}
	private void showPhotos()
	{
	   //图片
        if(!StringUtil.IsEmpty(mFinance.getFinancePhoto()))
        {
        	Log.e(this.toString(), "FinancePhotoUrl:"+mFinance.getFinancePhoto());
            // Cleared first so repeated calls after a refresh or edit don't append duplicates.
            imageNames.clear();
            String[] names= mFinance.getFinancePhoto().split(";");
            for(String name:names){
            	//0:name,1:public
            	if((mUser!=null&&mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId())||Integer.valueOf(name.split(",")[1])==1)
            	imageNames.add(name.split(",")[0]);
            }
            int size=imageNames.size();
            if(size>0)
            {
                llFinancePhoto.setVisibility(View.VISIBLE);
                // The big view is made square. Its width is the screen width minus the thumbnail
                // column width minus 20 px, e.g. 480 − 100 − 20 = 360, which also becomes the
                // height.
                ipvPhotoBig.getLayoutParams().width=getResources().getDisplayMetrics().widthPixels-llPhotoSmall.getLayoutParams().width-20;
                ipvPhotoBig.getLayoutParams().height=ipvPhotoBig.getLayoutParams().width;
            }
            else
                llFinancePhoto.setVisibility(View.GONE);
            // The thumbnail column has exactly five child slots; names past the fifth are not
            // shown, and unused slots are hidden.
            for(int i=0;i<5;i++){
                ImageView iv = (ImageView) llPhotoSmall.getChildAt(i);
                if(i<size)
                {
                    iv.setVisibility(View.VISIBLE);
                    String name = imageNames.get(i);
                    String fileName="s_"+name+".jpg";
                    
                    // Thumbnail URL is the image base plus server id, "/", name, "/" and the
                    // preview suffix; the full image URL in OnImageSelectorClick omits the suffix.
                    String url=GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE+mFinance.getFinanceId()+"/"+name+"/"+GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE;
                    String path=photoPath+fileName;
                    GetcaiApplication.mImageWorker.loadImage(url, iv);
                    // Each thumbnail gets its own listener bound to its photo name, so tapping it
                    // loads that photo into the big view.
                    iv.setOnClickListener(new OnImageSelectorClick(name));
                }
                else
                {
                    iv.setVisibility(View.INVISIBLE);
                }
            }
           // Simulating a tap on the first thumbnail loads the first photo and highlights its
           // slot.
           llPhotoSmall.getChildAt(0).performClick();
        }
        else
        {
            llFinancePhoto.setVisibility(View.GONE);
        }
	}
	private void showEmotions(){
		// Rows are rebuilt from scratch on every call, so old rows are removed first to avoid
		// duplicates.
		llEmotionsContainer.removeAllViews(); 
		LinearLayout ll=new LinearLayout(this);
		// With no emotions, one empty row layout is added as a placeholder.
		if(mEmotions==null||mEmotions.size()==0)
		{
			ll=(LinearLayout)inflater.inflate(R.layout.finance_detail_emotion_row, null);
			llEmotionsContainer.addView(ll,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		}
		else
		{
			// The fetched count overwrites the stored emotion count, and is pushed into
			// mUserFinance so dialogs and the back result see it.
			int size=mEmotions.size();
			tvFinanceEmotion.setText(Integer.toString(size));
			mFinance.setEmotionCnt(size);
			mUserFinance.setFinance(mFinance);
			for(int i=0;i<size;i++)
			{
				Emotion emotion = mEmotions.get(i);
				User user = emotion.getUser();
				// Six users per row. For 8 emotions, i = 0 and i = 6 each start a new row, and i =
				// 7 fills slot 1 of the second row.
				if(i%6==0)
				{
					ll=(LinearLayout)inflater.inflate(R.layout.finance_detail_emotion_row, null);
					llEmotionsContainer.addView(ll,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				}
				// Each slot in the row layout is a FrameLayout holding the avatar at child 0 and
				// the emotion icon at child 1.
				FrameLayout flUserEmotion=(FrameLayout) ll.getChildAt(i%6);
				ImageView ivAvater=(ImageView) flUserEmotion.getChildAt(0);
				ImageView ivEmotion = (ImageView) flUserEmotion.getChildAt(1);
				ImageManageUtil.showAvater(ivAvater, user);
					ivEmotion.setImageBitmap(ImageManageUtil.getEmotion(emotion.getEmotionType()));
				// Tapping a slot opens the profile of the user who left that emotion.
				ll.getChildAt(i%6).setOnClickListener(new ToUserDetailClick(user));
			}
		}
	}
	/**
	 * Click listener bound to one user; it opens UserActivity with that user as the extra.
	 */
	private class ToUserDetailClick implements OnClickListener{
		private User user;
		public ToUserDetailClick(User user){
			this.user=user;
		}
		public void onClick(View v)
		{
			Intent intent=new Intent(FinanceDetailActivity.this, UserActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", user);
			startActivity(intent);
		}
	}
	private void getEmotions(){
	    	// Emotions are keyed by server id, so records without one are skipped.
	    	if(mFinance.getFinanceId()!=0)
	    	{
	    	GetEmotionTask getEmotionTask=new GetEmotionTask(mFinance.getFinanceId());
	    	getEmotionTask.setmTaskListener(getEmotionsListener);
	    	getEmotionTask.execute();
	    	}
	    }
	    private void getComments()
	    {
	    	// Same server id requirement as getEmotions; called after emotions load and on message
	    	// 1 from the comment handler.
	    	if(mFinance.getFinanceId()!=0){
	    	    GetCommentsTask getCommentsTask=new GetCommentsTask(mFinance.getFinanceId());
	    	    getCommentsTask.setmTaskListener(getCommentsListener);
	    	    getCommentsTask.execute();
	    	}
	    }
	    private void showComments()
	    {
	    	// With an empty list nothing changes, so the previous adapter and height remain.
	    	if(mComments!=null&&mComments.size()>0)
	    	{
	    		// The comment count is taken from the list, which includes prepended unsent
	    		// comments.
	    		mFinance.setCommentCnt(mComments.size());
	    		mUserFinance.setFinance(mFinance);
	            commentAdapter=new CommentListAdapter(this, mComments,mFinance);
	            lvComments.setAdapter(commentAdapter);
	            //计算高度
	            int listHeight = 0;
	            // Estimated text width per row, taken as the list width minus 65 px for the rest
	            // of the row.
	            int contenerWidth=lvComments.getWidth()-65;
	            for (int i = 0; i <commentAdapter.getCount(); i++) {
	                View listItem = commentAdapter.getView(i, null, lvComments);
	                TextView tvItemNote = (TextView) listItem.findViewById(R.id.tv_finance_comment_note);
	                // measure(0,0) gives the note's one-line width and height. Wrapping is
	                // estimated from those: a 500 px note in a 200 px width gives 500/200 = 2, so
	                // the height becomes three line heights.
	                tvItemNote.measure(0, 0);
	                int noteWidth = tvItemNote.getMeasuredWidth();
	                if(noteWidth>contenerWidth){
	                    int lineCount=(noteWidth/contenerWidth);
	                    tvItemNote.setHeight(tvItemNote.getMeasuredHeight()*(lineCount+1));
	                }

	                // The row is measured again after the note height change so the sum includes
	                // the taller note.
	                listItem.measure(0, 0);
	                listHeight += listItem.getMeasuredHeight();
	            }
	            ViewGroup.LayoutParams lp = lvComments.getLayoutParams();
	            lp.height = listHeight;
	            lvComments.setLayoutParams(lp);
	    	}
	    }
	private void initViews(){
		llEdit=findViewById(R.id.ll_edit_icon);
		llUpdateIcon=findViewById(R.id.ll_update_icon);
		ivUpdate=findViewById(R.id.iv_update_icon);
		ivAvater=(ImageView) findViewById(R.id.iv_avater);
		tvUserName=(TextView) findViewById(R.id.tv_username);
		ivCategoryIcon=(ImageView) findViewById(R.id.iv_finance_category_icon);
		tvFinanceAmt=(TextView) findViewById(R.id.tv_finance_amt);
		tvFinanceTime=(TextView) findViewById(R.id.tv_finance_time);
		tvFinanceCategory=(TextView) findViewById(R.id.tv_finance_category);
		tvFinanceClass=(TextView) findViewById(R.id.tv_finance_class);
		tvFinanceShop=(TextView) findViewById(R.id.tv_finance_shop);
		tvFinanceNote=(TextView) findViewById(R.id.tv_finance_note);
		llFinancePhoto=(LinearLayout) findViewById(R.id.ll_finance_photo);
		llEmotionsContainer=(LinearLayout) findViewById(R.id.ll_emotions_container);
		llFinanceEmotion=findViewById(R.id.ll_finance_emotion);
		tvFinanceEmotion=(TextView) findViewById(R.id.tv_finance_emotion);
		ivFinanceEmotion=(ImageView) findViewById(R.id.iv_finance_emotion); 
		lvComments=(ListView) findViewById(R.id.lv_finance_coments);
		tvReply=(TextView) findViewById(R.id.tv_reply);
		ipvPhotoBig=(ImageProgressView) findViewById(R.id.iv_finance_photo_big);
	    llPhotoSmall=(LinearLayout) findViewById(R.id.ll_finance_photo_small);
	    
	    ivNeedUpload=(ImageView) findViewById(R.id.iv_need_upload);
	    pbCommentLoading=findViewById(R.id.pb_comment_loading);
	    pbEmotionLoading=findViewById(R.id.pb_emotion_loading);
	    pbFinanceDetailLoading=findViewById(R.id.pb_finance_detail);
	    uploadingAnim=AnimationUtils.loadAnimation(this, R.anim.uploading);
	    tvAddTodo=(TextView) findViewById(R.id.tv_add_todo);
	    tvFinanceAt=findViewById(R.id.tv_finance_at);
	    llShare = findViewById(R.id.ll_share_weibo);
	    ivShareMode = (ImageView) findViewById(R.id.iv_share_mode);
	    // The confirmation dialog reports its choice through shareComfirmDissmiss when it closes.
	    shareComfirmDialog=new ShareComfirmDialog(this);
	    shareComfirmDialog.setOnDismissListener(shareComfirmDissmiss);
	    sendWeibo=new SendWeibo(this);
	    refreshRotate=AnimationUtils.loadAnimation(this, R.anim.refresh_rotate);
	}
	private void initClicks(){
		ivAvater.setOnClickListener(toUserActivity);
		tvUserName.setOnClickListener(toUserActivity);
		ivCategoryIcon.setOnClickListener(toMap);
		tvReply.setOnClickListener(commentClick);
		llFinanceEmotion.setOnClickListener(emotionClick);
		llEdit.setOnClickListener(toFinanceEditActivity);
		ipvPhotoBig.setOnClickListener(showBigImageClick);
		tvAddTodo.setOnClickListener(addTodoClick);
		tvFinanceShop.setOnClickListener(toShopDetail);
		// The refresh icon restarts the detail fetch; the detail listener disables it while a
		// fetch runs.
		llUpdateIcon.setOnClickListener(refreshClick);
		llShare.setOnClickListener(shareClick);
	}
	/**
	 * 共享相关
	 */
	private String getSharedString(){
		// Builds the share text: "I" + optionally "at" + the shop name (or "at here" when any
		// coordinate is nonzero) + "spent" + the amount text shown + yuan + a full stop. Displayed
		// text is reused so the formatting matches the screen.
		String shared=getString(R.string.i);
		if(!StringUtil.IsEmpty(tvFinanceShop.getText().toString()))
		{
			shared+=getString(R.string.text_main_at)+tvFinanceShop.getText().toString();
		}
		else if(mFinance.getFinanceLat()!=0||mFinance.getFinanceLon()!=0)
		{
			shared+=getString(R.string.text_main_at)+getString(R.string.here);
		}
		shared+=getString(R.string.spent)+tvFinanceAmt.getText().toString()+getString(R.string.text_main_yuan)+"。";
		return shared;
	}
	private OnClickListener shareClick=new OnClickListener() {
		public void onClick(View v) {
			// Shares straight away only when the record has photos and a nonzero shared flag.
			// Otherwise the dialog is told which of the two is missing and decides on dismiss.
			boolean havePhoto=true,canPublic=true;
			if(StringUtil.IsEmpty(mFinance.getFinancePhoto()))
				havePhoto=false;
			if(mFinance.getShared()==0)
				canPublic=false;
			if(havePhoto&&canPublic)
				shareFinance();
			else
				shareComfirmDialog.show(canPublic, havePhoto);
			
		}
	};
	private OnDismissListener shareComfirmDissmiss=new OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Shares only when the user confirmed in the dialog; a cancel does nothing.
			if(((ShareComfirmDialog)dialog).getToShare())
				shareFinance();
		}
	};
	private void shareFinance(){
		// With photos, they are joined into one bitmap in the background and the post is sent from
		// joinPhotoAdaper; without photos, the text is posted at once.
		if(!StringUtil.IsEmpty(mFinance.getFinancePhoto()))
    	{
        	pdLoaingPhoto=ProgressDialog.show(this, "", getString(R.string.loading_photos));
    		JoinFinancePhotoTask joinPhotoTask=new JoinFinancePhotoTask(mFinance,
    		ImageManageUtil.getBitmapFromRes(this, R.drawable.shared_image_border));
    		joinPhotoTask.setmTaskListener(joinPhotoAdaper);
    		joinPhotoTask.execute();
    	}
    	else
			try {
				String lon="",lat="";
				// Coordinates 0,0 count as "no location", so empty strings are sent instead.
				if(mFinance.getFinanceLat()!=0||mFinance.getFinanceLon()!=0)
				{
					lon=Double.toString(mFinance.getFinanceLon());
					lat=Double.toString(mFinance.getFinanceLat());
				}
				sendWeibo.sendWeibo(getSharedString(), "", lon, lat);
			} catch (WeiboException e) {
				// A failed post is only logged; no message is shown.
				LogUtil.recordException(this.toString(), e);
			}
	}
    private TaskAdapter joinPhotoAdaper=new TaskAdapter() {
    	@Override
		public void onPreExecute(GenericTask task) {
    		// The big view is blanked while the join runs; the first thumbnail is re-selected
    		// afterwards to restore it.
    		ipvPhotoBig.setImageBitmap(ImageManageUtil.getBitmapFromRes(FinanceDetailActivity.this, R.drawable.transparent));
			pdLoaingPhoto.show();
		}
    	@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
    		pdLoaingPhoto.dismiss();
    		try{
    		// The joined image is written to a new file in the image directory, and that path is
    		// attached to the post.
    		String fileName = SavePathUtil.getInstance().getImagePath()+FileUtil.getPhotoFileName()+".jpg";
    		Bitmap bmp = ((JoinFinancePhotoTask)task).getBitmap();
    		ImageManageUtil.resizeImage(bmp, fileName, bmp.getWidth(), bmp.getHeight(), 50);
    		// The bitmap is recycled once written; any use of it after this point would fail.
    		bmp.recycle();
    		llPhotoSmall.getChildAt(0).performClick();
    		String lon="",lat="";
    		if(mFinance.getFinanceLat()!=0||mFinance.getFinanceLon()!=0)
    		{
    			lon=Double.toString(mFinance.getFinanceLon());
    			lat=Double.toString(mFinance.getFinanceLat());
    		}
			sendWeibo.sendWeibo(getSharedString(), fileName, lon, lat);
    		}catch(Exception e)
    		{
    			LogUtil.recordException(this.toString(), e);
    			Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
    		}
    		
		}
		public String getName() {
    		return "JoinPhoto";
		}
	};
	private OnClickListener toMap=new OnClickListener() {
		public void onClick(View v)
		{
			Intent intent=new Intent(FinanceDetailActivity.this, SingleMapFinanceActivity.class);
			// mUserFinance is refreshed with the current record and owner before it is passed to
			// the map.
			mUserFinance.setFinance(mFinance);
			mUserFinance.setUser(mUser);
			intent.putExtra("finance_pass_value_tag", mUserFinance);
			// A linked shop with an id needs shop coordinates; otherwise the record's own
			// coordinates are used. When neither is nonzero, the tap does nothing.
			if(mFinance.getShop()!=null&&mFinance.getShop().getShopId()!=0)
			{
				if(mFinance.getShop().getShopLat()!=0||mFinance.getShop().getShopLon()!=0)
					startActivity(intent);
			}
			else
			{
				if(mFinance.getFinanceLat()!=0||mFinance.getFinanceLon()!=0)
				startActivity(intent);
			}
			
		}
	};
	private OnClickListener toUserActivity=new OnClickListener() {
		public void onClick(View v)
		{
			Intent intent=new Intent(FinanceDetailActivity.this, UserActivity.class);
			intent.putExtra("USER_PASS_VALUE_TAG", mUser);
			startActivity(intent);
		}
	};
	private OnClickListener showBigImageClick=PhotoDialog.getOnImageProgressViewClick();
	private OnClickListener emotionClick=new OnClickListener() {
		public void onClick(View v)
		{
			// On dismiss, an AddEmotionTask starts only if the user picked an emotion. Its
			// listener updates the icon and reloads the emotion list.
			EmotionDialog emotionDialog=new EmotionDialog(FinanceDetailActivity.this, llFinanceEmotion, mUserFinance,false);
			emotionDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					int emotionType=((EmotionDialog)dialog).getEmotionType();
					if(((EmotionDialog)dialog).getClicked())
					{
						AddEmotionTask addEmotionTask = new AddEmotionTask(mFinance.getFinanceId(),emotionType);
						addEmotionTask.setmTaskListener(new AddEmotionListener(emotionType,ivFinanceEmotion));
						addEmotionTask.execute();
					}
					
				}
			});
			emotionDialog.show();
		}
	};
	private OnClickListener toFinanceEditActivity=new OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent(FinanceDetailActivity.this, FinanceEditActivity.class);
			// For synced records, the local id is first found by server id, then the full local
			// row is reloaded so the editor gets the stored data.
			if(mFinance.getFinanceId()!=0)
				mFinance.setId(financeProvider.queryFinanceForFinancId(mFinance.getFinanceId()).getId());
			mFinance =financeProvider.queryFinance(mFinance.getId());
			intent.putExtra("finance_pass_value_tag", mFinance);
			startActivityForResult(intent, EDIT_CODE);
		}
	};
	private OnClickListener commentClick=new OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent(FinanceDetailActivity.this, CommentActivity.class);
			intent.putExtra("finance_pass_value_tag", mUserFinance.getFinance());
			// Request code 3025 has no case in onActivityResult; new comments come back through
			// the comment handler.
			startActivityForResult(intent, 3025);
		}
	};
	private OnClickListener toShopDetail=new OnClickListener() {
        public void onClick(View v) {
            // Does nothing when the record has no shop.
            if(mShop!=null)
            {
                Intent intent=new Intent(FinanceDetailActivity.this,ShopDetailActivity.class);
                intent.putExtra("SHOP", mShop);
                startActivity(intent);
            }
        }
    };
    private OnClickListener addTodoClick=new OnClickListener() {
        public void onClick(View v) {
            Intent intent=new Intent(FinanceDetailActivity.this, AddTodoActivity.class);
            intent.putExtra("finance_pass_value_tag", mUserFinance);
            startActivity(intent);
        }
    };
    private OnClickListener refreshClick=new OnClickListener() {
		public void onClick(View v) {
			// Same detail fetch as onCreate, only for records with a server id.
			if(mFinance.getFinanceId()!=0){
			          GetFinanceDetailTask getFinanceDetailTask=new GetFinanceDetailTask(mFinance.getFinanceId());
			          getFinanceDetailTask.setmTaskListener(getFinanceDetailListener);
			          getFinanceDetailTask.execute();
			}
		}
	};
	//listener
	private TaskAdapter getEmotionsListener= new TaskAdapter(){
		@Override
        public void onPreExecute(GenericTask task){
        	if(pbEmotionLoading!=null)
            pbEmotionLoading.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
			// Comments are fetched only after emotions load successfully. On failure the toast
			// shows and no comment fetch starts.
			if(result==TaskResult.OK)
			{
				mEmotions=((GetEmotionTask)task).getEmotions();
				showEmotions();
				getComments();
			}else
				Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
			if(pbEmotionLoading!=null)
			    pbEmotionLoading.setVisibility(View.GONE);
        }
        public String getName() {
            return "GetEmotions";
        }
	};
	
	
	private TaskAdapter getCommentsListener= new TaskAdapter(){
		@Override
        public void onPreExecute(GenericTask task){
        	// The spinner is shown only when no comments are on screen yet, so refreshes don't
        	// flash it over existing rows.
        	if(mComments!=null&&mComments.size()>0)
                pbCommentLoading.setVisibility(View.GONE);
            else
                pbCommentLoading.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
			if(result==TaskResult.OK)
			{
				// On failure the old list is kept and rebuilt below, so earlier comments stay
				// visible.
				mComments.clear();
				mComments.addAll(((GetCommentsTask)task).getComments());
			}else
				Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
			// Entries with id -1 are dropped before the unsent ones are prepended, so queued
			// comments appear once. The index steps back after each removal so the next item isn't
			// skipped, e.g. [-1,5,-1,7] becomes [5,7].
			for(int i=0;i<mComments.size();i++)
			{
					if(mComments.get(i).getCommentId()==-1)
					{
						mComments.remove(i);
						i--;
					}
			}
			// Unsent comments for this record go at the top, ahead of server comments.
			mComments.addAll(0,GetcaiApplication.getUnsentComments(mFinance.getFinanceId()));
			showComments();
			pbCommentLoading.setVisibility(View.GONE);
        }
        public String getName() {
            return "GetComments";
        }
	};
	private TaskAdapter getFinanceDetailListener= new TaskAdapter(){
		@Override
		public void onPreExecute(GenericTask task) {
			// Spinner and endless rotation run until the task ends; the refresh icon is disabled
			// to prevent overlapping fetches.
			pbFinanceDetailLoading.setVisibility(View.VISIBLE);
			refreshRotate.setRepeatCount(Animation.INFINITE);
			ivUpdate.startAnimation(refreshRotate);
			llUpdateIcon.setEnabled(false);
		}
		@Override
		public void onCancelled(GenericTask task) {
			pbFinanceDetailLoading.setVisibility(View.GONE);
			// A repeat count of 0 lets the current rotation cycle finish instead of cutting it
			// off.
			refreshRotate.setRepeatCount(0);
			llUpdateIcon.setEnabled(true);
		}
		@Override
        public void onPostExecute(GenericTask task, TaskResult result) {
			refreshRotate.setRepeatCount(0);
			llUpdateIcon.setEnabled(true);
			if(result==TaskResult.OK)
			{
				//update
				 mUser=((GetFinanceDetailTask)task).getUser();
				 // For the owner, the local row stays authoritative and only the comment count,
				 // emotion count and emotion type come from the server. Without a local id, the
				 // row is looked up by the server id. Other users get the server copy.
				 if(mUser!=null&&mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId()){
					 if(mFinance.getId()!=0){
					mFinance=financeProvider.queryFinance(mFinance.getId());
					mFinance.setCommentCnt(((GetFinanceDetailTask)task).getFinance().getCommentCnt());
					mFinance.setEmotionCnt(((GetFinanceDetailTask)task).getFinance().getEmotionCnt());
				    mFinance.setEmotionType(((GetFinanceDetailTask)task).getFinance().getEmotionType());
					 }
					 else{
						 mFinance=((GetFinanceDetailTask)task).getFinance();
						 mFinance=financeProvider.queryFinanceForFinancId(mFinance.getFinanceId());
					 }
				 }
				 else
					 mFinance=((GetFinanceDetailTask)task).getFinance();
				 // mShop must follow the replaced record before the views are redrawn.
				 mShop=mFinance.getShop();
				showUserFinanceInfo();
			}else
				Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
			pbFinanceDetailLoading.setVisibility(View.GONE);
			//Emotions
			getEmotions();
        }
        public String getName() {
            return "getFinanceDetail";
        }
	};
	/**
	 * Listener for AddEmotionTask that keeps the chosen type and the icon view to update.
	 */
	private class AddEmotionListener extends TaskAdapter{
		private int emotionType;
		private ImageView iv;
		public AddEmotionListener(int emotionType,ImageView iv){
			this.emotionType=emotionType;
			this.iv=iv;
		}
		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if(result==TaskResult.OK)
			{
				// Type -1 leaves the icon unchanged; on any success the list is refetched so the
				// count and avatars update.
				if(emotionType!=-1)
				iv.setImageBitmap(ImageManageUtil.getEmotion(emotionType));
				getEmotions();
			}
			super.onPostExecute(task, result);
		}
		public String getName() {
			return "AddEmotion";
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Another activity may have replaced the application's comment handler, so this one is
		// registered again on return.
		GetcaiApplication.setCommentHandler(commentHandler);
		switch(requestCode)
		{
		case (EDIT_CODE):
			if (resultCode == RESULT_OK)
			{
				// The edited record comes back from the editor and is marked not uploaded. Only
				// the owner can edit, so both users are reset to the logged-in user.
				mFinance=(Finance) data.getExtras().getSerializable("finance_pass_value_tag");
				mFinance.setUpload(false);
				mUser=GetcaiApplication.getUserForPre();
				mCurrentUser=GetcaiApplication.getUserForPre();
				showUserFinanceInfo();
				getcaiApplication.synchronousTaskListener.regisetActivity(this);
				// Re-registers for sync callbacks, then starts the upload of the edit.
				getcaiApplication.doEditFinanceTask(FinanceDetailActivity.this);
				// Simulates back so the edited record is returned to the caller and this screen
				// closes. The null event is never read in the back branch.
				this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		}
	}
	private Handler commentHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 triggers a comment reload; other codes are ignored.
			switch(msg.what)
			{
				case 1:getComments();
				break;
			}
			
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The owner's counts are saved locally only when the record has both a server id and a
			// local id.
			if(mUser!=null&&mCurrentUser!=null&&mUser.getUserId()==mCurrentUser.getUserId()&&mFinance.getFinanceId()!=0&&mFinance.getId()!=0)
				financeProvider.updateEmotionAndComment(mFinance.getId(), mFinance.getEmotionCnt(), mFinance.getCommentCnt());
			// Back always returns mFinance with RESULT_OK, so the caller can refresh its copy, and
			// then finishes.
			Bundle bundle = new Bundle();
            bundle.putSerializable("finance_pass_value_tag", mFinance);
            Intent mIntent = new Intent();
            mIntent.putExtras(bundle);
            setResult(RESULT_OK,mIntent);
			result = true;
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Thumbnail listener for one photo name. The full-size URL and local save path are fixed when
	 * the listener is built, from the server id at that time.
	 */
	private class OnImageSelectorClick implements android.view.View.OnClickListener{
        private String url;
        private String fileName;
        private String name;
        private String saveFileName;
        public OnImageSelectorClick(String name){
            this.name=name;
            fileName=this.name+".jpg";
            url=GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE+mFinance.getFinanceId()+"/"+this.name+"/";
            saveFileName=photoPath+fileName;
        }
        public void onClick(View v) {
            // Loads the full image into the big view, passing the local file path and the URL to
            // the view's download method.
            ipvPhotoBig.dowloadImage(saveFileName, url);
            // The tapped thumbnail is found by view identity and highlighted; the other four slots
            // get the unselected background.
            for(int i=0;i<5;i++){
                ImageView iv = (ImageView) llPhotoSmall.getChildAt(i);
                if(iv==(ImageView)v)
                    iv.setBackgroundResource(R.drawable.image_view_background);
                else
                    iv.setBackgroundResource(R.drawable.image_view_background_unselected);
            }
        }
    }
	@Override
	protected void onResume() {
	// Handler is registered again on resume, since another screen may have taken it over.
	GetcaiApplication.setCommentHandler(commentHandler);
		super.onResume();
	}
	@Override
	protected void onRestart() {
		GetcaiApplication.setCommentHandler(commentHandler);
		super.onRestart();
	}
	public void halderShardData(Synchronous s) {
		// Progress is handled only while the upload badge is visible and the sync is running.
		if(ivNeedUpload.getVisibility()==View.VISIBLE&&s.isRunning())
		{
			// The badge animates only when the sync reports this record's local id.
			if(s.getId()==mFinance.getId())
				ivNeedUpload.startAnimation(uploadingAnim);
			// Type 6 hides the badge and marks the record uploaded; this check does not require
			// the id match above.
			if(s.getType()==6){
				ivNeedUpload.clearAnimation();
				ivNeedUpload.setVisibility(View.INVISIBLE);
				mFinance.setUpload(true);
			}
		}
		Log.e(this.toString(), "getCurrentTotal:"+s.getCurrentTotal()+",getTotal:"+s.getTotal()+",getType:"+s.getType()+",getFinanceId:"+s.getId());
	}
}
