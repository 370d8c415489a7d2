/*
 * Renders and sends an outgoing text message. Each bind sets the text and wires the text view to
 * pass long presses and pressed state to the bubble. send posts the text to one recipient through
 * Http and marks the message as sending when the request starts. It then either stores the
 * server's result or marks the message failed, and redraws the bubble after each change.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;

public class TextRenderSender extends RenderSender {

	public TextRenderSender(ListView list, ChatEditView chatEditView) {
		super(list, chatEditView);
	}

	@Override
	public void fillRenderView(final ViewHolder holder, View v) {
		holder.text = (TextView) v.findViewById(R.id.text);
	}

	@Override
	public void updateSenderUI(final ViewHolder holder, final RenderData renderData, int position) {
		holder.text.setText(renderData.chatMsg.text + "\t");

		// The listeners are set again on every bind, so each one captures the holder currently
		// being shown.
		holder.text.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				holder.bubble.performLongClick();
				return true;
			}
		});

		holder.text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					holder.bubble.setPressed(true);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					holder.bubble.setPressed(false);
				}
				return false;
			}
		});
	}

	@Override
	public void send(final RenderData renderData) {
		// The recipient list holds one entry: the chat item's id, and a group flag that is true
		// only when itemType is 2.
		JSONArray toArray = new JSONArray();
		JSONObject toObject = new JSONObject();
		toObject.put("toId", renderData.chatMsg.itemId);
		toObject.put("group", renderData.chatMsg.itemType == 2);
		toArray.add(toObject);

		JSONObject params = new JSONObject();
		params.put("text", renderData.chatMsg.text);
		params.put("toArray", toArray);

		Http.request((Activity) list.getContext(), "/message/sendText/v1", params, new Response() {
			@Override
			public void onStart() {
				// Before the request runs, the message is prepared, set to sendStatus 1 and
				// redrawn.
				ChatMsg.prepareMsg(renderData.chatMsg);
				renderData.chatMsg.sendStatus = 1;
				MsgRenderUtil.updateBubble(renderData, list);
			}

			@Override
			public void onSuccess(JSONObject result, String xtra) {
				// Only the first entry of msgArray is read, which matches the single recipient in
				// toArray.
				JSONArray msgArray = result.getJSONArray("msgArray");
				JSONObject msg = msgArray.getJSONObject(0);

				String message = msg.getString("sendState");
				if ("ok".equals(message)) {
					fillOnSendSuccess(renderData.chatMsg, msg);
					ChatMsg.update(renderData.chatMsg);
					MsgRenderUtil.updateBubble(renderData, list);
				} else {
					// Any sendState other than "ok" goes to handleSendState and is then handled
					// the same way as a request failure.
					handleSendState(message, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
					this.onFailed();
				}
			}

			@Override
			public boolean onFailed() {
				// On failure, sendStatus is set to 3, saved and redrawn.
				renderData.chatMsg.sendStatus = 3;
				ChatMsg.setMsgStatus(renderData.chatMsg);
				MsgRenderUtil.updateBubble(renderData, list);
				return false;
			}
		});
	}

	@Override
	public int getLayout() {
		return R.layout.chat_msg_text_sender;
	}

}
