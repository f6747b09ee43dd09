package com.pi.common.model;

import com.pi.common.PiCommonSetting;
import com.pi.common.location.PiLocation;

import java.io.Serializable;
import java.util.Date;

/**
 * What a record and a picture share: server id, local row id, owner, time, place, note, picture
 * names ("name,flag;name,flag"), voice and comment count.
 */
public abstract class PiCommonInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private long localId;
	private PiUser user;
	private Date time;
	private double lat;
	private double lon;
	private boolean hideLoc;
	private PiLocation.LocationSource locationSource = PiLocation.LocationSource.GOOGLE;
	private String note;
	private String picNameAll;
	private String picNameFirst;
	private PiCommonSetting.CmType cmType = PiCommonSetting.APP_CM_TYPE;
	private int commentCnt;
	private long voiceId;
	private String voiceName;
	private int voiceLength;
	private boolean removed;

	/** The server id; 0 until the record is uploaded. */
	public int getId() {
		return id;
	}

	public void setId(long id) {
		this.id = (int) id;
	}

	/** The local database row id; 0 when not stored locally. */
	public long getLocalId() {
		return localId;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public PiUser getUser() {
		return user;
	}

	public void setUser(PiUser user) {
		this.user = user;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public boolean getHideLoc() {
		return hideLoc;
	}

	public void setHideLoc(boolean hideLoc) {
		this.hideLoc = hideLoc;
	}

	/** Never null: GOOGLE (plain GPS/network coordinates) unless set otherwise. */
	public PiLocation.LocationSource getLocationSource() {
		return locationSource == null ? PiLocation.LocationSource.GOOGLE : locationSource;
	}

	public void setLocationSource(PiLocation.LocationSource locationSource) {
		this.locationSource = locationSource;
	}

	/** True when coordinates are set and not hidden. */
	public boolean hasLocation() {
		return !hideLoc && (lat != 0 || lon != 0);
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/** All pictures as "name,flag;name,flag" (flag 1 = uploaded, 0 = local only), or null. */
	public String getPicNameAll() {
		return picNameAll;
	}

	/** Also sets the first picture name from it. */
	public void setPicNameAll(String picNameAll) {
		this.picNameAll = picNameAll;
		picNameFirst = picNameAll == null || picNameAll.length() == 0 ? null : picNameAll.split(";")[0].split(",")[0];
	}

	public String getPicNameFirst() {
		return picNameFirst;
	}

	public void setPicNameFirst(String picNameFirst) {
		this.picNameFirst = picNameFirst;
	}

	/** Never null: the client this build is unless set otherwise. */
	public PiCommonSetting.CmType getCmType() {
		return cmType == null ? PiCommonSetting.APP_CM_TYPE : cmType;
	}

	public void setCmType(PiCommonSetting.CmType cmType) {
		this.cmType = cmType;
	}

	public int getCommentCnt() {
		return commentCnt;
	}

	public void setCommentCnt(int commentCnt) {
		this.commentCnt = commentCnt;
	}

	public long getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(long voiceId) {
		this.voiceId = voiceId;
	}

	public String getVoiceName() {
		return voiceName;
	}

	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
}
