/*
 * Handles Xiaomi push SDK callbacks. A clicked notification's extras map is copied into a JSON
 * object and passed to a MessageReceiver built by reflection from the class name in PushConstants.
 * Command results are recorded in instance fields only when the result code is 0, and a successful
 * registration also stores the registration id in PushClient.deviceToken. The pass-through and
 * arrival callbacks do nothing.
 */
package com.valretro.push.third;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.valretro.push.MessageReceiver;
import com.valretro.push.PushClient;
import com.valretro.push.PushConstants;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushReceiverXiaomi extends PushMessageReceiver {

	private static final String tag = PushReceiverXiaomi.class.getName();
	/**
	 * Per-instance copies of the last successful command results, filled by onCommandResult and
	 * onReceiveRegisterResult.
	 */
	private String mRegId;
	private long mResultCode = -1;
	private String mReason;
	private String mCommand;
	private String mMessage;
	private String mTopic;
	private String mAlias;
	private String mUserAccount;
	private String mStartTime;
	private String mEndTime;


	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		JSONObject jt = new JSONObject();
		// Every extras key becomes a top-level key of the object handed to onNoticationClick.
		jt.putAll(message.getExtra());

		try {
			// A new receiver is created per click; lookup, construction or handler failures are
			// only printed.
			MessageReceiver messageReceiver = (MessageReceiver) Class.forName(PushConstants.getMessageRecieverClass(context)).newInstance();
			messageReceiver.onNoticationClick(context, jt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// These are the first and second command arguments, or null when the SDK supplies fewer;
		// for accept-time they are stored as the start and end times.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		// A result code of 0 counts as success; any other code leaves the fields unchanged.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
				Log.d(tag, "系统推送: 小米推送设置别名成功, alias = " + mAlias);
			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0L) {
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
			}
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		// Only this path, not onCommandResult, copies the registration id into
		// PushClient.deviceToken.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				PushClient.deviceToken = mRegId;
				Log.d(tag, "系统推送: 小米推送注册成功, regId = " + mRegId);
			}
		}
	}
}
