/*
 * Keeps one websocket push connection alive and hands its messages to a listener. The constructor
 * starts two background threads. The heartbeat thread calls getSocket() every three seconds, which
 * reconnects when the socket is missing or closed; it sends a "1" heartbeat at most once a minute
 * and closes the socket when no "0" reply has arrived for three minutes. The consumer thread takes
 * parsed JSON messages from a bounded queue and passes them to the listener. The socket's string
 * callback fills that queue and acknowledges each message with a positive pushId by sending a
 * delete request, while destory() clears both running flags, wakes the consumer and closes the
 * socket.
 */
package com.valretro.push;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.WebSocket;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebsocketClient {

	private Context context;
	private static final String tag = WebsocketClient.class.getSimpleName();
	private WebsocketListener websocketListener;
	private WebsocketClientProvider websocketClientProvider;
	/**
	 * Holds at most 16 entries; when it is full, the socket's string callback blocks in put()
	 * until the consumer thread takes a message.
	 */
	private LinkedBlockingQueue<JSONObject> msgQueue = new LinkedBlockingQueue<>(16);
	/**
	 * Both flags are volatile because the constructor and destory() write them on one thread while
	 * the worker loops read them on others.
	 */
	private volatile boolean heartbeatRunning = false;
	private volatile boolean msgConsumerRunning = false;
	/**
	 * Set at construction, so the three-minute silence check counts from creation until the first
	 * "0" heartbeat arrives.
	 */
	private volatile long lastHeartbeatReceiveTime = System.currentTimeMillis();

	private WebSocket socket;

	public WebsocketClient(Context context, WebsocketClientProvider websocketClientProvider) {
		this.context = context;
		this.websocketClientProvider = websocketClientProvider;
		this.websocketListener = websocketClientProvider.getWebsocketListener();
		// A client runs as soon as it is built; the heartbeat thread's first getSocket() call
		// makes the first connection.
		startHeartBeatThread();
		startMsgConsumerThread();
	}

	/**
	 * Clearing the flags ends the worker loops; the heartbeat thread stops only after its current
	 * sleep of up to three seconds.
	 */
	public synchronized void destory() {
		heartbeatRunning = false;
		msgConsumerRunning = false;

		// 放入空消息以唤醒消费者线程
		// An empty object is queued, when there is room, so that take() returns and the loop
		// re-reads the cleared flag; a full queue already lets take() return. The listener may
		// still receive this empty message once.
		msgQueue.offer(new JSONObject());
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		Log.d(tag, "推送服务WebsocietClient销毁");
	}

	/**
	 * 获取 socket
	 */
	private synchronized WebSocket getSocket() {
		// Runs under the same object lock as destory(). A socket that exists but is no longer open
		// is closed and dropped first, and if closing throws, the field is still cleared.
		try {
			if (socket != null && !socket.isOpen()) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
		}
		if (socket == null || !socket.isOpen()) {
			String createUrl = websocketClientProvider.getCreateUrl();
			// With no URL from the provider, the method returns null without notifying the
			// listener; the heartbeat loop then skips sending and tries again on its next pass.
			if (createUrl == null) {
				return null;
			}
			Log.d(tag, "创建socket:" + URLDecoder.decode(createUrl));

			AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(websocketClientProvider.getCreateUrl()), "get");
			request.setTimeout(5_000);
			Future<WebSocket> future = AsyncHttpClient.getDefaultInstance().websocket(request, "", new AsyncHttpClient.WebSocketConnectCallback() {
				@Override
				public void onCompleted(Exception ex, final WebSocket webSocket) {
					if (ex != null) {
						Log.d(tag, "推送服务WebsocketClient getSocket()创建socket失败, 在onCompleted抛出异常" + ex.getMessage() + ", 回调onSocketConnectFail");
						websocketListener.onSocketConnectFail(ex);
						return;
					}

					// One handler serves both the closed and end events; clearing the field makes
					// the next getSocket() call reconnect.
					CompletedCallback closeCallback = new CompletedCallback() {
						@Override
						public void onCompleted(Exception ex) {
							Log.d(tag, "推送服务WebsocketClient websocket关闭, 回调onSocketClosed");
							if (socket != null) {
								socket.close();
								socket = null;
							}
							websocketListener.onSocketClosed(ex);
						}
					};
					webSocket.setClosedCallback(closeCallback);
					webSocket.setEndCallback(closeCallback);

					webSocket.setStringCallback(new WebSocket.StringCallback() {
						@Override
						public void onStringAvailable(String s) {
							// The server's heartbeat reply is the plain string "0"; it only
							// refreshes the receive time that the heartbeat thread checks against
							// its three-minute limit.
							if ("0".equals(s)) {
								lastHeartbeatReceiveTime = System.currentTimeMillis();
								Log.d(tag, "推送服务WebsocketClient收到心跳");
								return;
							}

							JSONObject jt = JSONObject.parseObject(s);
							Log.d(tag, "接收数据包:\n" + JSONObject.toJSONString(jt, true));
							String code = jt.getString("code");
							String route = jt.getString("route");
							// getLongValue gives 0 when pushId is absent, so such a message is
							// queued but never acknowledged.
							long pushId = jt.getLongValue("pushId");
							if ("sid_not_exist".equals(code) || "sid_timeout".equals(code)) {
								// sessionId不存在或过期
								websocketListener.onSessionTimeout();
								return;
							}
							// Replies to this client's own delete requests are dropped so they
							// never reach the listener.
							if ("/user/pushMessage/delete/v1".equals(route)) {
								// 删除消息成功消息
								return;
							}
							try {
								msgQueue.put(jt);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// For example, a message with pushId 42 is queued and then answered on
							// the same socket with
							// {"route":"/user/pushMessage/delete/v1","param":{"pushId":42}}.
							if (pushId > 0) {
								// 通知服务端删除已接收的消息
								JSONObject param = new JSONObject();
								param.put("pushId", pushId);
								JSONObject data = new JSONObject();
								data.put("route", "/user/pushMessage/delete/v1");
								data.put("param", param);

								webSocket.send(data.toJSONString());
								Log.d(tag, "发送数据包:\n" + JSON.toJSONString(data, true));
							}
						}
					});
				}
			});
			try {
				// Waits up to 10 seconds; on timeout or failure the socket stays null and the
				// check below reports onSocketConnectFail, possibly after the connect callback has
				// already reported one.
				socket = future.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (socket == null || !socket.isOpen()) {
				Log.d(tag, "推送服务WebsocketClient getSocket()创建socket失败, onSocketConnectFail");
				websocketListener.onSocketConnectFail(new IOException("socket创建超时"));
			} else {
				Log.d(tag, "推送服务WebsocketClient getSocket()成功创建socket, 回调onSocketConnected");
				websocketListener.onSocketConnected();
			}
		}
		return socket;
	}

	private void startHeartBeatThread() {
		if (heartbeatRunning) {
			return;
		}
		heartbeatRunning = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(tag, "推送服务WebsocketClient心跳线程开启");
				// Starting at zero makes the first pass send a heartbeat as soon as a socket is
				// open.
				long lastHeartbeatSendTime = 0l;
				while (heartbeatRunning) {
					WebSocket so = getSocket();
					// Passes run every 3 seconds, so a heartbeat goes out on the first pass that
					// comes at least 60 000 ms after the last send.
					if (System.currentTimeMillis() - lastHeartbeatSendTime >= 60_000) {
						if (so != null && so.isOpen()) {
							so.send("1");
							lastHeartbeatSendTime = System.currentTimeMillis();
							Log.d(tag, "推送服务WebsocketClient发送心跳");
						}
					}
					// After a forced close the receive time is reset, so the next forced close
					// waits another three minutes; the following pass's getSocket() reconnects
					// because the socket is no longer open.
					if (System.currentTimeMillis() - lastHeartbeatReceiveTime > 180_000) {
						if (so != null) {
							so.close();
						}
						lastHeartbeatReceiveTime = System.currentTimeMillis();
						Log.d(tag, "推送服务WebsocketClient超过3分钟没有收到服务端心跳响应包，　主动断开连接");
					}
					try {
						// An interrupt during the sleep ends the loop, just as a cleared flag
						// does.
						Thread.sleep(3_000);
					} catch (Exception e) {
						break;
					}
				}
				Log.d(tag, "推送服务WebsocketClient心跳线程死亡");
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void startMsgConsumerThread() {
		if (msgConsumerRunning) {
			return;
		}
		msgConsumerRunning = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(tag, "推送服务WebsocketClient消息消费者线程开启");
				while (msgConsumerRunning) {
					try {
						// take() blocks until a message arrives; an exception from the listener is
						// printed and the loop goes on.
						JSONObject msg = msgQueue.take();
						websocketListener.onActionEvent(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(tag, "推送服务WebsocketClient消息消费者线程死亡");
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
