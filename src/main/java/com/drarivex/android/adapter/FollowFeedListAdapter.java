/*
 * Binds a list of feed entries (PiCommonInfo, with Finance and Pic as the subtypes handled here)
 * to recycled card rows in a list. getView fills a ViewHolder kept in each row's tag with the
 * user, shop, voice clip, note, finance amount and category, a square main photo with up to five
 * selector thumbnails, and, for Pic entries, a bound picture preview. Voice playback state lives
 * in VoicePlayListener objects kept by voice name in voiceListeners, so a clip's playing or
 * download state survives row recycling: each bind moves the clip's listener onto the current
 * holder. Category names are read through a FinanceCategoryProvider built on the application's
 * database helper.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.UserActivity;
import com.drarivex.android.db.FinanceCategoryProvider;
import com.drarivex.android.model.FinanceCategory;
import com.drarivex.android.ui.base.ImageProgressView;
import com.drarivex.android.ui.base.PhotoSelectorItem;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.PicDetailClickListener;
import com.drarivex.android.util.ImageManageUtilOld;
import com.pi.common.PiApplication;
import com.pi.common.http.PiUrl;
import com.drarivex.android.model.Finance;
import com.pi.common.model.PiCommonInfo;
import com.pi.common.model.PiUser;
import com.pi.common.model.Pic;
import com.drarivex.android.model.Shop;
import com.pi.common.ui.base.FileDowloadProgressListener;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;
import com.pi.common.voice.AduioPlayerListener;
import com.pi.common.voice.AudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description 朋友圈列表
 */
public class FollowFeedListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the caller's list itself, not a copy, so getCount and getView see whatever the list
     * contains at the time they run.
     */
    private List<PiCommonInfo> mPics;
    /**
     * Keyed by voice file name, so rows with the same voice name share one listener, which draws
     * only into the holder it was last given. Entries are only added here, in getView.
     */
    private HashMap<String, VoicePlayListener> voiceListeners = new HashMap<String, VoicePlayListener>();
    private SQLiteOpenHelper getCaiDbHelper;
    private FinanceCategoryProvider mFinanceCategoryProvider;


    public FollowFeedListAdapter(Context context, List<PiCommonInfo> pics) {
        mContext = context;
        mPics = pics;

        mLayoutInflater = LayoutInflater.from(mContext);
        // Reads the application-wide helper from the static PiApplication.piApplication, which
        // must already be set when the adapter is constructed.
        getCaiDbHelper = PiApplication.piApplication.getDbHelper();
        mFinanceCategoryProvider = new FinanceCategoryProvider(getCaiDbHelper);


    }

    @Override
    public int getCount() {
        return mPics.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position < 0 || position >= mPics.size() ? null : mPics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give 0; otherwise the entry's own id is used.
        return position < 0 || position >= mPics.size() ? 0 : mPics.get(position).getId();
    }

    /**
     * Caches every child view lookup once per inflated row; getView stores it in the row's tag and
     * reads it back on reuse.
     */
    private static class ViewHolder {
        TextView tvUsername;
        PiAvatarImageView ivAvater;
        TextView tvFinanceTime;
        ImageView ivCategoryIcon;
        TextView tvAmt, tvClassAndCategory;
        FrameLayout flPhotoContainer;
        ImageProgressView ipvBigPhoto;
        LinearLayout llPhotoSelector;
        TextView tvAt;
        TextView tvShop;
        View llVoice;
        View llVoiceClick;
        ImageView ivVoice;
        TextView tvVoiceLength;
        ProgressBar pbVoice;
        TextView tvNote;
        LinearLayout llCommentsCount;
        TextView tvCommentsCount;
        LinearLayout llBoundPic;
        FrameLayout flBoundPic;
        ImageView ivBoundPic;
        ImageView ivNew;
        View seperator;

        public ViewHolder(View v) {
            tvUsername = (TextView) v.findViewById(R.id.tv_username);
            ivAvater = (PiAvatarImageView) v.findViewById(R.id.iv_avatar);
            tvFinanceTime = (TextView) v.findViewById(R.id.tv_finance_time);
            ivCategoryIcon = (ImageView) v.findViewById(R.id.iv_category_icon);
            tvAmt = (TextView) v.findViewById(R.id.tv_amt);
            tvClassAndCategory = (TextView) v.findViewById(R.id.tv_finance_class_and_category);
            flPhotoContainer = (FrameLayout) v.findViewById(R.id.fl_photo_container);
            ipvBigPhoto = (ImageProgressView) v.findViewById(R.id.ipv_finance_photo_big);
            llPhotoSelector = (LinearLayout) v.findViewById(R.id.ll_finance_photo_selector);
            tvAt = (TextView) v.findViewById(R.id.tv_finance_at);
            tvShop = (TextView) v.findViewById(R.id.tv_finance_shop);
            llVoice = v.findViewById(R.id.ll_voice);
            llVoiceClick = v.findViewById(R.id.ll_voice_click);
            ivVoice = (ImageView) v.findViewById(R.id.iv_voice);
            tvVoiceLength = (TextView) v.findViewById(R.id.tv_voice_length);
            pbVoice = (ProgressBar) v.findViewById(R.id.pb_voice);
            tvNote = (TextView) v.findViewById(R.id.tv_finance_note);
            llCommentsCount= (LinearLayout) v.findViewById(R.id.ll_comments_count);
            tvCommentsCount = (TextView) v.findViewById(R.id.tv_comments_count);
            llBoundPic = (LinearLayout) v.findViewById(R.id.ll_bound_pic);
            flBoundPic = (FrameLayout) v.findViewById(R.id.fl_bound_pic);
            ivBoundPic = (ImageView) v.findViewById(R.id.iv_bound_pic);
            ivNew = (ImageView) v.findViewById(R.id.iv_new_flag);
            seperator=v.findViewById(R.id.seperator) ;
        }
    }

    /**
     * Gap between selector thumbnails, 7dp converted to pixels once when the class loads.
     */
    private static final int PhotoSelectorMargin = ImageManageUtil.dip2pix(7);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // Inflated without a parent, so the root element's layout_ attributes are not turned
            // into layout params.
            convertView = mLayoutInflater.inflate(R.layout.list_item_follow_feed_card, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Unlike getItem, there is no range check here; position must be valid and the entry must
        // have a non-null user, since user is read directly below.
        PiCommonInfo piCommon = mPics.get(position);
        PiUser user = piCommon.getUser();
        Shop shop = null;
        if(piCommon instanceof Finance){
            shop = ((Finance) piCommon).getShop();
        }

        if (!StringUtil.isEmpty(user.getUserName())) {
            vh.tvUsername.setText(user.getUserName());
        } else {
            vh.tvUsername.setText("");
        }

        vh.ivAvater.setUser(user);
        vh.ivAvater.setOnClickListener(new ToUserDetailClick(user));
        String shopName;
        if (shop != null) {
            shopName = shop.getShopName();
        } else {
            shopName = "";
        }
        if (!StringUtil.isEmpty(shopName)) {
            vh.tvShop.setVisibility(View.VISIBLE);
            vh.tvShop.setText(shopName);
        } else {
            vh.tvShop.setVisibility(View.GONE);
        }
        // The "at" label shares the shop label's visibility, so it appears only when there is a
        // shop name.
        vh.tvAt.setVisibility(vh.tvShop.getVisibility());
        // Resets the voice icon to idle first, because a recycled row may still show another
        // clip's animation. If this row has a clip, setHolder below redraws the icon from its
        // listener's state.
        vh.ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
        if (StringUtil.isEmpty(piCommon.getVoiceName())) {
            vh.llVoice.setVisibility(View.GONE);
            vh.llVoiceClick.setOnClickListener(null);
        } else {
            // Appends a double-prime sign to the length, e.g. 5 becomes "5″".
            vh.tvVoiceLength.setText(piCommon.getVoiceLength() + "″");
            vh.llVoice.setVisibility(View.VISIBLE);

            // Reuses the clip's listener so an ongoing play or download keeps showing after
            // scrolling. setHolder is called even for a new listener, because it also detaches any
            // other clip's listener that still points at this recycled holder.
            VoicePlayListener listener=voiceListeners.get(piCommon.getVoiceName());
            if(listener==null){
                listener = new VoicePlayListener(vh);
                voiceListeners.put(piCommon.getVoiceName(),listener);
                listener.setHolder(vh);
            }else{
                listener.setHolder(vh);
            }
            // A new click handler on each bind ties the click to this row's entry rather than to
            // whichever entry the row showed before.
            vh.llVoiceClick.setOnClickListener(new VoiceClick(piCommon,listener));
        }
        if (!StringUtil.isEmpty(piCommon.getNote())) {
            TextHelperUtil.setSpannableText(vh.tvNote,piCommon.getNote(),false);
            vh.tvNote.setVisibility(View.VISIBLE);
        } else {
            vh.tvNote.setVisibility(View.GONE);
        }
        if(piCommon instanceof Finance){
            Finance finance = (Finance)piCommon;
            vh.tvClassAndCategory.setVisibility(View.VISIBLE);
            vh.tvAmt.setVisibility(View.VISIBLE);
            vh.ivCategoryIcon.setVisibility(View.VISIBLE);
            // Finance class 0 is shown as outgoing; any other value is shown as incoming.
            if (finance.getFinanceClass() == 0) {
                vh.tvClassAndCategory.setText(R.string.outgoing);
                vh.tvAmt.setTextColor(mContext.getResources().getColor(R.color.outgoing_text));
            } else {
                vh.tvClassAndCategory.setText(R.string.incoming);
                vh.tvAmt.setTextColor(mContext.getResources().getColor(R.color.incoming_text));
            }

            // The category is looked up in the database on every bind of a Finance row.
            FinanceCategory category = mFinanceCategoryProvider.queryFinanceCategory(finance.getFinanceCategoryId());

            if (category != null) {
                // Appends the category name after the class text, e.g. the outgoing string, a
                // space, then the name. It is skipped when no category row is found.
                vh.tvClassAndCategory.setText(vh.tvClassAndCategory.getText()+" "+category.getFinanceCategoryName());
            }

            vh.tvAmt.setText(StringUtil.formatDoubleToMoneyString(finance.getFinanceAmt()));
            // Falls back to the icon for id -1 when there is no drawable for the category.
            Drawable D = ImageManageUtilOld.getFinanceCategoryID(finance.getFinanceCategoryId());
            if (D != null) {
                vh.ivCategoryIcon.setImageDrawable(D);
            } else {
                vh.ivCategoryIcon.setImageDrawable(ImageManageUtilOld.getFinanceCategoryID(-1));
            }
        }else{
            // Non-finance rows clear and hide the finance fields, so a recycled view does not show
            // a previous record's amount.
            vh.tvClassAndCategory.setText("");
            vh.tvClassAndCategory.setVisibility(View.GONE);
            vh.tvAmt.setText("");
            vh.tvAmt.setVisibility(View.GONE);
            vh.ivCategoryIcon.setVisibility(View.GONE);
        }
        vh.tvCommentsCount.setText(StringUtil.getShortNumberString(piCommon.getCommentCnt()));
        // The separator is hidden only for a Pic with an empty note; every other case shows it.
        if(piCommon instanceof Pic&&StringUtil.isEmpty(piCommon.getNote())){
            vh.seperator.setVisibility(View.GONE);
        }else{
            vh.seperator.setVisibility(View.VISIBLE);
        }
        vh.tvFinanceTime.setText(DateTimeUtil.getRelativeDate(GetcaiApplication.mContext, piCommon.getTime()));
        vh.tvCommentsCount.setText(StringUtil.getShortNumberString(piCommon.getCommentCnt()));
        vh.ivNew.setVisibility(View.GONE);
        // 设置大图
        vh.ipvBigPhoto.getLayoutParams().height = mContext.getResources().getDisplayMetrics().widthPixels
                - ImageManageUtil.dip2pix(24);
        // Makes the main photo square: its side is the screen width minus 24dp. For example, if
        // dip2pix(24) gives 72, a 1080-pixel-wide screen yields 1008 by 1008.
        vh.ipvBigPhoto.getLayoutParams().width = vh.ipvBigPhoto.getLayoutParams().height;
        if (!StringUtil.isEmpty(piCommon.getPicNameFirst())) {
            vh.flPhotoContainer.setVisibility(View.VISIBLE);
            vh.ipvBigPhoto.setVisibility(View.VISIBLE);
            vh.llPhotoSelector.setVisibility(View.GONE);
            //图片名字
            List<String> imageNames = new ArrayList<String>();
            if (piCommon instanceof Finance) {
                // Finance photo names are ';'-separated entries, and only the first ','-separated
                // field of each is kept, e.g. "a,x;b,y" gives [a, b]. Other entry types use just
                // their first picture name.
                String[] names = ((Finance) piCommon).getPicNameAll().split(";");
                for(String name:names){
                    imageNames.add(name.split(",")[0]);
                }
            } else {
                imageNames.add(piCommon.getPicNameFirst());
            }

            int size = imageNames.size();
            // 尺寸计算
            int fullWidth = vh.ipvBigPhoto.getLayoutParams().width;
            // Sizes five square thumbnails with four gaps, minus a further 24dp, to fit the photo
            // width. With a width of 1008, a margin of 21 and 72 for 24dp: (1008 - 84 - 72) / 5 =
            // 170 after integer division.
            int itemHeight = (fullWidth - PhotoSelectorMargin * 4 - ImageManageUtil.dip2pix(24)) / 5;
            // The container takes the photo's height so the selector row can sit inside the photo
            // area.
            vh.flPhotoContainer.getLayoutParams().height = vh.ipvBigPhoto.getLayoutParams().height;
            if (size > 0) {
                vh.ipvBigPhoto.setVisibility(View.VISIBLE);
                if (size > 1) {
                    vh.llPhotoSelector.setVisibility(View.VISIBLE);
                    vh.llPhotoSelector.getLayoutParams().height = itemHeight;
                } else {
                    vh.llPhotoSelector.setVisibility(View.GONE);
                }
            } else {
                vh.flPhotoContainer.setVisibility(View.GONE);
                vh.ipvBigPhoto.setVisibility(View.GONE);
                vh.llPhotoSelector.setVisibility(View.GONE);
            }
            // Creates the five thumbnails only on a holder's first photo bind and reuses them
            // after that. The last one gets no right margin, and each is linked to this row's main
            // photo and selector row.
            if (vh.llPhotoSelector.getChildCount() == 0) {
                for (int i = 0; i < 5; i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemHeight, itemHeight);
                    PhotoSelectorItem psi = new PhotoSelectorItem(mContext);
                    lp.rightMargin = i < 4 ? PhotoSelectorMargin : 0;
                    vh.llPhotoSelector.addView(psi, lp);
                    psi.configure(vh.ipvBigPhoto, vh.llPhotoSelector, true);
                }
            }
            // Thumbnail contents are refreshed only when the selector row is shown, that is, for
            // two or more photos.
            if (size > 1) {
                for (int i = 0; i < 5; i++) {
                    PhotoSelectorItem psi = (PhotoSelectorItem) vh.llPhotoSelector.getChildAt(i);
                    // Unchecks every slot first, so the only checked thumbnail is the one checked
                    // below.
                    psi.setChecked(false);
                    if (i < size) {
                        psi.setVisibility(View.VISIBLE);
                        String name = imageNames.get(i);
                        psi.setPhotoName(name);
                        psi.setOnClickListener(imageSelectorClick);
                    } else {
                        // Unused slots are INVISIBLE rather than GONE, so the visible thumbnails
                        // keep their positions and size.
                        psi.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // The first thumbnail starts checked and the first image is loaded into the main
            // photo. Finance entries and other entries use different download methods.
            PhotoSelectorItem psi = (PhotoSelectorItem) vh.llPhotoSelector.getChildAt(0);
            psi.setChecked(true);
            if(piCommon instanceof Finance){
                vh.ipvBigPhoto.dowloadFinanceImage(imageNames.get(0), true);
            }else{
                vh.ipvBigPhoto.dowloadPicameraImage(imageNames.get(0), true);
            }
        } else {
            vh.flPhotoContainer.setVisibility(View.GONE);
            vh.ipvBigPhoto.setVisibility(View.GONE);
            vh.llPhotoSelector.setVisibility(View.GONE);
        }

        // Only a Pic can carry a bound picture; every other type leaves this null, which hides the
        // preview.
        PiCommonInfo boundPicommon=null;
        if(piCommon instanceof Pic){
            Pic pic=(Pic)piCommon;
            boundPicommon=pic.getBoundPic();
        }

        // Clears the previous bitmap so a recycled row never shows an old preview while the new
        // one loads.
        vh.ivBoundPic.setImageBitmap(null);
        if(boundPicommon!=null&&!StringUtil.isEmpty(boundPicommon.getPicNameFirst())){
            Rect padding = new Rect();
            // Copies the foreground drawable's padding onto the frame so the image sits inside the
            // foreground's border.
            vh.flBoundPic.getForeground().getPadding(padding);
            vh.flBoundPic.setPadding(padding.left, padding.top, padding.right,
                    padding.bottom);
            vh.llBoundPic.setVisibility(View.VISIBLE);
            // The image type passed to the loader comes from the bound entry itself, not from the
            // row's entry.
            DisplayImagaUtil.showSmallImage(PiUrl.getImageType(boundPicommon),
                    boundPicommon.getPicNameFirst(), vh.ivBoundPic, true);
            vh.llBoundPic.setOnClickListener(new PicDetailClickListener(boundPicommon));
        }else{
            vh.llBoundPic.setVisibility(View.GONE);
        }

        // Tapping anywhere else on the card opens the detail for this row's entry.
        convertView.setOnClickListener(new PicDetailClickListener(piCommon));
        return convertView;
    }

    /**
     * Opens UserActivity for the given user, passing it as an extra under the key
     * "USER_PASS_VALUE_TAG".
     */
    private class ToUserDetailClick implements View.OnClickListener {
        private PiUser user;

        public ToUserDetailClick(PiUser user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            Intent intentUserDetail = new Intent(mContext,
                    UserActivity.class);
            intentUserDetail.putExtra("USER_PASS_VALUE_TAG",
                    user);
            mContext.startActivity(intentUserDetail);
        }

    }

    /**
     * Only marks an unchecked thumbnail as checked and leaves an already checked one untouched.
     * This handler does nothing else itself.
     */
    private View.OnClickListener imageSelectorClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof PhotoSelectorItem) {
                PhotoSelectorItem item = (PhotoSelectorItem) v;
                if (!item.isChecked()) {
                    item.setChecked(true);
                }
            }
        }
    };

    /**
     * Tracks one clip's play state and download progress as AudioPlayer callbacks arrive, and
     * draws them onto the holder it currently owns. While h is null, state is still updated but
     * nothing is drawn.
     */
    private class VoicePlayListener extends AduioPlayerListener {
        private ViewHolder h;
        private boolean isPlaying = false;
        private FileDowloadProgressListener.ProgressValue progress = null;
        private int fileSize;

        public VoicePlayListener(ViewHolder v) {
            h = v;
            configurePlayingAnim();
            configureProgress();
        }

        public ViewHolder getHolder(){
            return h;
        }

        /**
         * Another clip's listener may still hold this recycled holder. It is cleared first, which
         * also resets the holder's views, so two listeners never draw into one row. This listener
         * then takes the holder and redraws its own state.
         */
        public void setHolder(ViewHolder v){
            for(VoicePlayListener listenet : voiceListeners.values()){
                if(listenet.getHolder()==v&&listenet!=this){
                    listenet.clearHolder();
                }
            }

            h=v;
            configurePlayingAnim();
            configureProgress();
        }

        /**
         * Resets the voice views to idle before dropping the holder, so the row does not keep a
         * stale animation or progress bar.
         */
        public void clearHolder(){
            if(h!=null){
                h.pbVoice.setVisibility(View.INVISIBLE);
                h.ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
            }
            h=null;
        }

        @Override
        public void onProgress(FileDowloadProgressListener.ProgressValue progressValue) {
            this.progress = progressValue;
            configureProgress();
        }

        @Override
        public void onCancel() {
            // A cancel also drops the stored progress, so the bar is hidden. playError and endPlay
            // below keep it.
            isPlaying = false;
            progress = null;
            configurePlayingAnim();
            configureProgress();
        }

        @Override
        public void playError() {
            isPlaying = false;
            configurePlayingAnim();
        }

        @Override
        public void endPlay() {
            isPlaying = false;
            configurePlayingAnim();
        }

        @Override
        public void beginPlay() {
            // Playing starts with no stored progress, so the download bar disappears once audio
            // begins.
            isPlaying = true;
            progress = null;
            configurePlayingAnim();
            configureProgress();
        }

        /**
         * Hidden while playing or when no progress is stored. BEGIN records the total size and
         * shows the bar, PREPARE shows it, and DOWNLOING with a known size fills it. Any other
         * event hides and resets it. Example: BEGIN with sum 2000, then DOWNLOING with value 500,
         * gives max 2000 and progress 500, a quarter full.
         */
        private void configureProgress() {
            if(h!=null){
                if (isPlaying) {
                    h.pbVoice.setVisibility(View.INVISIBLE);
                    h.pbVoice.setProgress(0);
                } else {
                    if (progress == null) {
                        h.pbVoice.setVisibility(View.INVISIBLE);
                        h.pbVoice.setProgress(0);
                    } else {
                        // fileSize is set only on BEGIN and kept between calls, because later
                        // DOWNLOING events are scaled by it. Until a BEGIN gives a positive size,
                        // download events hide the bar.
                        if (progress.getDownloadType() == FileDowloadProgressListener.DownloadType.BEGIN)
                            fileSize = progress.getSum();
                        if (progress.getDownloadType() == FileDowloadProgressListener.DownloadType.BEGIN
                                || progress.getDownloadType() == FileDowloadProgressListener.DownloadType.PREPARE) {
                            h.pbVoice.setVisibility(View.VISIBLE);
                        } else if (progress.getDownloadType() == FileDowloadProgressListener.DownloadType.DOWNLOING
                                && fileSize > 0) {
                            h.pbVoice.setMax(fileSize);
                            h.pbVoice.setVisibility(View.VISIBLE);
                            h.pbVoice.setProgress(progress.getValue());
                        } else {
                            h.pbVoice.setVisibility(View.INVISIBLE);
                            h.pbVoice.setProgress(0);
                        }
                    }
                }
            }

        }

        /**
         * While playing, swaps in the playing-animation resource and starts it; the cast needs
         * that resource to load as an AnimationDrawable. Otherwise the idle selector is restored.
         */
        private void configurePlayingAnim() {
            if(h!=null){
                if (isPlaying) {
                    h.ivVoice.setImageResource(R.drawable.comment_left_voice_playing_animation);
                    AnimationDrawable ad = (AnimationDrawable) h.ivVoice
                            .getDrawable();
                    ad.start();
                } else {
                    h.ivVoice.setImageResource(R.drawable.comment_left_voice_selector);
                }
            }

        }
    }

    /**
     * Asks the shared AudioPlayer to load this entry's clip, with the clip's VoicePlayListener
     * receiving the play and download callbacks.
     */
    private class VoiceClick implements View.OnClickListener {
        private PiCommonInfo pic;
        private VoicePlayListener listener;

        public VoiceClick(PiCommonInfo pic,VoicePlayListener  listener) {
            this.pic = pic;
            this.listener=listener;
        }

        @Override
        public void onClick(View v) {
            // Repeats getView's empty-name check, so a clip with no voice name never reaches the
            // player.
            if (!StringUtil.isEmpty(pic.getVoiceName())) {
                AudioPlayer.getInstance().loadDataSource(pic.getVoiceName(),
                        listener);
            }
        }
    }

}
