/*
 * Reuses the follow-feed parsing for a channel's feed; the enum name is lower-cased with Locale.US
 * so the path does not depend on the device language.
 */
package com.pi.common.api;

import com.pi.common.http.PiUrl;

import java.util.Locale;

/**
 * 频道里公开的带图记录，最新在前（热门按赞和评论），每页 20 条（page 从 1 开始，空表示没有更多）
 */
public class GetChannelFeedApi extends GetFollowFeedApi {

	public GetChannelFeedApi(PiUrl.ChannelType channel, int page) {
		super(PiUrl.API_CHANNEL_FEED + channel.name().toLowerCase(Locale.US) + "/" + page + "/");
	}
}
