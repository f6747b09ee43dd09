/*
 * Binds a list of Feed items into news-feed rows, reusing inflated rows through a ViewHolder kept
 * in each view's tag. Each bind sets the top and bottom corner frames, shadows and divider from
 * the row's position. It then fills in the avatar, relative time, user name, info text and new
 * badge, and for the two mention types a small picture or a removed-picture placeholder. A click
 * listener is chosen per feed type. The inner listeners clear the feed's new flag and call
 * notifyDataSetChanged before doing their parent's navigation, and the comment variant also passes
 * the comment id.
 */
package com.drarivex.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.R;
import com.drarivex.android.ui.base.PiAvatarImageView;
import com.drarivex.android.ui.listener.PicDetailClickListener;
import com.drarivex.android.ui.listener.PicRemovedClickListener;
import com.drarivex.android.ui.listener.UserDetailClickListener;
import com.pi.common.PiApplication;
import com.drarivex.android.model.Feed;
import com.drarivex.android.util.DateTimeUtil;
import com.pi.common.util.DisplayImagaUtil;
import com.drarivex.android.util.ImageManageUtil;
import com.drarivex.android.util.StringUtil;
import com.drarivex.android.util.TextHelperUtil;

import java.util.List;

public class PiNewsFeedAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds the caller's list by reference, not a copy, so changes to it appear once
     * notifyDataSetChanged runs; every position-based method indexes straight into it.
     */
    private List<Feed> mFeeds;
    private LayoutInflater mInflater;

    public PiNewsFeedAdapter(Context context, List<Feed> sequentData) {
        this.mContext = context;
        this.mFeeds = sequentData;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mFeeds.size();
    }

    @Override
    public Feed getItem(int position) {
        return mFeeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the feed's own id rather than the position.
        return mFeeds.get(position).getFeedId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered; a recycled row carries its
        // ViewHolder in its tag, so the view lookups run once per inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_news_feed, null);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        /** 控制第一项 */
        if (position == 0) {
            // A recycled row may have served another position, so each visibility here is set both
            // ways. With three feeds, position 0 shows the top corners and the divider, position 1
            // only the divider, and position 2 the bottom corners without a divider.
            holder.flCornersTop.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.flCornersTop.setVisibility(View.GONE);
        }

        /** 控制最后一项 */
        if (position == getCount() - 1) {
            holder.flCornersBottom.setVisibility(View.VISIBLE);
            // With a single feed, position 0 is also the last, so this GONE overrides the VISIBLE
            // set above; that row shows both corner frames and no divider.
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.flCornersBottom.setVisibility(View.GONE);
        }

        if (position > 0 && position < getCount() - 1) {
            holder.divider.setVisibility(View.VISIBLE);
        }

        /** 变更阴影样式 */
        holder.vTopShadow.setVisibility(holder.flCornersTop.getVisibility());
        // Together with the line above, the shadows copy the corner frames' visibility, so these
        // lines must stay after the corner checks.
        holder.vBottomShadow.setVisibility(holder.flCornersBottom.getVisibility());

        final Feed feed = mFeeds.get(position);
        holder.ivAvatar.setUser(feed.getUser());
        holder.ivAvatar.setOnClickListener(new UserDetailClickListener(feed.getUser()));

        // The time is shown relative to now, formatted with the application-wide context rather
        // than the adapter's.
        holder.tvTime.setText(DateTimeUtil.getRelativeDate(PiApplication.mContext, feed.getFeedTime()));

        // A non-empty user name x is shown as "x:"; an empty one hides the view and leaves its
        // text as the empty string.
        String username = "";
        if (!StringUtil.isEmpty(feed.getUser().getUserName())) {
            username = feed.getUser().getUserName() + ":";
            holder.tvUsername.setVisibility(View.VISIBLE);
        } else {
            holder.tvUsername.setVisibility(View.GONE);
        }
        holder.tvUsername.setText(username);

        SpannableString info = TextHelperUtil.getModifiedString(TextHelperUtil.getMainInfoText(feed));
        holder.tvInfo.setText(info);
        // Clears any movement method on the TextView, so this row's info text gets no link or
        // scroll handling from one.
        holder.tvInfo.setMovementMethod(null);

        // The badge follows isNew, which the click listeners below clear.
        if (feed.isNew()) {
            holder.ivNew.setVisibility(View.VISIBLE);
        } else {
            holder.ivNew.setVisibility(View.GONE);
        }

        /** 图片 */
        if (feed.getFeedType() == Feed.FeedType.COMMENT_AT || feed.getFeedType() == Feed.FeedType.NOTE_AT) {

            // Only the two mention types show the picture frame. Other types hide it with
            // INVISIBLE, which unlike GONE keeps its space in the layout.
            holder.flPhoto.setVisibility(View.VISIBLE);
            if (feed.getPiCommonInfo() != null && !StringUtil.isEmpty(feed.getPiCommonInfo().getPicNameFirst())) {
                DisplayImagaUtil.showSmallImage(feed.getPiImageType(), feed.getPiCommonInfo().getPicNameFirst(), holder.ivPhoto, true);
            } else {
                // Without a picture name, the frame shows the removed-picture bitmap, sized 42dp
                // square and converted to pixels by dip2pix.
                holder.ivPhoto.setImageBitmap(ImageManageUtil.getImageRemovedSmallBitmap(ImageManageUtil.dip2pix(42.0F), ImageManageUtil.dip2pix(42.0F)));
            }
        } else {
            holder.flPhoto.setVisibility(View.INVISIBLE);
        }

        // Cleared first because a recycled row would otherwise keep the previous feed's listener;
        // feed types not handled in the switch end up with no click handling.
        holder.llClickArea.setOnClickListener(null);
        switch (feed.getFeedType()) {
            case NOTE_AT:
                /** 进入笔记 */
                if (feed.getPiCommonInfo() != null && !StringUtil.isEmpty(feed.getPiCommonInfo().getPicNameFirst())) {
                    // The same picture-name check as the photo above picks the target: a present
                    // picture opens the note, and a missing one gets the removed-picture listener.
                    holder.llClickArea.setOnClickListener(new NoteAtClick(feed));
                } else {
                    holder.llClickArea.setOnClickListener(new PicRemovedClickListener());
                }

                break;
            case COMMENT_AT:
                /** 进入笔记,并展开评论界面 */
                if (feed.getPiCommonInfo() != null && !StringUtil.isEmpty(feed.getPiCommonInfo().getPicNameFirst())) {
                    holder.llClickArea.setOnClickListener(new CommentAtClick(feed));
                } else {
                    holder.llClickArea.setOnClickListener(new PicRemovedClickListener());
                }

                break;
            // WELCOME uses the plain user listener, so unlike FOLLOW its click does not clear the
            // new badge.
            case WELCOME:
                /** 查看用户资料 */
                holder.llClickArea.setOnClickListener(new UserDetailClickListener(feed.getUser()));
                break;
            case FOLLOW:
                /** 查看用户资料 */
                holder.llClickArea.setOnClickListener(new FollowClick(feed));
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Caches a row's child views, looked up once in the constructor from the inflated item layout.
     */
    private static class ViewHolder {

        public FrameLayout flContainer;

        public LinearLayout llClickArea;

        public PiAvatarImageView ivAvatar;

        public TextView tvUsername;

        public TextView tvInfo;

        public TextView tvTime;

        public ImageView ivPhoto;

        public FrameLayout flPhoto;

        public View divider;

        public ImageView ivNew;

        public FrameLayout flCornersTop;

        public FrameLayout flCornersBottom;

        public View vTopShadow;

        public View vBottomShadow;

        public ViewHolder(View rootView) {
            flContainer = (FrameLayout) rootView.findViewById(R.id.fl_container);
            llClickArea = (LinearLayout) rootView.findViewById(R.id.ll_click_area);
            ivAvatar = (PiAvatarImageView) rootView.findViewById(R.id.iv_avatar);
            tvUsername = (TextView) rootView.findViewById(R.id.tv_username);
            tvInfo = (TextView) rootView.findViewById(R.id.tv_info);
            tvTime = (TextView) rootView.findViewById(R.id.tv_time);
            ivPhoto = (ImageView) rootView.findViewById(R.id.iv_photo);
            flPhoto = (FrameLayout) rootView.findViewById(R.id.fl_photo);
            divider = rootView.findViewById(R.id.divider);
            ivNew = (ImageView) rootView.findViewById(R.id.iv_new);
            flCornersTop = (FrameLayout) rootView.findViewById(R.id.fl_corners_top);
            flCornersBottom = (FrameLayout) rootView.findViewById(R.id.fl_corners_bottom);
            vTopShadow = rootView.findViewById(R.id.v_top_shadow);
            vBottomShadow = rootView.findViewById(R.id.v_bottom_shadow);
        }
    }

    /**
     * Opens the feed user's details as its parent does, but first clears the feed's new flag.
     */
    private class FollowClick extends UserDetailClickListener {

        private Feed mFeed;

        public FollowClick(Feed feed) {
            super(feed.getUser());
            this.mFeed = feed;
        }

        @Override
        public void onClick(View v) {

            // The flag is cleared and the list rebound before the parent's navigation, so the next
            // bind of this row hides its new badge.
            mFeed.setNew(false);
            notifyDataSetChanged();
            super.onClick(v);
        }
    }

    /**
     * AT类型点击跳转到笔记详情
     */
    private class NoteAtClick extends PicDetailClickListener {

        private Feed mFeed;

        public NoteAtClick(Feed feed) {
            super(feed.getPiCommonInfo());
            this.mFeed = feed;
        }

        @Override
        public void onClick(View v) {
            // Same order as FollowClick: clear the flag, rebind, then let the parent open the
            // note.
            mFeed.setNew(false);
            notifyDataSetChanged();
            super.onClick(v);
        }
    }

    /**
     * AT类型点击跳转到评论详情界面
     */
    private class CommentAtClick extends PicDetailClickListener {

        private Feed feed;

        public CommentAtClick(Feed feed) {
            super(feed.getPiCommonInfo());
            this.feed = feed;
        }

        @Override
        protected Intent processIntent(Intent intent) {
            // Adds the feed's main id under comment_id_pass_value before the parent finishes
            // building the intent.
            intent.putExtra("comment_id_pass_value", feed.getMainId());
            return super.processIntent(intent);
        }

        @Override
        public void onClick(View v) {
            feed.setNew(false);
            notifyDataSetChanged();
            super.onClick(v);
        }
    }


}
