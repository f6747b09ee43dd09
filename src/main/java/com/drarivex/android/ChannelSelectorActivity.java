/*
 * Lets the user pick one channel from ChannelUtil.getChannels in a dimmed, swipe-closable screen.
 * initChannels inflates one row per channel and marks the row whose channel equals the one saved
 * in AppSharedPreference. The first tap on a row updates every row's checked state. If the choice
 * changed, it saves the channel, tells the main activity and refreshes the header icon. The screen
 * closes with RESULT_OK 200 ms later. Every finish goes through the overridden finish, so the
 * slide-out animation always plays.
 */
package com.drarivex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.android.ui.base.SwipeRightActivity;
import com.drarivex.android.ui.listener.BackClickListener;
import com.drarivex.android.util.ChannelUtil;
import com.pi.common.http.PiUrl;
import com.pi.common.preference.AppSharedPreference;

import java.util.ArrayList;
import java.util.List;

public class ChannelSelectorActivity extends SwipeRightActivity {

	private LinearLayout llChannels;
	private LayoutInflater inflater;
	/**
	 * Header icon that always shows the checked drawable of the currently saved channel.
	 */
	private ImageView ivSelectedChannel;

	private List<ChannelSelectorView> channelSelectors;
	private List<PiUrl.ChannelType> channels;

	/**
	 * Set by the first row tap and never cleared here, so any later taps during the 200 ms before
	 * closing are ignored.
	 */
	private boolean isSaving = false;

	/**
	 * Delay in milliseconds between a tap and closing, so the new check mark is visible briefly.
	 */
	private static final int SaveDelay = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_in_right,
				R.anim.activity_out_left);
		setContentView(R.layout.activity_channel_selector);
		// Dims the activity behind this window to 75%.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = 0.75f;

		initView();
		initChannels();
		configureSelectedIcon();
	}

	@Override
	protected void onResume() {
		getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
		super.onResume();
	}

	private void initView() {
		initTouchView();
		findViewById(R.id.ll_back).setOnClickListener(new BackClickListener());
		ivSelectedChannel = (ImageView) findViewById(R.id.iv_selected_channel);
		llChannels = (LinearLayout) findViewById(R.id.ll_channel_container);
		inflater = LayoutInflater.from(this);
	}

	private void initChannels() {
		channels = ChannelUtil.getChannels();
		channelSelectors = new ArrayList<ChannelSelectorView>();
		int count = channels.size();
		for (int i = 0; i < count; i++) {
			ChannelSelectorView selector = new ChannelSelectorView(
					channels.get(i));
			// Only the last row hides its divider; with 3 channels, rows 0 and 1 show one and row
			// 2 does not.
			selector.setHideSeperator(i == count - 1);
			llChannels.addView(selector.v, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			channelSelectors.add(selector);
			// Enum values are compared by ordinal, which matches comparing the constants
			// themselves.
			selector.setSelected(selector.channel.ordinal() == AppSharedPreference
					.getInstance().getChannelType().ordinal());
		}
	}

	private void configureSelectedIcon() {
		ivSelectedChannel
				.setImageResource(ChannelUtil.getCheckedDrawableResource(AppSharedPreference
						.getInstance().getChannelType()));
	}

	/**
	 * Holds one inflated row and its channel. The row is checked by showing the checked icon and
	 * hiding the unchecked one, using INVISIBLE so the layout keeps its size.
	 */
	private class ChannelSelectorView {
		private ImageView ivChecked;
		private ImageView ivUnchecked;
		private TextView tvChannel;
		public View v;
		private View vSeperator;
		private View llContainer;
		public PiUrl.ChannelType channel;

		public ChannelSelectorView(PiUrl.ChannelType channel) {
			v = inflater.inflate(
					R.layout.list_item_channel_selector_activity, null);
			ivChecked = (ImageView) v.findViewById(R.id.iv_channel_checked);
			ivUnchecked = (ImageView) v.findViewById(R.id.iv_channel_unchecked);
			tvChannel = (TextView) v.findViewById(R.id.tv_channel);
			llContainer = v.findViewById(R.id.ll_container);
			vSeperator = v.findViewById(R.id.divider);

			setChannel(channel);
			// Each row starts unchecked; initChannels then checks the one for the saved channel.
			setSelected(false);
			// The click area is the inner container, not the whole row view.
			llContainer.setOnClickListener(new ChannelSelelctorOnClick(this));
		}

		public void setChannel(PiUrl.ChannelType channel) {
			this.channel = channel;
			ivChecked.setImageResource(ChannelUtil
					.getCheckedDrawableResource(channel));
			ivUnchecked.setImageResource(ChannelUtil
					.getUncheckedDrawableResource(channel));
			tvChannel.setText(ChannelUtil.getChannelNameResource(channel));
		}

		public void setSelected(boolean selected) {
			if (selected) {
				ivChecked.setVisibility(View.VISIBLE);
				ivUnchecked.setVisibility(View.INVISIBLE);
			} else {
				ivChecked.setVisibility(View.INVISIBLE);
				ivUnchecked.setVisibility(View.VISIBLE);
			}
		}

		public void setHideSeperator(boolean hide) {
			if (hide) {
				vSeperator.setVisibility(View.GONE);
			} else {
				vSeperator.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles a tap on a row, keeping a reference to that row so the loop below can check it and
	 * uncheck all the others.
	 */
	private class ChannelSelelctorOnClick implements OnClickListener {
		private ChannelSelectorView selector;

		public ChannelSelelctorOnClick(ChannelSelectorView selector) {
			this.selector = selector;
		}

		@Override
		public void onClick(final View v) {
			if (isSaving)
				return;
			isSaving = true;

			for (ChannelSelectorView s : channelSelectors) {
				s.setSelected(s == selector);
			}

			// Preference, main activity and header icon are updated only when the channel really
			// changed; picking the current one still closes the screen.
			if (selector.channel.ordinal() != AppSharedPreference.getInstance()
					.getChannelType().ordinal()) {
				AppSharedPreference.getInstance().setChannelType(
						selector.channel);
				// The static main activity reference may be null, in which case only the
				// preference is updated.
				if (GetcaiApplication.mainActivity != null) {
					GetcaiApplication.mainActivity
							.setChannelType(selector.channel);
				}
				configureSelectedIcon();
			}

			// The delayed close is posted on the tapped view, so it runs on the UI thread after
			// SaveDelay.
			v.postDelayed(new Runnable() {

				@Override
				public void run() {
					ChannelSelectorActivity.this
							.setResult(Activity.RESULT_OK);
					finish();
				}
			}, SaveDelay);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_left,
				R.anim.activity_out_right);
	}
}
