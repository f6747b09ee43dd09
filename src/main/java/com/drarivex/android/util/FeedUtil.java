/*
 * Loads a key-to-text table from the feed XML resource once, when the class is first used. The
 * parser pairs the last name attribute seen on a start tag with each following text node. It
 * strips line breaks from that text and stores it under the key.
 */
package com.drarivex.android.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.drarivex.android.GetcaiApplication;
import com.drarivex.android.R;
import com.drarivex.android.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeedUtil {

	/**
	 * Built in the static initializer, so GetcaiApplication.mContext must be set before FeedUtil
	 * is first touched.
	 */
	public static HashMap<String, String> feedHashMap = getHashMap();

	private static HashMap<String, String> getHashMap() {
		Context context = GetcaiApplication.mContext;
		XmlResourceParser xrp = context.getResources().getXml(R.xml.feed);
		HashMap<String, String> map = new HashMap<String, String>();
		String key = null;

		try {
			// Steps past START_DOCUMENT before the loop reads event types.
			xrp.next();
			int eventType = xrp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					int count = xrp.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attr = xrp.getAttributeName(i);
						if (StringUtil.compareString(attr, "name")) {
							key = xrp.getAttributeValue(i);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text before any name attribute is skipped, and the key is not reset, so
					// later text nodes overwrite the same entry.
					if (!StringUtil.isEmpty(key)) {
						String value = xrp.getText();
						value = value.replace("\n", "");
						map.put(key, value);
					}
				}
				xrp.next();
				eventType = xrp.getEventType();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return map;
	}

}
