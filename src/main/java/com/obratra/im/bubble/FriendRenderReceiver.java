/*
 * Renders an incoming contact-card message in the chat list and opens the referenced user's card
 * when the bubble is tapped. fillRenderView looks up the head image, nickname and mobile views
 * from the layout named by getLayout, stores them in the ViewHolder, and registers this object as
 * the bubble's click listener. updateReceiverUI then fills those views from the message. onClick
 * maps the tapped bubble back to its RenderData through the list adapter.
 */
package com.obratra.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.im.chat.ViewHolder;
import com.obratra.im.user.UserCardActivity;

public class FriendRenderReceiver extends RenderReceiver implements View.OnClickListener{

    public FriendRenderReceiver(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.friendHead = (ImageView)renderView.findViewById(R.id.friendHead);
        holder.friendNickname = (TextView)renderView.findViewById(R.id.friendNickname);
        holder.friendMobile = (TextView)renderView.findViewById(R.id.friendMobile);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int id){
        // The head image is loaded with the application context, so the Glide request follows the
        // application's lifecycle rather than the activity's.
        Glide.with(list.getContext().getApplicationContext()).
                load(renderData.chatMsg.friendHead).
                into(holder.friendHead);
        holder.friendNickname.setText(renderData.chatMsg.friendNickname);
        holder.friendMobile.setText(renderData.chatMsg.friendMobile);
    }

    @Override
    public void onClick(View renderView){
        // The bubble's tag must hold the adapter position as an Integer, which getItem turns back
        // into this message's RenderData; a missing tag makes the unboxing cast throw.
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // 查看名片
        UserCardActivity.startActivity(renderView.getContext(), renderData.chatMsg.friendUserId);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_friend_receiver;
    }
}
