/*
 * Builds a toolbar: a RelativeLayout with one back button. The button's face and the toolbar's own
 * background are bitmaps decoded from strings in CacheStore, and releaseBackground drops both
 * drawables again. Callers attach behavior through the public backButton field.
 */
package com.lantetix.webview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lantetix.systeminfo.CacheStore;
import com.lantetix.systeminfo.RgLogger;
import com.lantetix.webstatus.manager.DownloadStatusManager;

/**
 * 添加浏览器工具页
 */
public final class ToolbarLayout extends RelativeLayout {
	
	/** 后退按钮 */
	public ImageButton backButton;
	
	/**
	 * 初始化函数，设置背景色
	 * @param context
	 */
	public ToolbarLayout(Context context) {
		super(context);
		/*
		 * 默认一个灰色背景
		 */
		this.setBackgroundColor(Color.GRAY);
		/*
		 * 初始化控件
		 */
		initViews(context);
	}
	
	/**
	 * 初始化函数，设置背景色
	 * @param context
	 * @param attrs
	 */
	private ToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		/*
		 * 默认一个灰色背景
		 */
		this.setBackgroundColor(Color.GRAY);
		/*
		 * 初始化控件
		 */
		initViews(context);
	}
	
	/**
	 * 函数用于初始化当前控件，其中主要初始化后退按钮
	 * @param context
	 */
	private void initViews(Context context) {
		/*
		 * 获取屏幕像素密度
		 */
		DisplayMetrics metric = getResources().getDisplayMetrics();
        RgLogger.info("获取屏幕像素密度"+metric.density);
		
		/*
		 * 后退按钮
		 */
		backButton = new ImageButton(context);
		/*
		 * 设置按钮的长与宽
		 */
		LayoutParams buttonParams = new LayoutParams((int)(51 * metric.density), (int)(29 * metric.density));
		//设置按钮的位置
		buttonParams.leftMargin = 10;
		// The button is 51 by 29 dp, e.g. 102 by 58 px at density 2.0; the 10 px left margin is
		// not scaled.
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);  
		backButton.setLayoutParams(buttonParams);
		backButton.setVisibility(View.VISIBLE);
		this.addView(backButton);
		
		/*
		 * 生成后退按钮
		 */
		Resources res = getResources();
		// The decoded bitmap becomes the button's background, not its image source, so it is drawn
		// stretched to the 51 by 29 dp bounds.
		Bitmap bitmap = DownloadStatusManager.decodeBase64Bitmap(CacheStore.BACK_BUTTON_IMAGE);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
		backButton.setBackgroundDrawable(bitmapDrawable);
		
		/*
		 * 生成背景图片
		 */
		bitmap = DownloadStatusManager.decodeBase64Bitmap(CacheStore.TOOLBAR_BACKGROUND_IMAGE);
		bitmapDrawable = new BitmapDrawable(res, bitmap);
		// Replaces the gray color set in the constructor as the toolbar's background.
		this.setBackgroundDrawable(bitmapDrawable);
	}
	
	
	/**
	 * 释放图片所占用的资源
	 */
	public final void releaseBackground() {
		// Clearing both backgrounds leaves these views blank until new backgrounds are set. The
		// System.gc call that follows is only a hint to the runtime.
		backButton.setBackgroundDrawable(null);
		setBackgroundDrawable(null);
		System.gc();
	}
	
	
	
}
