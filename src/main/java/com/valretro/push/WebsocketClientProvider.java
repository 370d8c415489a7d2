package com.valretro.push;

/**
 * Supplies the listener and connection URL; getCreateUrl is called twice per connect attempt, so
 * it should return the same value both times.
 */
public interface WebsocketClientProvider {
	/**
	 * 获取已注册的websocket 监听器
	 */
	WebsocketListener getWebsocketListener();

	/**
	 * 获得创建socket 的 url
	 */
	String getCreateUrl();
}
