package com.lantetix;

/**
 * 回调接口;
 */
public interface RGListener {
	/**
	 * 积分墙的关闭回调;
	 */
	void RGCloseActionCallback();

	/**
	 * 查询积分回调
	 */
	void RGQueryCallback(boolean result, long points, String message);

	/**
	 * 消费某些积分回调
	 * @param consume_result 消费结果, 是否成功;
	 * @param message 消费时，返回的提示信息，错误代码;
	 */
	void RGSpendCallback(boolean consume_result, String message);

	/**
	 * 平台初始化成功;
	 */
	void RGLoadSuccessCallback();
	
	/**
	 * 平台初始化失败
	 * @param errorinfo 错误信息
	 */
	void RGLoadFailedCallback(int errorcode, String errorinfo);

}
