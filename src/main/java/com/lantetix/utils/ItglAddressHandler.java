/*
 * Handler bound to an AdController that, on message 1, checks the ad's URL with checkAddress,
 * saves any non-empty address from getItglAddress under RG_Itgl_Addr in the private data
 * preferences and calls finishAddressLoad; a null URL instead sends message 1 to retryHandler, and
 * a rejected URL does nothing.
 */
package com.lantetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.lantetix.systeminfo.RgLogger;

final class ItglAddressHandler extends Handler {
	private AdController owner = null;
	
	ItglAddressHandler(AdController controller) {
		owner = controller;
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// 处理返回得到的积分墙跳转地址
			case 1:
				if (owner.adInfo != null) {
					if (owner.adInfo.getUrl() != null) {
						if (owner.checkAddress(owner.adInfo.getUrl())) {
							// 将积分墙跳转地址保存到本地
							String itgl = owner.adInfo.getItglAddress();
							if (itgl != null && !itgl.equals("")) {
								RgLogger.error("RG_Itgl_Addr" + itgl);
								SharedPreferences.Editor editor = owner.context
										.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
								editor.putString("RG_Itgl_Addr", itgl);
								// commit writes synchronously on this handler's thread before
								// finishAddressLoad runs.
								editor.commit();
							}
							owner.finishAddressLoad();
						}
					} else {
						if (owner.retryHandler != null) {
							owner.retryHandler.sendEmptyMessage(1);
						}
					}
				}
				break;
		}
	}
}
