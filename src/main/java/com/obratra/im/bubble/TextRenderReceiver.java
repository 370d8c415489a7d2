/*
 * Renders an incoming text message bubble. Once per inflated view it finds the text view and wires
 * it so that touches and long presses on the text act on the surrounding bubble. On each bind it
 * shows the message text with a trailing tab.
 */
package com.obratra.im.bubble;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.im.chat.ViewHolder;

public class TextRenderReceiver extends RenderReceiver {

	private long time;

	public TextRenderReceiver(ListView list, ChatEditView chatEditView) {
		super(list, chatEditView);
	}

	@Override
	public void fillRenderView(final ViewHolder holder, View v) {
		holder.text = (TextView) v.findViewById(R.id.text);

		holder.text.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The long press is handed to the bubble so its own long-click handling runs, and
				// returning true stops the text view from also handling it.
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
				// Returning false leaves the event to the text view, so this listener only mirrors
				// the pressed state onto the bubble.
				return false;
			}
		});
	}

	@Override
	public void updateReceiverUI(final ViewHolder holder, final RenderData renderData, int position) {
		holder.text.setText(renderData.chatMsg.text + "\t");
	}

	@Override
	public int getLayout() {
		return R.layout.chat_msg_text_receiver;
	}

}
