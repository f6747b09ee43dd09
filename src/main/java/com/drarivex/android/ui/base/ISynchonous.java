/*
 * Declares one callback that is handed a Synchronous instance to act on.
 */
package com.drarivex.android.ui.base;

import com.drarivex.android.assist.Synchronous;

/**
 * 同步数据接口
 * 
 */
public interface ISynchonous {
    public void halderShardData(Synchronous synchronous);
}
