/*
 * Binds a list of Finance records to list_item_friend_finance rows: category, shop, class, amount,
 * relative time, category icon, comment and emotion counts, and up to five uploaded photos.
 * getView reuses rows through a ViewHolder kept in the view tag and attaches fresh click listeners
 * on every bind. Tapping the emotion area opens an EmotionDialog, and its dismiss listener writes
 * the dialog's Finance back into the shared list, then starts an AddEmotionTask whose listener
 * swaps the row icon when the task returns OK. Tapping a thumbnail loads that image into the large
 * ImageProgressView and highlights it, and tapping the comment area opens PicDetailActivity with
 * the record.
 */
package com.drarivex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.PicDetailActivity;
import com.drarivex.android.R;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.db.GetcaiDatabaseHelper;
import com.drarivex.android.model.Finance;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.model.Shop;
import com.drarivex.android.model.UserFinance;
import com.drarivex.android.task.AddEmotionTask;
import com.drarivex.android.task.GenericTask;
import com.drarivex.android.task.TaskAdapter;
import com.drarivex.android.task.TaskParams;
import com.drarivex.android.task.TaskResult;
import com.drarivex.android.ui.base.EmotionDialog;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoDialog;
import com.drarivex.android.util.DateTimeUtil;
import com.drarivex.android.util.GetcaiSettings;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.SavePathUtil;
import com.drarivex.android.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendFinanceListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Finance> mFinanceList;
    private LayoutInflater mLayoutInflater;
    /**
     * Read once per adapter from SavePathUtil and used as the directory prefix for local image
     * file names.
     */
    private final String photoPath = SavePathUtil.getInstance().getImagePath();
    /**
     * One shared listener from PhotoDialog, attached to the large image of every row that shows
     * photos.
     */
    private View.OnClickListener showBigImageClick = PhotoDialog.getOnImageProgressViewClick();

    private GetcaiDatabaseHelper getCaiDbHelper;
    private FinanceCategoryProvider mFinanceCategoryProvider;

    /**
     * Holds only the most recently opened emotion dialog, because each emotion tap replaces it.
     */
    private EmotionDialog dialogEmotions;

    /**
     * The context must be an Activity whose Application is a GetcaiApplication, or the two casts
     * throw ClassCastException. The list is held by reference, so OnEmotionPickerDismiss writes
     * straight into the caller's list.
     */
    public FriendFinanceListAdapter(Context context, List<Finance> financeList) {
        mContext = context;
        mFinanceList = financeList;
        mLayoutInflater = LayoutInflater.from(mContext);
        getCaiDbHelper = ((GetcaiApplication) ((Activity) mContext).getApplication()).getDbHelper();
        mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);
    }

    @Override
    public int getCount() {
        return mFinanceList.size();
    }

    @Override
    public Object getItem(int i) {
        return mFinanceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The record's financeId is the row id, and the emotion click treats 0 as a record that is
        // not uploaded yet.
        return mFinanceList.get(i).getFinanceId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder listItem;
        if (view == null) {
            // Only a newly inflated row pays for the findViewById lookups, and later binds read
            // the holder back from the tag.
            view = this.mLayoutInflater.inflate(R.layout.list_item_friend_finance, null);
            listItem = initViewHolder(view);
            view.setTag(listItem);
        } else {
            listItem = (ViewHolder) view.getTag();
        }
        Finance finance = this.mFinanceList.get(i);
        // The category is queried from the local database on every bind, and a missing category
        // shows empty text rather than stale text.
        FinanceCategory financeCategory = this.mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId());

        if (financeCategory != null) {
            listItem.tvFinanceCategory.setText(financeCategory.getFinanceCategoryName());
        } else {
            listItem.tvFinanceCategory.setText("");
        }
        Shop tmpShop = finance.getShop();
        String shopName = "";
        if (tmpShop != null)
            shopName = tmpShop.getShopName();
        if (!StringUtil.IsEmpty(shopName)) {
            // The shop line is the text_main_at string followed by the shop name, so shop "Cafe"
            // shows that prefix plus "Cafe". It is hidden when there is no Shop or its name is
            // empty.
            listItem.tvFinanceShop.setText(new StringBuilder(mContext.getResources().getString(R.string.text_main_at)).append(shopName).toString());
            listItem.tvFinanceShop.setVisibility(View.VISIBLE);
        } else {
            listItem.tvFinanceShop.setVisibility(View.GONE);
        }
        // Class 0 is shown as outgoing and any other value as incoming, and the amount takes the
        // matching colour.
        if (finance.getFinanceClass() == 0) {
            listItem.tvFinanceClass.setText(R.string.outgoing);
            listItem.tvFinanceAmt.setTextColor(mContext.getResources().getColor(R.color.outgoing_text));
        } else {
            listItem.tvFinanceClass.setText(R.string.incoming);
            listItem.tvFinanceAmt.setTextColor(mContext.getResources().getColor(R.color.incoming_text));
        }
        listItem.tvFinanceAmt.setText(StringUtil.formateDoubleToMoneyString(finance.getFinanceAmt()));
        listItem.tvFinanceTime.setText(DateTimeUtil.getRelativeDate(finance.getFinanceTime()));
        // The icon asset name is the prefix string plus the category id plus ".png", so category 7
        // gives prefix + "7.png". When no asset loads, the bitmap for id -1 is used instead.
        Drawable icon = ImageManageUtil.getDrawableFromAsset(mContext, mContext.getResources().getString(R.string.finance_category_icon_prefix) + Integer.toString(finance.getFinanceCategoryId()) + ".png");
        if (icon != null) {
            listItem.ivFinanceCategoryIcon.setImageDrawable(icon);
        } else {
            listItem.ivFinanceCategoryIcon.setImageBitmap(ImageManageUtil.getFinanceCateforyID(-1));
        }
        // Shows whichever count is larger. For example, net 5 and local 3 shows "5" in the
        // highlight colour, while net 3 and local 3 shows "3" in grey. The emotion count below
        // follows the same rule.
        if (finance.getNetCommentCnt() > finance.getCommentCnt()) {
            listItem.tvFinanceComment.setText(Integer.toString(finance.getNetCommentCnt()));
            listItem.tvFinanceComment.setTextColor(mContext.getResources().getColor(R.color.outgoing_text));
        } else {
            listItem.tvFinanceComment.setText(Integer.toString(finance.getCommentCnt()));
            listItem.tvFinanceComment.setTextColor(mContext.getResources().getColor(R.color.dgrey_end));
        }
        if (finance.getNetEmotionCnt() > finance.getEmotionCnt()) {
            listItem.tvFinanceEmotion.setText(Integer.toString(finance.getNetEmotionCnt()));
            listItem.tvFinanceEmotion.setTextColor(mContext.getResources().getColor(R.color.outgoing_text));
        } else {
            listItem.tvFinanceEmotion.setText(Integer.toString(finance.getEmotionCnt()));
            listItem.tvFinanceEmotion.setTextColor(mContext.getResources().getColor(R.color.dgrey_end));
        }
        listItem.ivFinanceEmotion.setImageBitmap(ImageManageUtil.getDefauleEmotion(finance.getEmotionType()));

        // The emotion dialog receives the record wrapped in a UserFinance with no user.
        UserFinance userFinance = new UserFinance();
        userFinance.setFinance(finance);
        userFinance.setUser(null);
        // Listeners are rebuilt on every bind so that a recycled row acts on its current position
        // and record.
        listItem.llFinanceEmotion.setOnClickListener(new OnEmotionButtonClick(i, listItem.ivFinanceEmotion, listItem.tvFinanceEmotion, listItem.llFinanceEmotion, userFinance));
        listItem.llFinanceComment.setOnClickListener(new OnReplyButtonClick(finance));
        // The photo string is a ";"-separated list of "name,flag" entries. "a,1;b,0;c,1" yields
        // names [a, c] and a count of 2. Every entry needs a comma followed by an integer, or
        // split or Integer.valueOf throws.
        if (finance.getFinancePhoto() != null) {
            int onlinePhotoCnt=0;
            String[] photoPathList = finance.getFinancePhoto().split(";");
            List<String> imageNameList=new ArrayList<String>();
            // keep only photos flagged as uploaded ("name,1")
            for (String s :photoPathList){
                if (Integer.valueOf(s.split(",")[1])==1){
                    onlinePhotoCnt++;
                    imageNameList.add(s.split(",")[0]);
                }
            }
            int cnt = onlinePhotoCnt;
            // The thumbnail strip is read as five ImageView children. The first cnt slots load
            // from GET_FINANCE_IMAGE + id + "/" + name + "/" + GET_PRE_FINANCE_IMAGE, and any
            // uploaded photos beyond the fifth are not shown.
            for (int j = 0; j < 5; j++) {
                ImageView ivSmall = (ImageView) listItem.llFinancePhotoSmall.getChildAt(j);
                if (j < cnt) {
                    ivSmall.setVisibility(View.VISIBLE);
                    String tmpPath = imageNameList.get(j).split(",")[0];
                    String imageName = "s_" + tmpPath + ".jpg";
                    String dowloadUrl = GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE + finance.getFinanceId() + "/" + tmpPath + "/" + GetcaiSettings.GET_CAI_URL.GET_PRE_FINANCE_IMAGE;
                    String saveFileName = new StringBuilder(String.valueOf(photoPath)).append(imageName).toString();
                    GetcaiApplication.mImageWorker.loadImage(dowloadUrl,ivSmall);
                    ivSmall.setOnClickListener(new OnImageSelectorClick(tmpPath, finance.getFinanceId(), listItem.ipvFinancePhotoBig, listItem.llFinancePhotoSmall));
                } else {
                    // INVISIBLE rather than GONE keeps the unused slot's space, so the visible
                    // thumbnails stay where they are.
                    ivSmall.setVisibility(View.INVISIBLE);
                }
            }
            if (cnt > 0) {
                listItem.llFinancePhoto.setVisibility(View.VISIBLE);
                // Makes the large image square from the width the strip leaves free. On a 720 px
                // screen with a 120 px strip it becomes 720 - 120 - 20 = 580 px on each side.
                listItem.ipvFinancePhotoBig.getLayoutParams().width = mContext.getResources().getDisplayMetrics().widthPixels - listItem.llFinancePhotoSmall.getLayoutParams().width - 20;
                listItem.ipvFinancePhotoBig.getLayoutParams().height = listItem.ipvFinancePhotoBig.getLayoutParams().width;
                // Clicking the first thumbnail in code runs OnImageSelectorClick, which starts the
                // large image download and highlights that slot, so each bind opens on the first
                // photo.
                listItem.llFinancePhotoSmall.getChildAt(0).performClick();
                listItem.ipvFinancePhotoBig.setOnClickListener(showBigImageClick);
                listItem.ipvFinancePhotoBig.endDownload();
            } else
                listItem.llFinancePhoto.setVisibility(View.GONE);
        } else {
            listItem.llFinancePhoto.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Looks up each child once, and the casts fix the expected widget types for these ids in
     * list_item_friend_finance.
     */
    private ViewHolder initViewHolder(View view) {
        ViewHolder listItem = new ViewHolder();
        listItem.tvFinanceCategory = (TextView) view.findViewById(R.id.tv_finance_category);
        listItem.tvFinanceClass = (TextView) view.findViewById(R.id.tv_finance_class);
        listItem.tvFinanceAmt = (TextView) view.findViewById(R.id.tv_finance_amt);
        listItem.tvFinanceTime = (TextView) view.findViewById(R.id.tv_finance_time);
        listItem.tvFinanceShop = (TextView) view.findViewById(R.id.tv_finance_shop);
        listItem.llFinancePhoto = (LinearLayout) view.findViewById(R.id.ll_finance_photo);
        listItem.ipvFinancePhotoBig = (ImageProgressView) view.findViewById(R.id.iv_finance_photo_big);
        listItem.llFinancePhotoSmall = (LinearLayout) view.findViewById(R.id.ll_finance_photo_small);
        listItem.llFinanceComment = view.findViewById(R.id.ll_finance_comment);
        listItem.tvFinanceComment = (TextView) view.findViewById(R.id.tv_finance_comment);
        listItem.ivFinanceCategoryIcon = (ImageView) view.findViewById(R.id.iv_finance_category_icon);
        listItem.llFinanceEmotion = view.findViewById(R.id.ll_finance_emotion);
        listItem.ivFinanceEmotion = (ImageView) view.findViewById(R.id.iv_finance_emotion);
        listItem.tvFinanceEmotion = (TextView) view.findViewById(R.id.tv_finance_emotion);
        return listItem;
    }

    private static class ViewHolder {
        public View llFinanceComment;
        public TextView tvFinanceCategory;
        public TextView tvFinanceClass;
        public TextView tvFinanceShop;
        public TextView tvFinanceTime;
        public TextView tvFinanceComment;
        public TextView tvFinanceAmt;
        public LinearLayout llFinancePhoto;
        public ImageProgressView ipvFinancePhotoBig;
        public LinearLayout llFinancePhotoSmall;
        public ImageView ivFinanceCategoryIcon;
        public View llFinanceEmotion;
        public ImageView ivFinanceEmotion;
        public TextView tvFinanceEmotion;
    }

    /**
     * Updates the row's emotion icon once the add-emotion task finishes.
     */
    private class AddEmotionListener extends TaskAdapter {
        private int emotionType;
        private ImageView iv;

        public AddEmotionListener(int emotionType, ImageView iv) {
            this.emotionType = emotionType;
            this.iv = iv;
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                // The icon changes only on an OK result with a type other than -1. Otherwise the
                // current icon stays, and super.onPostExecute runs either way.
                if (this.emotionType != -1) {
                    this.iv.setImageBitmap(ImageManageUtil.getDefauleEmotion(emotionType));
                }
            }
            super.onPostExecute(task, result);
        }

        @Override
        public String getName() {
            return "AddEmotion";
        }
    }

    private class OnEmotionButtonClick implements View.OnClickListener {
        private int position;
        private ImageView ivEmotion;
        private TextView tvEmotion;
        private View clickedView;
        private UserFinance userFinance;

        public OnEmotionButtonClick(int position, ImageView iv, TextView emotionCount, View clickedView, UserFinance userFinance) {
            this.position = position;
            this.ivEmotion = iv;
            this.tvEmotion = emotionCount;
            this.clickedView = clickedView;
            this.userFinance = userFinance;
        }

        @Override
        public void onClick(View v) {
            // A record with id 0 gets a short toast instead of the picker.
            if (userFinance.getFinance().getFinanceId() == 0) {
                Toast.makeText(mContext, "账目还未上传", Toast.LENGTH_SHORT).show();
            } else {
                // A new dialog is built for each tap, and its dismiss listener captures this row's
                // position and count and icon views.
                FriendFinanceListAdapter.this.dialogEmotions = new EmotionDialog(mContext, clickedView, userFinance, true);
                FriendFinanceListAdapter.this.dialogEmotions.setOnDismissListener(new OnEmotionPickerDismiss(this.position, this.ivEmotion, this.tvEmotion));
                FriendFinanceListAdapter.this.dialogEmotions.show();
            }
        }
    }

    private class OnEmotionPickerDismiss implements DialogInterface.OnDismissListener {
        private int position;
        private ImageView ivEmotion;
        private TextView tvEmotion;

        public OnEmotionPickerDismiss(int position, ImageView iv, TextView emotionCount) {
            this.position = position;
            this.ivEmotion = iv;
            this.tvEmotion = emotionCount;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            int emotionType = ((EmotionDialog) dialogInterface).getEmotionType();
            Finance finance = ((EmotionDialog) dialogInterface).getFinance();
            // The position was captured at bind time, so the list must not change length or order
            // before the dialog closes, or set() replaces a different record or throws.
            FriendFinanceListAdapter.this.mFinanceList.set(this.position, finance);
            this.tvEmotion.setText(Integer.toString(finance.getEmotionCnt()));
            this.tvEmotion.setTextColor(mContext.getResources().getColor(R.color.dgrey_end));
            AddEmotionTask addEmotionTask = new AddEmotionTask(finance.getFinanceId(), emotionType);
            addEmotionTask.setmTaskListener(new AddEmotionListener(emotionType, this.ivEmotion));
            // The id and type travel through the constructor, so execute gets an empty parameter
            // array.
            addEmotionTask.execute(new TaskParams[0]);
        }
    }

    /**
     * For financeId 12 and name "abc", the url is GET_FINANCE_IMAGE + "12/abc/" and the local file
     * is the image path + "abc.jpg".
     */
    private class OnImageSelectorClick implements View.OnClickListener {
        private String photoPath = SavePathUtil.getInstance().getImagePath();
        private String fileName;
        private String saveFileName;
        private String url;
        private String name;
        private ImageProgressView ipv;
        private LinearLayout llPhotoSmall;

        public OnImageSelectorClick(String name, int financeId, ImageProgressView ipv, LinearLayout llPhotoSmall) {
            this.name = name;
            this.ipv = ipv;
            this.llPhotoSmall = llPhotoSmall;
            this.fileName = new StringBuilder(String.valueOf(this.name)).append(".jpg").toString();
            this.url = new StringBuilder(String.valueOf(GetcaiSettings.GET_CAI_URL.GET_FINANCE_IMAGE)).append(financeId).append("/").append(this.name).append("/").toString();
            this.saveFileName = new StringBuilder(String.valueOf(this.photoPath)).append(this.fileName).toString();
        }

        @Override
        public void onClick(View v) {
            // The large view downloads the chosen image, then all five strip slots are repainted
            // so only the clicked view has the selected background. The strip must have five
            // ImageView children.
            this.ipv.dowloadImage(this.saveFileName, this.url);
            for (int i = 0; i < 5; i++) {
                ImageView iv = (ImageView) this.llPhotoSmall.getChildAt(i);
                if (iv == (ImageView) v) {
                    iv.setBackgroundResource(R.drawable.image_view_background);
                } else {
                    iv.setBackgroundResource(R.drawable.image_view_background_unselected);
                }
            }
        }
    }

    private class OnReplyButtonClick implements View.OnClickListener {
        private Finance finance;

        public OnReplyButtonClick(Finance finance) {
            this.finance = finance;
        }

        @Override
        public void onClick(View view) {
            // The comment bar of the record's detail screen takes the reply.
            Intent intent = new Intent(mContext, PicDetailActivity.class);
            // PicDetailActivity must read the record under this same key. putExtra with a Finance
            // compiles only if Finance is Serializable or Parcelable.
            intent.putExtra("picommon_pass_value", finance);
            mContext.startActivity(intent);
        }
    }

}
