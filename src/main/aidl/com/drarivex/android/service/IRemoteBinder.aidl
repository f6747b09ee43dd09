package com.drarivex.android.service;

import com.drarivex.android.service.PiSSOInfo;

/** The sign-in of this app, offered to the maker's other apps (single sign-on). */
interface IRemoteBinder {
	PiSSOInfo getPiSSOInfo();
}
