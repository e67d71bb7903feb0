/*
 * Builds the pull-to-refresh header: a gray RelativeLayout holding an indeterminate ProgressBar on
 * the left, a centered bold white hint text and a smaller second text, all hidden at first.
 * PullRefreshLayout reads the three public fields and switches their visibility and text as the
 * drag and the refresh proceed.
 */
package com.lantetix.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新的头部控件
 */
public final class RefreshHeaderView extends RelativeLayout{
	
	/** 刷新图标 */
	public ProgressBar progressBar;
	
	/** 控制下拉提示的控件 */
	public TextView pullHintText;
	
	/** 控制松开刷新提示的控件 */
	public TextView releaseHintText;
	
	/**
	 * 初始化函数，设置背景色
	 * @param context
	 */
	public RefreshHeaderView(Context context) {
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
	
	private RefreshHeaderView(Context context, AttributeSet attrs) {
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
	
	private void initViews(Context context) {
		/*
		 * 获取屏幕像素密度
		 */
		DisplayMetrics metric = getResources().getDisplayMetrics();
        
        // These fill-parent params are replaced when PullRefreshLayout adds the header with its
        // own LinearLayout params.
        LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
        // The padding is 10 raw pixels and is not scaled by density, unlike the progress bar size.
        setPadding(0, 10, 0, 10);
        
        //设置完上边距后设置此控件的layout参数
        setLayoutParams(params);
        
        /*
		 * 刷新图标
		 */
		progressBar = new ProgressBar(context);
		// The size is 30 by 50 dp, so at density 2.0 the bar is 60 by 100 px with a 60 px left
		// margin; the right margin of 20 stays in raw pixels.
		LayoutParams progressParams = new LayoutParams(
				(int)(30 * metric.density), (int)(50 * metric.density));
		progressParams.leftMargin = (int)(30 * metric.density);
		progressParams.rightMargin = 20;
		//设置为不定样式
		progressBar.setIndeterminate(true);
		//默认设置为隐藏
		progressBar.setVisibility(View.GONE);
		
		this.addView(progressBar, progressParams);
		
		/*
		 * 添加刷新提示控件
		 */
		pullHintText = new TextView(context);
		pullHintText.setTextColor(Color.WHITE);
		LayoutParams pullHintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pullHintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pullHintParams.addRule(RelativeLayout.CENTER_VERTICAL);  
		
		// Stays hidden until PullRefreshLayout shows it on the first drag move.
		pullHintText.setVisibility(View.GONE);
		pullHintText.setText("下拉刷新");
		//设置文本样式
		pullHintText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		pullHintText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		this.addView(pullHintText, pullHintParams);
		
		/*
		 * 添加松开刷新提示
		 */
		releaseHintText = new TextView(context);
		LayoutParams releaseHintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		releaseHintParams.leftMargin = 60;
		releaseHintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		releaseHintParams.addRule(RelativeLayout.BELOW, pullHintText.getId());
		// Neither this class nor PullRefreshLayout sets this text or makes it visible.
		releaseHintText.setVisibility(View.GONE);
		releaseHintText.setPadding(0, 4, 0, 0);
		//设置文本样式
		releaseHintText.setTextAppearance(context, android.R.style.TextAppearance_Small);		
		this.addView(releaseHintText, releaseHintParams);
	}
	
}
