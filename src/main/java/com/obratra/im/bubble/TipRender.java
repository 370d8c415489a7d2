/*
 * Renders a tip row in the chat list by overriding the base inflate and bind steps directly. It
 * inflates its own layout and keeps only the tip text view. On bind it looks up the message at
 * that position in the list adapter and shows its tip text. The per-bubble hooks are left empty.
 */
package com.obratra.im.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.entity.ChatMsg;
import com.obratra.im.chat.ViewHolder;

public class TipRender extends Render {

	public TipRender(ListView list, ChatEditView chatEditView) {
		super(list, chatEditView);
	}

	@Override
	public void fillRenderView(ViewHolder holder, View v) {
	}

	@Override
	public void updateRenderUI(final ViewHolder holder, final RenderData renderData, int position) {
	}

	@Override
	public View fillViewHolder(final ViewHolder holder, LayoutInflater inflater) {
		View view = inflater.inflate(getLayout(), null);
		holder.tip = (TextView) view.findViewById(R.id.tip);
		return view;
	}

	@Override
	public void updateUI(final ViewHolder holder, int position) {
		RenderData renderData = (RenderData) list.getAdapter().getItem(position);
		ChatMsg chatMsg = renderData.chatMsg;
		holder.tip.setText(chatMsg.tip);
	}

	@Override
	public int getLayout() {
		return R.layout.chat_msg_tip;
	}

}
