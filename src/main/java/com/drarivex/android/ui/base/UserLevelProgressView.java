/*
 * Composite view that shows a user's level badge, point total and next-level threshold, plus a bar
 * filled by the share of the current level already earned. Each constructor runs initView, which
 * inflates the layout and caches the four children. setPoint, called directly or through setUser,
 * then builds one LevelInfo from the point total and feeds every child from it.
 */
package com.drarivex.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivex.android.R;
import com.pi.common.model.PiUser;
import com.pi.common.util.UserLevelUtil;

public class UserLevelProgressView extends FrameLayout {

	private UserLevelView lv;
	private ProgressBar pb;
	private TextView tvPoints;
	private TextView tvPointsNextLevel;

	/**
	 * Nominal bar length; the bar's real max is this value enlarged by the extra share below.
	 */
	private static int ProgressMax = 100;
	private static float ProgressExtraRate = 0.01f; // 进度条起点预留的额外比例

	public UserLevelProgressView(Context context) {
		super(context);
		initView();
	}

	public UserLevelProgressView(Context context, AttributeSet attrs){
		super(context,attrs);
		initView();
	}

	public UserLevelProgressView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initView();
	}

	private void initView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(LayoutInflater.from(getContext()).inflate(
				R.layout.layout_user_level_progress, null), lp);
		
		lv = (UserLevelView) findViewById(R.id.lv);
		pb = (ProgressBar) findViewById(R.id.pb);
		tvPoints = (TextView) findViewById(R.id.tv_points);
		tvPointsNextLevel = (TextView) findViewById(R.id.tv_points_next_level);
	}
	
	public void setPoint(int point) {
		UserLevelUtil.LevelInfo level = new UserLevelUtil.LevelInfo(point);
		
		lv.setLevel(level.getLevel());
		tvPoints.setText(String.valueOf(level.getPoints()));
		tvPointsNextLevel.setText(String.valueOf(level.getPointsNextLevel()));
		
		// Progress
		// 按当前size，增加最大空间
		pb.setMax((int)(ProgressMax*(1f+ProgressExtraRate)));
		
		// Share of the current level earned so far, computed in float after integer subtraction;
		// e.g. a level running from 100 to 200 points with 150 points gives 50/100 = 0.5.
		float rate = (level.getPoints()-level.getPointsCurrentLevel())/(float)(level.getPointsNextLevel()-level.getPointsCurrentLevel());
		// Scales by the enlarged max (101) and adds the reserved 1, so a rate of 0.5 gives
		// (int)51.5 = 51 and a freshly reached level still shows 1 unit of fill.
		int progress = (int)(pb.getMax()*rate + ProgressMax*ProgressExtraRate);
		pb.setProgress(progress);
	}

	public void setUser(PiUser user) {
		setPoint(user.getUserPoint());
	}
}
