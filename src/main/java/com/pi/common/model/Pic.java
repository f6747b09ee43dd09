package com.pi.common.model;

/**
 * A picture posted from the camera app: it has a filter and may be bound to another picture.
 */
public class Pic extends PiCommonInfo {

	private static final long serialVersionUID = 1L;

	private int filterId = -1;
	private PiCommonInfo boundPic;

	public int getFilterId() {
		return filterId;
	}

	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	/** The picture this one answers, or null. */
	public PiCommonInfo getBoundPic() {
		return boundPic;
	}

	public void setBoundPic(PiCommonInfo boundPic) {
		this.boundPic = boundPic;
	}
}
