package com.drarivex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.Todo;
import com.drarivex.android.model.User;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.GetFinanceDetailTask;
import com.drarivex.android.task.GetShopDetailTask;
import com.drarivex.android.task.GetTodoDetailTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoDialog;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TodoDetailActivity extends Activity {
    /**
     * Starts as the Serializable extra and is replaced by the server copy whenever
     * GetTodoDetailTask succeeds; every render method reads from it, and onCreate finishes the
     * activity before any of them run if it is null.
     */
    private Todo mTodo;
    
    /**
     * Set only in the OK branch of getFinanceDetailListener, together with mFinanceUser; both stay
     * null until that branch has run.
     */
    private Finance mFinance;
    private User mFinanceUser;
    /**
     * Built in onCreate on the application's database helper and used to turn a finance category
     * id into its name from local storage.
     */
    private FinanceCategoryProvider mFinanceCategoryProvider;
    
    /**
     * Set only in the OK branch of getShopDetailListener.
     */
    private Shop mShop;
  
    /**
     * Names of the finance photos whose flag is 1, in string order; index i feeds thumbnail child
     * i, and the list is cleared on each render so a refresh does not append duplicates.
     */
    private List<String> imageNames = new ArrayList<String>();

    private GetcaiApplication getcaiApplication;
	private GetcaiDatabaseHelper getCaiDbHelper;

	private TextView tvTitleBarUserName;  
    private TextView tvAddTodo;
    private ImageView ivTitleBarAvater;
    
    private View llUpdateIcon;
    private View ivUpdateIcon;
    
    private Animation refreshRotate;
    
    // todo info
    private TextView tvTodoTime;
    private TextView tvTodoNote;
    private LinearLayout llTodoFinanceInfo;
    private LinearLayout llTodoShopInfo;
    private TextView tvTodoUserName;
    private TextView tvTodoShopName;
    private View llTodoDetailContainer;
    private View pbTodoDetailLoading;
    
    // finance info
    private ImageView ivFinanceAvater;
    private ImageView ivCategoryIcon;
    private TextView tvFinanceAmt;
    private TextView tvFinanceTime;
    private TextView tvFinanceCategory;
    private TextView tvFinanceClass;
    private TextView tvFinanceNote;
    private TextView tvFinanceShop;
    private LinearLayout llFinancePhoto;
    private ImageProgressView ipvPhotoBig;
    private LinearLayout llPhotoSmall;
    private View llFinanceDetailContainer;
    private View pbFinanceDetailLoading;
    private View llFinanceDetail;
    private View llFinanceAuthFailed;
    private TextView tvFinanceAuthFailedUsername;
    
    //shop info
    private View llShopDetailContainer;
    private View pbShopDetailLoading;
    private View llShopDetail;
    private ImageView ivShopPhoto;
    private TextView tvShopAddress;
    private TextView tvShopName;
    private TextView tvShopAvgRate;
    private RatingBar rbShopAvgRate;
    private RatingBar rbShopUserRate;
    /**
     * One decimal place for the average shop rating, e.g. 3.46 becomes "3.5".
     */
    private DecimalFormat rateFormate = new DecimalFormat("0.0");
    
    /**
     * Drives the whole-screen loading state for GetTodoDetailTask, whether started from onCreate
     * or from the refresh button.
     */
    private TaskAdapter getTodoDetailListener = new TaskAdapter() {
        
        @Override
        public void onPreExecute(GenericTask task) {
            llTodoDetailContainer.setVisibility(View.GONE);
            pbTodoDetailLoading.setVisibility(View.VISIBLE);
            refreshRotate.setRepeatCount(Animation.INFINITE);
            ivUpdateIcon.startAnimation(refreshRotate);
            // Disabling the refresh container keeps a second tap from starting an overlapping
            // fetch while this one runs.
            llUpdateIcon.setEnabled(false);
        }
        
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            llUpdateIcon.setEnabled(true);
            llFinanceDetailContainer.setVisibility(View.GONE);
            refreshRotate.setRepeatCount(0);
            if (result == TaskResult.OK) {
                // The cast holds because this listener is attached only to GetTodoDetailTask
                // instances, in onCreate and refreshClick.
                mTodo = (Todo) ((GetTodoDetailTask)task).getResult();
                show();
            } else {
                // On failure mTodo is left as it was, so the container shown below keeps whatever
                // was rendered earlier.
                Toast.makeText(getApplicationContext(), R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
            }
            // Runs on both outcomes, so the spinner never stays up after the task reports back.
            llTodoDetailContainer.setVisibility(View.VISIBLE);
            pbTodoDetailLoading.setVisibility(View.GONE);
        }

        @Override
        public String getName() {
            return "GetTodoDetail";
        }        
    };
    /**
     * Handles the three outcomes of a finance fetch: the full detail, an auth-failed panel, or
     * hiding the finance section.
     */
    private TaskAdapter getFinanceDetailListener = new TaskAdapter() {
        
        @Override
        public void onPreExecute(GenericTask task) {
            // The section opens with only its spinner visible; both inner panels stay hidden until
            // a result arrives.
            llFinanceDetailContainer.setVisibility(View.VISIBLE);
            pbFinanceDetailLoading.setVisibility(View.VISIBLE);
            llFinanceDetail.setVisibility(View.GONE);
            llFinanceAuthFailed.setVisibility(View.GONE);
        }
        
        @Override
        public void onCancelled(GenericTask task) {
            // On cancel only the spinner is hidden, so the section stays open with both inner
            // panels empty.
            pbFinanceDetailLoading.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            pbFinanceDetailLoading.setVisibility(View.GONE);
            if (result == TaskResult.OK) {
                llFinanceAuthFailed.setVisibility(View.GONE);
                llFinanceDetail.setVisibility(View.VISIBLE);
                // The user is stored before rendering because showFinanceDetailUser reads
                // mFinanceUser; the photo strip is rendered last.
                mFinanceUser = ((GetFinanceDetailTask)task).getUser(); 
                mFinance = ((GetFinanceDetailTask)task).getFinance();
                showFinanceDetailUser();
                showFinanceDetailFinance();
                showFinanceDetailPhoto();
            } else if (result == TaskResult.AUTH_ERROR) {
                llFinanceDetail.setVisibility(View.GONE);
                llFinanceAuthFailed.setVisibility(View.VISIBLE);
                tvFinanceAuthFailedUsername.setText(mTodo.getFinanceUserName());
                tvFinanceAuthFailedUsername.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        User user = new User();
                        user.setUserName(mTodo.getFinanceUserName());
                        user.setUserId(mTodo.getFinanceUserId());
                        Intent intent = new Intent(TodoDetailActivity.this,UserActivity.class);
                        intent.putExtra("USER_PASS_VALUE_TAG", user);
                        startActivity(intent);
                    }
                });
            } else {
                // Any other result closes the whole finance section and shows the network error
                // toast.
                llFinanceDetailContainer.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public String getName() {
            return "getFinanceDetail";
        }        
    };
    
    /**
     * Same pattern for GetShopDetailTask, except that cancel and failure both close the shop
     * section entirely.
     */
    private TaskAdapter getShopDetailListener = new TaskAdapter() {
        
        @Override
        public void onPreExecute(GenericTask task) {
            llShopDetailContainer.setVisibility(View.VISIBLE);
            pbShopDetailLoading.setVisibility(View.VISIBLE);
            llShopDetail.setVisibility(View.GONE);
        }
        
        @Override
        public void onCancelled(GenericTask task) {
            llShopDetailContainer.setVisibility(View.GONE);
            pbShopDetailLoading.setVisibility(View.GONE);
            llShopDetail.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            // The container is opened first; the error branch below closes it again.
            llShopDetailContainer.setVisibility(View.VISIBLE);
            pbShopDetailLoading.setVisibility(View.GONE);
            if (result == TaskResult.OK) {
                llShopDetail.setVisibility(View.VISIBLE);
                mShop = ((GetShopDetailTask)task).GetShop();
                showShopDetailInfo();
            } else {
                llShopDetail.setVisibility(View.GONE);
                llShopDetailContainer.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.login_status_network_or_connection_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public String getName() {
            return "GetShopDetail";
        }        
    };
    
    private View.OnClickListener addTodoClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TodoDetailActivity.this,AddTodoActivity.class);
            if (mTodo.getTodoType() == 0) {
                UserFinance userFinance = new UserFinance();
                userFinance.setUser(mFinanceUser);
                userFinance.setFinance(mFinance);
                intent.putExtra("finance_pass_value_tag", userFinance);
            } else if (mTodo.getTodoType() == 1) {
                intent.putExtra("SHOP", mShop);
            }
            startActivity(intent);
        }
    };
    
    private View.OnClickListener refreshClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            GetTodoDetailTask getTodoDetail = new GetTodoDetailTask(mTodo.getTodoID());
            getTodoDetail.setmTaskListener(getTodoDetailListener);
            getTodoDetail.execute(new TaskParams[0]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_detail_activity);
        
        
        Bundle bundle = getIntent().getExtras();
        if ( bundle != null){
            mTodo = (Todo) bundle.getSerializable("TODO_PASS_VALUE_TAG");
        }
        if (bundle == null || mTodo == null){
            finish();
            return;
        }
        // Must run before any render or task start, because the listeners and show() use the views
        // bound there.
        initView();
        
        getcaiApplication = (GetcaiApplication)getApplication();
        getCaiDbHelper = getcaiApplication.getDbHelper();
        
        // The provider needs the application's database helper, so it is created only after
        // getcaiApplication is read.
        mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
        
        if (mTodo.getTodoTime() == null || mTodo.getUserId() == 0) {
            GetTodoDetailTask getTodoDetail = new GetTodoDetailTask(mTodo.getTodoID());
            getTodoDetail.setmTaskListener(getTodoDetailListener);
            getTodoDetail.execute(new TaskParams[0]);
        }
        
        // Both branches can run: with a time present but user id 0, the partial data is shown now
        // and redrawn when the fetch succeeds; with no time, only the fetch runs and rendering
        // waits for its listener.
        if (mTodo.getTodoTime() != null) {
            show();
        }
    }
    
    /**
     * Finance takes priority: when both ids are nonzero only the finance section is shown, and the
     * shop task is never started.
     */
    private void show() {   
        showTodoDetail(); 
        if (mTodo.getFinanceId() != 0) {
            llFinanceDetailContainer.setVisibility(View.VISIBLE);
            llShopDetailContainer.setVisibility(View.GONE);
            showFinanceDetail(); 
        } else if (mTodo.getShopid() != 0) {
            llFinanceDetailContainer.setVisibility(View.GONE);
            llShopDetailContainer.setVisibility(View.VISIBLE);
            showShopDetail();
        }
        
    }
    
    private void showTodoDetail() {
        if (mTodo.getShopid() == 0 && mTodo.getFinanceId() == 0) {
            tvAddTodo.setVisibility(View.GONE);
        } else if (mTodo.getUserId() != 0 && mTodo.getUserId() != GetcaiApplication.getUserForPre().getUserId()) {
            ((RelativeLayout.LayoutParams)llUpdateIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ((RelativeLayout.LayoutParams)llUpdateIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.tv_add_todo);
            tvAddTodo.setVisibility(View.VISIBLE);
            if (mTodo.getTodoType() == 0) {
                tvAddTodo.setText(R.string.todo_want);
            } else if (mTodo.getTodoType() == 1) {
                tvAddTodo.setText(R.string.todo_goto);
            }
        } else {
            ((RelativeLayout.LayoutParams)llUpdateIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            tvAddTodo.setVisibility(View.GONE);
        }
                
        // Repeated here because show() can run straight from onCreate, where no listener has
        // switched the loading state.
        llTodoDetailContainer.setVisibility(View.VISIBLE);
        pbTodoDetailLoading.setVisibility(View.GONE);
        
        if (mTodo.getFinanceId() != 0) {
            llTodoFinanceInfo.setVisibility(View.VISIBLE);
            tvTodoUserName.setText(mTodo.getFinanceUserName());
        } else {
            llTodoFinanceInfo.setVisibility(View.GONE);
        }
        
        if (mTodo.getShopid() != 0) {
            llTodoShopInfo.setVisibility(View.VISIBLE);
            tvTodoShopName.setText(mTodo.getShopName());
        } else {
            llTodoShopInfo.setVisibility(View.GONE);
        }
        
        tvTodoTime.setText(DateTimeUtil.getRelativeDate(mTodo.getTodoTime()));
        
        if (!StringUtil.IsEmpty(mTodo.getTodoNote())) {
            tvTodoNote.setText(mTodo.getTodoNote());
            tvTodoNote.setVisibility(View.VISIBLE);
        } else {
            tvTodoNote.setVisibility(View.GONE);
        }
        
        // A non-empty avatar is loaded by the shared image worker from the avatar base URL plus
        // user id plus "/"; otherwise gender 1 gets the boy placeholder and any other value the
        // girl one.
        if (!StringUtil.IsEmpty(mTodo.getAvatar())) {
            String photoPath = SavePathUtil.getInstance().getImagePath();
            String avaterFileName = mTodo.getAvatar()+".jpg";
            String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + mTodo.getUserId() + "/";
            String saveFileName = photoPath + avaterFileName;
            GetcaiApplication.mImageWorker.loadImage(avaterUrl, ivTitleBarAvater);
        } else {
            if (mTodo.getGender() == 1) {
                ivTitleBarAvater.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.blank_boy));
            } else {
                ivTitleBarAvater.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.blank_girl));
            }
        }
        
        // An empty name clears the text so a refresh never leaves an earlier user's name behind.
        if (!StringUtil.IsEmpty(mTodo.getUsrName())) {
            tvTitleBarUserName.setText(mTodo.getUsrName());
        } else {
            tvTitleBarUserName.setText("");
        }
    }
    
    /**
     * Starts the finance fetch; all rendering of the finance section happens in
     * getFinanceDetailListener.
     */
    private void showFinanceDetail() {
        if (mTodo.getFinanceId() != 0) {
            GetFinanceDetailTask getFinanceDetailTask = new GetFinanceDetailTask(mTodo.getFinanceId());
            getFinanceDetailTask.setmTaskListener(getFinanceDetailListener);
            getFinanceDetailTask.execute(new TaskParams[0]);
        }
    }
    
    /**
     * Same avatar rules as the title bar, applied to the finance owner returned by the finance
     * task.
     */
    private void showFinanceDetailUser() {
        if (!StringUtil.IsEmpty(mFinanceUser.getAvatarUrl())) {
            String avaterFileName = mFinanceUser.getAvatarUrl()+".jpg";
            String avaterUrl = GetcaiSettings.GET_CAI_URL.GET_AVATAR_URL + mFinanceUser.getUserId() + "/";
            String photoPath = SavePathUtil.getInstance().getImagePath();
            String saveFileName = photoPath + avaterFileName;
            GetcaiApplication.mImageWorker.loadImage(avaterUrl, ivFinanceAvater);
        } else {
            if (mFinanceUser.getGender() == 1){
                ivFinanceAvater.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.blank_boy));
            } else {
                ivFinanceAvater.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.blank_girl));
            }
        }
    }
    
    private void showFinanceDetailFinance() {
        if (mFinance != null) {
            // show category icon
            Drawable categroyIct = ImageManageUtil.getDrawableFromAsset(TodoDetailActivity.this,getResources().getString(R.string.finance_category_icon_prefix) + Integer.toString(mFinance.getFinanceCategoryId()) + ".png");
            // The icon is looked up in assets as the prefix string plus category id plus ".png",
            // e.g. id 12 gives prefix + "12.png"; a missing asset falls back to the "none"
            // drawable.
            if (categroyIct != null) {
                ivCategoryIcon.setImageDrawable(categroyIct);
            } else {
                ivCategoryIcon.setImageBitmap(ImageManageUtil.getBitmapFormRes(R.drawable.finance_category_none));
            }
            // Double.MIN_VALUE is treated as "no amount" and shown as blank text.
            if (mFinance.getFinanceAmt() != Double.MIN_VALUE) {
                tvFinanceAmt.setText(StringUtil.formateDoubleToMoneyString(mFinance.getFinanceAmt()));   
            } else {           
                tvFinanceAmt.setText("");
            }
            if (mFinance.getFinanceTime() != null) {
                tvFinanceTime.setText(DateTimeUtil.getRelativeDate(mFinance.getFinanceTime()));
            } else {
                tvFinanceTime.setText("");
            }
            // The name comes from the local category table; when no row matches, the label is left
            // unchanged rather than cleared.
            FinanceCategory financeCategory = mFinanceCategoryProvider.queryFinanceCategory(mFinance.getFinanceCategoryId());
            if (financeCategory != null) {
                tvFinanceCategory.setText(financeCategory.getFinanceCategoryName());
            } 
            // The class also colours the amount text, and any value other than 0 is shown as
            // incoming.
            if (mFinance.getFinanceClass() == 0) { //0为支出，1为收入
                tvFinanceClass.setText(R.string.outgoing);
                tvFinanceAmt.setTextColor(getResources().getColor(R.color.outgoing_text));
            } else {
                tvFinanceClass.setText(R.string.incoming);
                tvFinanceAmt.setTextColor(getResources().getColor(R.color.incoming_text));
            }
            if (!StringUtil.IsEmpty(mFinance.getFinanceNote())) {
                TextHelperUtil.setUserText(tvFinanceNote,mFinance.getFinanceNote());
                tvFinanceNote.setVisibility(View.VISIBLE); 
            } else {
                tvFinanceNote.setVisibility(View.GONE);
            }
            
            // The shop line is shown only when the finance has a shop with a non-empty name,
            // prefixed by the "at" string.
            String shopName = "";
            Shop shop = mFinance.getShop();
            if (shop != null){
                shopName = shop.getShopName();
            }
            if (!StringUtil.IsEmpty(shopName)) {
                tvFinanceShop.setText(getResources().getString(R.string.text_main_at) + shopName);
                tvFinanceShop.setVisibility(View.VISIBLE);
            } else {
                tvFinanceShop.setVisibility(View.GONE);
            }
            
            // The owner is attached to mFinance at tap time, so the object passed to
            // PicDetailActivity carries both.
            llFinanceDetail.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TodoDetailActivity.this,PicDetailActivity.class);
                    mFinance.setUser(mFinanceUser);
                    intent.putExtra("picommon_pass_value", mFinance);
                    
                    startActivity(intent);
                }
            });
        }

    }
    
    /**
     * The photo field holds entries separated by ';', each "name,flag", and only flag 1 is kept:
     * "a1,1;b2,0;c3,1" gives [a1, c3]. An entry without a numeric second field throws during
     * parsing.
     */
    private void showFinanceDetailPhoto() {
        if (!StringUtil.IsEmpty(mFinance.getFinancePhoto())) {
            String photoPath = SavePathUtil.getInstance().getImagePath();           
            imageNames.clear();
            String photos[] = mFinance.getFinancePhoto().split(";");
            for (String pc : photos) {
                if (Integer.valueOf(pc.split(",")[1]) == 1) {
                    imageNames.add(pc.split(",")[0]);
                }
            }
            int size = imageNames.size();
            if (size > 0) {
                llFinancePhoto.setVisibility(View.VISIBLE);
                ipvPhotoBig.setOnClickListener(PhotoDialog.getOnImageProgressViewClick());
                // The big photo is made square from the space left beside the thumbnail column,
                // e.g. 720 - 120 - 20 gives 580 by 580.
                ipvPhotoBig.getLayoutParams().width = llFinanceDetailContainer.getWidth() - llPhotoSmall.getLayoutParams().width - 20;
                ipvPhotoBig.getLayoutParams().height = ipvPhotoBig.getLayoutParams().width;
            } else {
                llFinancePhoto.setVisibility(View.GONE);
            }
            // The layout provides five thumbnail slots; the first size slots get images and the
            // rest become INVISIBLE so they keep their space, and names beyond the fifth are not
            // shown.
            for (int i = 0; i < 5; i++) {
                ImageView imageView = (ImageView)llPhotoSmall.getChildAt(i);
                if (i < size) {
                    imageView.setVisibility(View.VISIBLE);
                    String imageName = imageNames.get(i);
                    String fileName = "s_" + imageName + ".jpg";
                    // Thumbnails use the finance image base, finance id and photo name followed by
                    // the preview suffix, while OnImageSelectorClick builds the same path without
                    // the suffix.
                    String url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + mFinance.getFinanceId() + "/" + imageName + "/"
                            + GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE;
                    String saveFileName = photoPath + fileName;
                    GetcaiApplication.mImageWorker.loadImage(url, imageView);
                    imageView.setOnClickListener(new OnImageSelectorClick(imageName));
                }else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            // A programmatic click on the first slot loads its full image into the big view and
            // marks it selected.
            llPhotoSmall.getChildAt(0).performClick();
        } else {
            llFinancePhoto.setVisibility(View.GONE);
        }
    }
    
    /**
     * Starts the shop fetch; rendering happens in getShopDetailListener.
     */
    private void showShopDetail() {
        if (mTodo.getShopid() != 0) {
            GetShopDetailTask getShopDetail = new GetShopDetailTask(mTodo.getShopid());
            getShopDetail.setmTaskListener(getShopDetailListener);
            getShopDetail.execute(new TaskParams[0]);
        }
    }
    
    private void showShopDetailInfo() {
        showText(tvShopName,mShop.getShopName());
        showText(tvShopAddress,mShop.getShopAddress());
        
        Bitmap bitmap = null;
        // The shop icon is based on the first category id in the shop's list; an empty list or no
        // matching bitmap falls back to id -1.
        if (!StringUtil.IsEmpty(mShop.getFinanceCategoryList())) {
            bitmap = ImageManageUtil.getFinanceCateforyID(StringUtil.getFirstFinanceCategoryId(mShop.getFinanceCategoryList()));
        }
        if (bitmap == null) {
           bitmap = ImageManageUtil.getFinanceCateforyID(-1);
        }
        
        ivShopPhoto.setImageBitmap(bitmap);
        // The average rating is shown both as one-decimal text and as stars, and the user's own
        // rating on a second bar; both are narrowed to float for RatingBar.
        tvShopAvgRate.setText(rateFormate.format(mShop.getRate()));
        rbShopAvgRate.setRating((float)mShop.getRate());
        rbShopUserRate.setRating((float)mShop.getUserRate());
        
        llShopDetail.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TodoDetailActivity.this,ShopDetailActivity.class);
                intent.putExtra("SHOP", mShop);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Binds every view field and wires the add and refresh listeners; it must follow
     * setContentView, and it also loads the refresh animation.
     */
    private void initView() {
        ivTitleBarAvater = (ImageView)findViewById(R.id.iv_title_bar_avater);
        tvTitleBarUserName = (TextView)findViewById(R.id.tv_title_bar_user_name);
        tvAddTodo = (TextView)findViewById(R.id.tv_add_todo);
        llUpdateIcon = findViewById(R.id.ll_update_icon);
        ivUpdateIcon = findViewById(R.id.iv_update_icon);
        
        llTodoDetailContainer = findViewById(R.id.ll_todo_detail_container);
        pbTodoDetailLoading = findViewById(R.id.pb_todo_detail_loading);
        
        tvTodoTime = (TextView)findViewById(R.id.tv_todo_time);
        llTodoFinanceInfo = (LinearLayout)findViewById(R.id.ll_todo_finance_info);
        tvTodoUserName = (TextView)findViewById(R.id.tv_todo_username);
        tvTodoNote = (TextView)findViewById(R.id.tv_todo_note);
        llTodoShopInfo = (LinearLayout)findViewById(R.id.ll_todo_shop_info);
        tvTodoShopName = (TextView)findViewById(R.id.tv_todo_shop_name);
        
        llFinanceDetailContainer = findViewById(R.id.ll_todo_finance_detail_container);
        pbFinanceDetailLoading = findViewById(R.id.pb_todo_finance_detail_loading);
        llFinanceDetail = findViewById(R.id.ll_todo_finance_detail);
        
        ivFinanceAvater = (ImageView)findViewById(R.id.iv_finance_user_avater);
        ivCategoryIcon = (ImageView)findViewById(R.id.iv_finance_category_icon);
        tvFinanceAmt = (TextView)findViewById(R.id.tv_finance_amt);
        tvFinanceTime = (TextView)findViewById(R.id.tv_finance_time);
        tvFinanceCategory = (TextView)findViewById(R.id.tv_finance_category);
        tvFinanceClass = (TextView)findViewById(R.id.tv_finance_class);
        tvFinanceShop = (TextView)findViewById(R.id.tv_finance_shop);
        tvFinanceNote = (TextView)findViewById(R.id.tv_finance_note);
        llFinancePhoto = (LinearLayout)findViewById(R.id.ll_finance_photo);
        ipvPhotoBig = (ImageProgressView)findViewById(R.id.iv_finance_photo_big);
        llPhotoSmall = (LinearLayout)findViewById(R.id.ll_finance_photo_small);
        
        llFinanceAuthFailed = findViewById(R.id.ll_todo_finance_auth_failed);
        tvFinanceAuthFailedUsername = (TextView)findViewById(R.id.tv_todo_finance_auth_failed_username);
        
        llShopDetailContainer = findViewById(R.id.ll_todo_shop_detail_container);
        pbShopDetailLoading = findViewById(R.id.pb_todo_shop_detail_loading);
        llShopDetail = findViewById(R.id.ll_todo_shop_detail);
        ivShopPhoto = (ImageView)findViewById(R.id.iv_shop_photo);
        tvShopAddress = (TextView)findViewById(R.id.tv_shop_address);
        tvShopName = (TextView)findViewById(R.id.tv_shop_name);
        tvShopAvgRate = (TextView)findViewById(R.id.tv_shop_rate);
        rbShopAvgRate = (RatingBar)findViewById(R.id.rb_shop_rate);
        rbShopUserRate = (RatingBar)findViewById(R.id.rb_shop_user_rate);
        
        tvAddTodo.setOnClickListener(addTodoClick);
        llUpdateIcon.setOnClickListener(refreshClick);
        
        refreshRotate = AnimationUtils.loadAnimation(TodoDetailActivity.this, R.anim.refresh_rotate);
    }
    
    /**
     * One instance per thumbnail; it fixes the full-size URL and local file path when constructed,
     * using the finance id current at that time.
     */
    private class OnImageSelectorClick implements View.OnClickListener{
        private String url;
        private String photoPath = SavePathUtil.getInstance().getImagePath();
        private String fileName;
        private String saveFileName;
        private String name;
        public OnImageSelectorClick(String aName){
            name = aName;
            fileName = name + ".jpg";
            url = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + mFinance.getFinanceId() + "/" + name + "/";
            saveFileName = photoPath + fileName;           
        }
        @Override
        public void onClick(View v) {
            // Loads the full image into the big view, then highlights only the tapped thumbnail,
            // found by reference comparison among the five slots.
            ipvPhotoBig.dowloadImage(saveFileName, url);
            for (int i = 0; i < 5; i++) {
                ImageView imageView = (ImageView)llPhotoSmall.getChildAt(i);
                if (imageView == (ImageView)v) {
                    imageView.setBackgroundResource(R.drawable.image_view_background);
                } else {
                    imageView.setBackgroundResource(R.drawable.image_view_background_unselected);
                }
            }
        }        
    }
    
    /**
     * Empty text both hides the view and clears it, so no stale value shows if it is made visible
     * later.
     */
    private void showText(TextView textView, String text) {
        if (!StringUtil.IsEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    /**
     * Back is consumed here and returns true after finishing; every other key goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            onBackPressed();
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
