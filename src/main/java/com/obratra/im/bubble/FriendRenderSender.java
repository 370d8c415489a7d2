/*
 * Renders an outgoing contact-card message and sends it to the server. Views and tap behaviour
 * match the incoming card. send builds a request naming the card's user and a single recipient.
 * Its Response callbacks first prepare the message and mark it as sending. A server-confirmed
 * reply then fills and saves the message; any other reply marks it failed. The bubble is redrawn
 * after each of these changes.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.Response;

public class FriendRenderSender extends RenderSender implements View.OnClickListener{

    public FriendRenderSender(ListView list, ChatEditView chatEditView){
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
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int id){
        Glide.with(list.getContext().getApplicationContext()).
                load(renderData.chatMsg.friendHead).
                into(holder.friendHead);
        holder.friendNickname.setText(renderData.chatMsg.friendNickname);
        holder.friendMobile.setText(renderData.chatMsg.friendMobile);
    }

    @Override
    public void send(RenderData renderData){

        // toArray carries one entry, the chat this message belongs to; group is true only when
        // itemType is 2, so itemType 1 sends group=false.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        object.put("toId", renderData.chatMsg.itemId);
        object.put("group", renderData.chatMsg.itemType == 2);
        array.add(object);

        JSONObject postData = new JSONObject();
        // cardId is the user whose card is being shared, the same id onClick opens.
        postData.put("cardId", renderData.chatMsg.friendUserId);
        postData.put("toArray", array);

        // The list's context is cast to Activity, so this only works when the list is hosted in an
        // Activity; otherwise the cast throws.
        Http.request((Activity)list.getContext(), "/message/sendUserCard/v1", postData, new Response(){

            @Override
            public void onStart(){
                // 必须先本地生成消息主键
                ChatMsg.prepareMsg(renderData.chatMsg);
                // 正在发送
                renderData.chatMsg.sendStatus = 1;
                // Redrawing here shows the sending state before any server reply arrives.
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public void onSuccess(JSONObject json, String headers){

                // Only the first msgArray entry is read, which matches the single recipient placed
                // in toArray.
                JSONObject obj = json.getJSONArray("msgArray").getJSONObject(0);
                String sendState = obj.getString("sendState");
                // The literal is compared against sendState, so a null sendState, like any value
                // other than "ok", takes the failure branch.
                if("ok".equals(sendState)){

                    fillOnSendSuccess(renderData.chatMsg, obj);

                    // 必须在发送成功后再更新本地消息
                    ChatMsg.update(renderData.chatMsg);
                    // 通知已经插入新消息
                    MsgRenderUtil.updateBubble(renderData, list);
                }else{
                    // A rejection from the server is reported to handleSendState with the target
                    // id and type, then routed through onFailed so it ends in the same failed
                    // state as a request failure.
                    handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                    onFailed();
                }
            }

            @Override
            public boolean onFailed(){
                // 发送失败
                renderData.chatMsg.sendStatus = 3;
                // Only the status is written on failure; the full ChatMsg.update is kept for the
                // confirmed path.
                ChatMsg.setMsgStatus(renderData.chatMsg);
                MsgRenderUtil.updateBubble(renderData, list);
                return false;
            }
        });
    }

    @Override
    public void onClick(View renderView){
        // Same position lookup as the incoming card: the bubble's tag must be an Integer adapter
        // position.
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // 查看名片
        UserCardActivity.startActivity(renderView.getContext(), renderData.chatMsg.friendUserId);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_friend_sender;
    }
}
