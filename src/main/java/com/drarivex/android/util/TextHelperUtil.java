package com.drarivex.android.util;

import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelperUtil {
	private static String TAG = "UserTextHelper";
	private static final String TWITTA_USER_URL = "getcai://users/";
	private static final Pattern NAME_MATCHER = Pattern
			.compile("@\\b((?!@)\\w)+\\b\\s");
	private static final Pattern AT_LINK = Pattern.compile("#\\w+#");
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
	private static HashMap<String, String> _userLinkMapping = new HashMap<String, String>();
	private static Pattern USER_LINK = Pattern
			.compile("@(\\b((?!@)\\w)+\\b)\\((\\d+)\\)");

	public static void setUserText(TextView textView, String text) {
		text = processedText(text);
		SpannableString spannableString = new SpannableString(text);
		addUserLink(spannableString);
		addTagLink(spannableString);
		textView.setText(spannableString); // 关键步骤2：将设置了ClickableSpan的字符串设置给TextView
		textView.setMovementMethod(LinkMovementMethod.getInstance());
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
			spannableString.setSpan(
					new URLSpan("getcai://users/"+ _userLinkMapping.get(name)), start,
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
