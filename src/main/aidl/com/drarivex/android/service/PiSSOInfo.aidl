package com.drarivex.android.service;

parcelable PiSSOInfo;
