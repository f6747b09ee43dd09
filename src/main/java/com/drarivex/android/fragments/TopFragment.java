package com.drarivex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.android.ChannelSelectorActivity;
import com.drarivex.android.R;
import com.drarivex.android.util.ChannelUtil;
import com.pi.common.fragment.Selectable;
import com.pi.common.http.PiUrl;
import com.pi.common.preference.AppSharedPreference;

/**
 * Channel page behind the third tab: shows the chosen channel and opens ChannelSelectorActivity to
 * change it.
 */
public class TopFragment extends Fragment implements Selectable {

	private ImageView ivChannel;
	private TextView tvChannel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_top, container, false);
		ivChannel = (ImageView) v.findViewById(R.id.iv_channel);
		tvChannel = (TextView) v.findViewById(R.id.tv_channel);
		v.findViewById(R.id.ll_channel_clickable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(getActivity(), ChannelSelectorActivity.class), 1);
			}
		});
		showChannel();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		showChannel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showChannel();
	}

	@Override
	public void onSelected() {
		showChannel();
	}

	private void showChannel() {
		if (tvChannel == null) {
			return;
		}
		PiUrl.ChannelType channel = AppSharedPreference.getInstance().getChannelType();
		ivChannel.setImageResource(ChannelUtil.getCheckedDrawableResource(channel));
		tvChannel.setText(ChannelUtil.getChannelName(channel));
	}
}
