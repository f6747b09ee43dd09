/*
 * Holds a tag's id, name and use count. A tag is built either from a name typed on the phone or
 * from server JSON through format and formatList.
 */
package com.pi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag ("#name#" in a note). Tags made on the phone have id 0 until the server knows them.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private int tagId;
	private String tagName;
	private int useCnt;

	public Tag() {
	}

	public Tag(String tagName) {
		this.tagName = tagName;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public int getUseCnt() {
		return useCnt;
	}

	public void setUseCnt(int useCnt) {
		this.useCnt = useCnt;
	}

	public static Tag format(JSONObject obj) throws JSONException {
		Tag tag = new Tag(obj.optString("tag_name", ""));
		// optInt falls back to 0, so a server tag without tag_id looks like one made on the phone.
		tag.setTagId(obj.optInt("tag_id", 0));
		tag.setUseCnt(obj.optInt("use_cnt", 0));
		return tag;
	}

	/**
	 * An empty array gives an empty list. One element that is not an object makes getJSONObject
	 * throw and fails the whole list.
	 */
	public static List<Tag> formatList(JSONArray array) throws JSONException {
		List<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < array.length(); i++) {
			tags.add(format(array.getJSONObject(i)));
		}
		return tags;
	}

	@Override
	public String toString() {
		// Null for a tag made with the no-argument constructor until setTagName is called.
		return tagName;
	}
}
