/*
 * Implements pull-to-refresh above a pair of web views. A RefreshHeaderView starts hidden by a
 * negative top margin equal to its height. Once the visible web view is at its top and the finger
 * moves down, the gesture is intercepted and each move shifts that margin. On lift, a margin above
 * 0 animates the header fully into view and calls the RefreshCallback; otherwise the header
 * scrolls back out, and finishRefresh hides it after a refresh. All margin animation runs through
 * the shared Scroller, which computeScroll advances.
 */
package com.lantetix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.lantetix.systeminfo.RgLogger;

/**
 * 一个自定义控件，可以实现拉动刷新效果
 */
public final class PullRefreshLayout extends LinearLayout{

	
	public LinearLayout childContainer;

	/**
	 * Current gesture state, one of the STATE_ constants. STATE_REFRESHING blocks header moves and
	 * release handling until finishRefresh resets it to STATE_IDLE.
	 */
	public int refreshState;

	private static final int STATE_IDLE = 1;
	private static final int STATE_PULL = 2;
	private static final int STATE_RELEASE = 3;
	public static final int STATE_REFRESHING = 4;

	//头部刷新布局高度
	private int headerHeight = -60;
	private int lastTouchY;
	private Scroller scroller;

	private RefreshHeaderView headerView;
	private ProgressBar loadingBar;
	private TextView statusText;
	/** 释放刷新的控件 */
	private TextView arrowText;

	private RefreshCallback refreshListener;

	private RotateAnimation rotateUp;
	private RotateAnimation rotateDown;

	private Context context;
	private int stableState;

	private View contentView;

	private TextView hintView;

	private int extraOffset = 0;

	/** 填充显示内容的外框 */
	public RefreshContentHolder contentHolder;

	private PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (scroller == null) {
			scroller = new Scroller(this.context);
		}
		initLayout();
	}

	public PullRefreshLayout(Context context) {
		super(context);
		this.context = context;
		if (scroller == null) {
			scroller = new Scroller(this.context);
		}
		initLayout();
	}

	private void initLayout() {
		/*
		 * 获取屏幕像素密度
		 */
		DisplayMetrics metric = getResources().getDisplayMetrics();
		// Turns the -60 dp default into pixels. At density 2.0 it becomes -120, which serves as
		// the hidden top margin and, negated, as the header height.
		headerHeight = (int) (headerHeight * metric.density);
		RgLogger.info("获取屏幕像素密度" + metric.density);

		//头部刷新布局图标转换
		rotateUp = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setInterpolator(new LinearInterpolator());
		rotateUp.setDuration(250);
		rotateUp.setFillAfter(true);
		//头部刷新布局显示转换逻辑
		rotateDown = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setInterpolator(new LinearInterpolator());
		rotateDown.setDuration(250);
		rotateDown.setFillAfter(true);
		headerView = new RefreshHeaderView(context);
		loadingBar = headerView.progressBar;
		statusText = headerView.pullHintText;
		arrowText = headerView.releaseHintText;
		headerView.setMinimumHeight(50);
		// A height of -headerHeight with a topMargin of headerHeight puts the header just above
		// the layout's top edge, e.g. 120 px tall at margin -120.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, -headerHeight);
		params.topMargin = headerHeight;
		params.gravity = Gravity.CENTER;
		addView(headerView, params);
		refreshState = STATE_IDLE;
		stableState = STATE_IDLE;
	}

	public final boolean onInterceptTouchEvent(MotionEvent e) {
		int action = e.getAction();
		int moveY = (int) e.getRawY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				RgLogger.info("moveY", "lastY:" + moveY);
				// The DOWN event usually goes on to the web view, so it is recorded here as well;
				// once a MOVE is intercepted, onTouchEvent measures the drag from this value.
				lastTouchY = moveY;
				break;
				/*获取是否拖动*/
			case MotionEvent.ACTION_MOVE:
				int dragY = moveY - lastTouchY;
				if (shouldInterceptDrag(dragY)) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * 判断当前事件是否是拖动操作
	 * @param dy
	 * @return 是否应该拦截触控消息
	 */
	private boolean shouldInterceptDrag(final int dy) {
		RgLogger.info("other", "mRefreshState:" + refreshState);
		// While refreshing every move is taken from the web views.
		if (refreshState == STATE_REFRESHING || stableState == STATE_REFRESHING) {
			//刷新中的状态，不会继续传递移动事件给子控件
			return true;
		}

		// contentHolder must be assigned before the first drag reaches this point, since it
		// supplies the web view whose scroll position decides interception.
		TouchWebView wv = contentHolder.getPrimaryWebView();
		if (wv.getVisibility() == View.GONE) {
			//第一个界面隐藏时，使用另一个界面
			wv = contentHolder.getSecondaryWebView();
		}

		// A downward move with the web view at its top belongs to the header. An upward move, or
		// any move while the page is scrolled down, stays with the web view.
		if (wv.getScrollY() <= 0 && dy > 0) {
			//界面已经拖动到顶，且还有继续往下拉动的趋势
			RgLogger.info("other", "外框处理");
			return true;
		}
		//都不满足时，传递事件给item
		return false;
	}

	public final boolean onTouchEvent(MotionEvent e) {
		// While childContainer is shown, the layout acts as a plain LinearLayout and the header
		// does not move.
		if (childContainer != null && childContainer.getVisibility() == View.VISIBLE) {
			return super.onTouchEvent(e);
		}

		int action = e.getAction();
		int moveY = (int) e.getRawY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = moveY;
				break;

			case MotionEvent.ACTION_MOVE:
				int dragY = moveY - lastTouchY;
				moveHeader(dragY);
				lastTouchY = moveY;

				break;
			case MotionEvent.ACTION_UP:
				onRelease();
				break;
		}

		// Returning true for every action keeps the rest of the gesture's MOVE and UP events
		// coming to this view.
		return true;
	}

	private void moveHeader(final int delta) {
		// While refreshing, drags are taken from the web views but move nothing.
		if (refreshState == STATE_REFRESHING) {
			return;
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();

		int topMargin = params.topMargin;

		//拖动偏移量按0.3倍计算
		int marginTop = (int) (topMargin + delta * 0.3f);
		// A 100 px finger move changes the margin by 30 px. At density 2.0 the header reaches
		// margin 0 after about 400 px of drag from the hidden position.
		params.topMargin = marginTop;
		headerView.setLayoutParams(params);
		headerView.invalidate();
		invalidate();

		//显示内容逻辑
		statusText.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);

		// State and text change only when the margin crosses 0, so further moves on the same side
		// leave them alone.
		if (params.topMargin > 0 && refreshState != STATE_RELEASE) {
			statusText.setText("松开后刷新");
			refreshState = STATE_RELEASE;
		}
		else if (params.topMargin <= 0 && refreshState != STATE_PULL) {
			statusText.setText("下拉刷新");
			refreshState = STATE_PULL;
		}
	}

	@Override
	public final void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
			// The clamp stops the header at its hidden margin. resetHeader and finishRefresh
			// scroll by a full headerHeight, which from margin -40 at density 2.0 would otherwise
			// end at -160.
			params.topMargin = Math.max(y, headerHeight);
			headerView.setLayoutParams(params);
			invalidate();
		}
	}

	/** 结束下拉刷新 */
	public final void finishRefresh() {
		RgLogger.info("TAG","执行了=====finishRefresh1");
		RgLogger.info("进行收回刷新控件"+refreshState+"#"+STATE_IDLE);

		if (refreshState != STATE_IDLE) {
			refreshState = STATE_IDLE;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
			// From the refreshing margin of 0, this scrolls by headerHeight back to the hidden
			// margin.
			scroller.startScroll(0, params.topMargin, 0, headerHeight);
			loadingBar.setVisibility(View.GONE);
			statusText.setText("松开刷新...");
		}
	}

	/** 释放刷新 */
	private void onRelease() {
		//刷新中时不处理
		if (refreshState == STATE_REFRESHING) {
			return;
		}
		else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
			RgLogger.info("TAG", "fling()" + params.topMargin);
			//超过刷新范围时启动刷新
			if (params.topMargin > 0)
			{
				// startRefresh sets STATE_REFRESHING before the callback runs, so the listener
				// already sees the refreshing state.
				startRefresh();
				triggerRefresh();
			}
			else {
				resetHeader();
			}
		}
	}

	private void resetHeader() {
		refreshState = STATE_IDLE;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		scroller.startScroll(0, params.topMargin, 0, headerHeight);
		invalidate();
	}

	/** 启动刷新动画 */
	private void startRefresh() {
		//将其设置为刷新中状态
		refreshState = STATE_REFRESHING;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();

		int topMargin = params.topMargin;

		loadingBar.setVisibility(View.VISIBLE);
		//header布局中的文字内容
		arrowText.setVisibility(View.GONE);
		statusText.setText("松开加载更多...");

		// Animates the margin from its current value to 0, leaving the whole header in view; from
		// a margin of 45 the change is -45.
		scroller.startScroll(0, topMargin, 0, 0 - topMargin);
		invalidate();
	}

	private void triggerRefresh() {
		RgLogger.debug("TAG", "执行刷新");
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public final void setRefreshListener(RefreshCallback l) {
		this.refreshListener = l;
	}

}
