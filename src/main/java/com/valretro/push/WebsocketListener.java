package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

/**
 * Callbacks come from the socket, heartbeat and consumer threads, not the main thread.
 */
public interface WebsocketListener {

	/**
	 * websocket socket 被关闭事件
	 */
	void onSocketClosed(Throwable e);

	/**
	 * websocket  创建socket失败事件
	 */
	void onSocketConnectFail(Throwable e);

	/**
	 * websocket 创建socket成功事件
	 */
	void onSocketConnected();

	/**
	 * 事件动作消息
	 */
	void onActionEvent(JSONObject jt);

	/**
	 * sessionId失效 或 不存在
	 */
	void onSessionTimeout();
}
