/*
 * Adds the parts shared by bubbles for messages from other users: a group nickname label, the
 * sender's avatar, and a tap on the avatar that opens that sender's user card. Subclasses draw the
 * message body in updateReceiverUI, which runs after these shared fields are set.
 */
package com.obratra.im.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.im.chat.ViewHolder;
import com.obratra.im.user.UserCardActivity;

public abstract class RenderReceiver extends Render {
    public RenderReceiver(ListView list, final ChatEditView chatEdit) {
        super(list, chatEdit);
    }

    @Override
    public View fillViewHolder(ViewHolder holder, LayoutInflater layoutInflater) {
        View convertView = super.fillViewHolder(holder, layoutInflater);
        holder.groupNickname = (TextView) convertView.findViewById(R.id.groupNickname);
        // The tap finds its row through the position tag that updateUI and updateRenderUI set on
        // headPanel.
        holder.headPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                RenderData renderData = (RenderData) list.getAdapter().getItem(position);
                UserCardActivity.startActivity(view.getContext(), renderData.chatMsg.sender);
            }
        });
        return convertView;
    }

    @Override
    public void updateRenderUI(ViewHolder holder, RenderData renderData, int position) {
        Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.headUrl).into(holder.head);
        holder.headPanel.setTag(position);

        // itemType 1 hides the nickname and 2 shows it; any other value leaves whatever visibility
        // the recycled view already had.
        switch (renderData.chatMsg.itemType) {
            case 1:
                holder.groupNickname.setVisibility(View.GONE);
                break;
            case 2:
                holder.groupNickname.setText(renderData.chatMsg.nickname);
                holder.groupNickname.setVisibility(View.VISIBLE);
                break;
        }
        updateReceiverUI(holder, renderData, position);
    }

    public abstract void updateReceiverUI(ViewHolder holder, RenderData renderData, int position);
}
