package com.drarivex.android.util;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.model.Feed;
import com.pi.common.model.PiUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelperUtil {
	private static String TAG = "UserTextHelper";
	private static final String TWITTA_USER_URL = "getcai://users/";
	private static final Pattern NAME_MATCHER = Pattern
			.compile("@\\b((?!@)\\w)+\\b\\s");
	private static final Pattern AT_LINK = Pattern.compile("#\\w+#");
	/**
	 * Group 1 holds the digits, e.g. "[12]" gives "12" for the bitmap lookup.
	 */
	private static final Pattern EMOTION = Pattern.compile("\\[(\\d+)\\]");
	/**
	 * Drops the leading '@', trims the trailing space and accepts only names already in the map.
	 */
	private static final Linkify.MatchFilter NAME_MATCHER_MATCH_FILTER = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			String name = s.subSequence(start + 1, end).toString().trim();
			return _userLinkMapping.containsKey(name);
		}
	};
	private static final Linkify.TransformFilter NAME_MATCHER_TRANSFORM_FILTER = new Linkify.TransformFilter() {
		@Override
		public String transformUrl(Matcher match, String url) {
			String name = url.subSequence(1, url.length()).toString().trim();
			return _userLinkMapping.get(name);
		}
	};
	/**
	 * A static HashMap with no synchronization, filled by processedText and read by the link
	 * passes.
	 */
	private static HashMap<String, String> _userLinkMapping = new HashMap<String, String>();
	private static Pattern USER_LINK = Pattern
			.compile("@(\\b((?!@)[\\p{L}\\p{N}_])+\\b)\\((\\d+)\\)");

	public static void setUserText(TextView textView, String text) {
		// Skips the emotion pass, and a null text throws in processedText.
		text = processedText(text);
		SpannableString spannableString = new SpannableString(text);
		addUserLink(spannableString);
		addTagLink(spannableString);
		textView.setText(spannableString); // 关键步骤2：将设置了ClickableSpan的字符串设置给TextView
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Shows text with @user links, #tag# colours and [n] emotions; clickable makes the user links
	 * open.
	 */
	public static void setSpannableText(TextView textView, String text, boolean clickable) {
		textView.setText(getModifiedString(text));
		// A null movement method leaves the URLSpans in place but not clickable.
		textView.setMovementMethod(clickable ? LinkMovementMethod.getInstance() : null);
	}

	public static SpannableString getModifiedString(String text) {
		// The rewrite must happen before any span is set, because spans are placed at offsets in
		// the rewritten text.
		SpannableString spannableString = new SpannableString(processedText(text == null ? "" : text));
		addUserLink(spannableString);
		addTagLink(spannableString);
		addEmotion(spannableString);
		return spannableString;
	}

	/** The "@name(id)" mentions in text, each once. */
	public static List<PiUser> getUserListFormText(String text) {
		List<PiUser> users = new ArrayList<PiUser>();
		if (text == null)
			return users;
		Matcher m = USER_LINK.matcher(text);
		// Deduplicates by id only: "@a(1) @b(1)" yields a single user named "a".
		while (m.find()) {
			long id = Long.parseLong(m.group(3));
			boolean found = false;
			for (PiUser u : users)
				found |= u.getUserId() == id;
			if (!found) {
				PiUser user = new PiUser();
				user.setUserId(id);
				user.setUserName(m.group(1));
				users.add(user);
			}
		}
		return users;
	}

	/** "@name(id)" mentions become "@name ". */
	public static String deleteUserText(String text) {
		// Example: "hi @bob(42)!" becomes "hi @bob !"; unlike processedText, this leaves the map
		// untouched.
		return text == null ? "" : USER_LINK.matcher(text).replaceAll("@$1 ");
	}

	public static String getMainInfoText(Feed feed) {
		String info = feed.getMainInfo() == null ? "" : feed.getMainInfo();
		switch (feed.getFeedType()) {
		// A follow feed ignores mainInfo; for the other listed types a null mainInfo is appended
		// as "".
		case FOLLOW:
			return GetcaiApplication.mContext.getString(R.string.feed_info_follow);
		case NOTE_AT:
			return GetcaiApplication.mContext.getString(R.string.feed_info_note_at) + info;
		case COMMENT_AT:
			return GetcaiApplication.mContext.getString(R.string.feed_info_comment_at) + info;
		default:
			return info;
		}
	}

	private static void addEmotion(SpannableString spannableString) {
		Matcher matcher = EMOTION.matcher(spannableString);
		while (matcher.find()) {
			Bitmap bmp = ImageManageUtil.getEmotionBitmap(matcher.group(1));
			// An unknown code leaves the "[n]" text as it is.
			if (bmp != null)
				spannableString.setSpan(new ImageSpan(GetcaiApplication.mContext, bmp), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void addTagLink(SpannableString spannableString) {
		Matcher matcher = AT_LINK.matcher(spannableString);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			spannableString
					.setSpan(
							new ForegroundColorSpan(GetcaiApplication.mContext.getResources().getColor(R.color.tag_text)),
							start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void addUserLink(SpannableString spannableString) {
		Matcher matcher = NAME_MATCHER.matcher(spannableString);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String name = matcher.group(0).subSequence(1,
					matcher.group(0).length()).toString().trim();
			// 关键步骤1,设置点击事件
			String userId = _userLinkMapping.get(name);
			// Every "@name " run is coloured, but only names found in the map get a link; the span
			// includes the trailing space.
			if (userId != null)
				spannableString.setSpan(
						new URLSpan("getcai://users/"+ userId), start,
						end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString
					.setSpan(
							new ForegroundColorSpan(GetcaiApplication.mContext.getResources().getColor(R.color.at_text)),
							start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void linkifyUsers(TextView textView) {
		Linkify.addLinks(textView, NAME_MATCHER, TWITTA_USER_URL,
				NAME_MATCHER_MATCH_FILTER, NAME_MATCHER_TRANSFORM_FILTER);
	}

	private static String processedText(String text) {
		// The first pass fills the map. The second pass rewrites through appendReplacement, where
		// $1 is the name group. Example: "@bob(42) hi" stores bob to 42 and returns "@bob  hi",
		// with the space that followed the mention kept after the added one.
		Matcher m = USER_LINK.matcher(text);
		while (m.find()) {
			_userLinkMapping.put(m.group(1), m.group(3));
		}

		StringBuffer sb = new StringBuffer();
		m = USER_LINK.matcher(text);
		while (m.find()) {
			m.appendReplacement(sb, "@$1 ");
		}
		m.appendTail(sb);

		return sb.toString();
	}

}
