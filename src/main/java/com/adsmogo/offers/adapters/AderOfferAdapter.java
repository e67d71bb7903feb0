/*
 * Connects the offers framework to the RGManager offer wall. The constructor runs RGManager
 * initialization and registers a listener, but only while the static flag shows no earlier
 * success. showOffer opens the wall, and getPoints only starts a query. The score arrives later in
 * RGQueryCallback, which forwards it to MogoOffer.pointChange. clear resets the flag so the next
 * adapter built initializes again.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;
import com.lantetix.RGDevMode;
import com.lantetix.RGListener;
import com.lantetix.RGManager;

import net.cavas.show.util.L;

/**
 * 艾德尔广告墙适配器
 */
public class AderOfferAdapter extends MogoOfferAdapter {
	/**
	 * Shared by every instance and set only after init and listener registration both succeed, so
	 * an attempt that throws is retried by the next constructor.
	 */
	private static boolean isInit = false;

	public AderOfferAdapter(Context context, Offer offer) {
		super(context, offer);
		if (!isInit) {
			try {
				String appID = offer.key;
				RGManager.init(context, appID, RGDevMode.RELEASE_MODE);
				// The anonymous listener reaches the outer adapter's context and offer through
				// AderOfferAdapter.this when callbacks fire.
				RGManager.getInstance().setListener(new RGListener() {
					@Override
					public void RGSpendCallback(boolean success, String errMsg) {
					}

					@Override
					public void RGQueryCallback(boolean success, long score,
							String errMsg) {
						if (!success) {
							L.e(MogoOffersUtil.ADSMOGO, "艾德尔积分墙获取积分失败," + errMsg);
							return;
						}
						L.i(MogoOffersUtil.ADSMOGO, "艾德尔积分墙获取积分成功，score:"
								+ score);
						// The long score is narrowed to int to match pointChange's parameter.
						int pointTotal = (int) score;
						MogoOffer.pointChange(AderOfferAdapter.this.context, AderOfferAdapter.this,
								AderOfferAdapter.this.offer.type, pointTotal); // 通知SDK积分总数
					}

					@Override
					public void RGLoadSuccessCallback() {
						L.i(MogoOffersUtil.ADSMOGO, "艾德尔积分墙广告请求成功");
					}

					@Override
					public void RGLoadFailedCallback(int errorCode,
							String errMsg) {
						L.e(MogoOffersUtil.ADSMOGO, "艾德尔积分墙开启服务失败,errorCode:"
								+ errorCode + ",errorMsg:" + errMsg);
					}

					@Override
					public void RGCloseActionCallback() {
						L.i(MogoOffersUtil.ADSMOGO, "艾德尔积分墙关闭");
					}
				});
				isInit = true;
				L.i(MogoOffersUtil.ADSMOGO, "初始化艾德尔积分墙成功");
			} catch (Exception e) {
				L.e(MogoOffersUtil.ADSMOGO, "初始化艾德尔积分墙失败：" + e.getMessage());
			}
		}
	}

	@Deprecated
	@Override
	public void handle(final Context context) {
	}

	@Override
	public long getPoints(final Context context, int type) {
		try {
			RGManager.getInstance().query();
			L.i(MogoOffersUtil.ADSMOGO, "获取艾德尔积分墙分数");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "获取艾德尔积分墙分数失败," + e.getMessage());
		}
		// Always 0; the actual score is delivered asynchronously through RGQueryCallback.
		return 0;
	}

	@Deprecated
	@Override
	public void spendPoints(final Context context, int points) {
	}

	@Deprecated
	@Override
	public void addPoints(final Context context, int points) {
	}

	@Override
	public void showOffer(Context context) {
		try {
			RGManager.getInstance().show();
			L.i(MogoOffersUtil.ADSMOGO, "展示艾德尔积分墙");
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "展示艾德尔积分墙失败，" + e.getMessage());
		}
	}

	@Override
	public void clear() {
		L.i(MogoOffersUtil.ADSMOGO, "释放艾德尔积分墙");
		// Cleared before destroy so a later constructor repeats initialization.
		isInit = false;
		// No instance when init failed.
		if (RGManager.getInstance() != null) {
			RGManager.getInstance().destroy();
		}
	}

}
