/*
 * Receives callbacks from the Huawei push service and turns them into Intents for in-app observers
 * or into notification-click handling. Token, pass-through message and connection-state events are
 * wrapped in Intents with action ACTION_TOKEN or ACTION_UPDATEUI and delivered to every callback
 * in a static list guarded by one lock. The token is also stored in PushClient.deviceToken. A
 * notification event's pushMsg is parsed as a JSON array of objects, merged into one object and
 * given to a MessageReceiver created by reflection from a class name read from PushConstants.
 */
package com.valretro.push.third;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.support.api.push.PushReceiver;
import com.valretro.common.util.StringUtil;
import com.valretro.push.MessageReceiver;
import com.valretro.push.PushClient;
import com.valretro.push.PushConstants;

import java.util.ArrayList;
import java.util.List;

public class PushReceiverHuawei extends PushReceiver {

	public static final String ACTION_UPDATEUI = "action.updateUI";
	public static final String ACTION_TOKEN = "action.updateToken";
	public static final String tag = PushReceiverHuawei.class.getName();

	/**
	 * Static, so registrations outlive any receiver instance; all access goes through
	 * CALLBACK_LOCK, and a callback registered twice is called twice.
	 */
	private static List<IPushCallback> pushCallbacks = new ArrayList<>();

	public interface IPushCallback {
		void onReceive(Intent intent);
	}

	private static final Object CALLBACK_LOCK = new Object();

	public static void registerPushCallback(IPushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			pushCallbacks.add(callback);
		}
	}

	public static void unRegisterPushCallback(IPushCallback callback) {
		synchronized (CALLBACK_LOCK) {
			pushCallbacks.remove(callback);
		}
	}

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		Log.d(tag, "系统推送: 华为推送成功获取token: " + token);
		// The token is stored before any callback runs, so observers reading
		// PushClient.deviceToken already see it.
		PushClient.deviceToken = token;
		String belongId = extras.getString("belongId");
		Intent intent = new Intent();
		intent.setAction(ACTION_TOKEN);
		// The token travels under an extra whose key equals the action name.
		intent.putExtra(ACTION_TOKEN, token);
		callBack(intent);
		intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log", "belongId is:" + belongId + " Token is:" + token);
		callBack(intent);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		Log.d(tag, "华为推送onPushMsg: " + new String(msg));
		try {
			// The content is decoded as UTF-8 here, while the log line above uses the platform
			// default charset.
			String content = new String(msg, "UTF-8");
			Intent intent = new Intent();
			intent.setAction(ACTION_UPDATEUI);
			intent.putExtra("log", "Receive a push pass message with the message:" + content);
			callBack(intent);
			Log.d(tag, "华为接收推送消息:" + content);
		} catch (Exception e) {
			Intent intent = new Intent();
			intent.setAction(ACTION_UPDATEUI);
			intent.putExtra("log", "Receive push pass message, exception:" + e.getMessage());
			callBack(intent);
			Log.d(tag, "华为接收推送消息:" + e.getMessage());
		}
		return false;
	}

	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		String msg = extras.getString("pushMsg");
		Log.d(tag, "华为推送onEvent: " + msg);

		if (StringUtil.isEmpty(msg)) {
			return;
		}

		try {
			JSONObject jt = new JSONObject();
			JSONArray keyValues = JSON.parseArray(msg);
			// On equal keys, later objects override earlier ones: [{"a":1},{"a":2,"b":3}] merges
			// into {"a":2,"b":3}.
			for (int i = 0; i < keyValues.size(); i++) {
				jt.putAll(keyValues.getJSONObject(i));
			}
			try {
				// A fresh receiver instance is built for each event; any failure in lookup,
				// construction or the click handler is only printed.
				MessageReceiver messageReceiver = (MessageReceiver) Class.forName(PushConstants.getMessageRecieverClass(context)).newInstance();
				messageReceiver.onNoticationClick(context, jt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPushState(Context context, boolean pushState) {
		Log.d(tag, "华为推送onPushState: " + pushState);
		Intent intent = new Intent();
		intent.setAction(ACTION_UPDATEUI);
		intent.putExtra("log", "The Push connection status is:" + pushState);
		callBack(intent);
	}

	/**
	 * Each callback runs on the caller's thread while the lock is held, so registering or
	 * unregistering from another thread waits until delivery ends; null entries are skipped.
	 */
	private static void callBack(Intent intent) {
		synchronized (CALLBACK_LOCK) {
			for (IPushCallback pushCallback : pushCallbacks) {
				if (pushCallback != null) {
					pushCallback.onReceive(intent);
				}
			}
		}
	}

}
