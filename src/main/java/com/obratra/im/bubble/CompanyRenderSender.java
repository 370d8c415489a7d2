/*
 * Renders outgoing company-card bubbles and sends them. There is no upload stage: send posts the
 * card id and a one-entry recipient list straight to the company card endpoint, and marks the
 * message as sending in onStart. On an ok reply it fills the server fields through
 * fillOnSendSuccess, saves the message and redraws. A non-ok state or a failed request sets
 * sendStatus to 3, persists it and redraws the bubble. Tapping the bubble opens the company join
 * screen, as on the receiving side.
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
import com.obratra.company.CompanyJoinActivity;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;

public class CompanyRenderSender extends RenderSender implements View.OnClickListener {
    public CompanyRenderSender(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.companyLogo = bubbleView.findViewById(R.id.companyLogo);
        holder.companyName = bubbleView.findViewById(R.id.companyName);
        holder.companyType = bubbleView.findViewById(R.id.companyType);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int position) {
        Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.companyLogo).into(holder.companyLogo);
        holder.companyName.setText(renderData.chatMsg.companyName);
        holder.companyType.setText(renderData.chatMsg.companyType);
    }

    @Override
    public void send(final RenderData renderData) {
        JSONArray toArray = new JSONArray();
        JSONObject objTo = new JSONObject();
        // toId is the chat item id, and group is true only when itemType is 2.
        objTo.put("toId", renderData.chatMsg.itemId);
        objTo.put("group", renderData.chatMsg.itemType == 2);
        toArray.add(objTo);

        JSONObject obj = new JSONObject();
        // Only the company id is sent; the name, logo and type shown in the bubble are not part of
        // the request.
        obj.put("cardId", renderData.chatMsg.companyId);
        obj.put("toArray", toArray);
        Http.request((Activity) list.getContext(), "/message/sendCompanyCard/v1", obj, new Response() {

            @Override
            public void onStart() {
                // onStart prepares the record and sets status 1, so the bubble shows as sending
                // before the reply arrives.
                ChatMsg.prepareMsg(renderData.chatMsg);
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public void onSuccess(JSONObject response, String entity) {
                // Reads only the first msgArray entry, which matches the single recipient.
                JSONObject msg = response.getJSONArray("msgArray").getJSONObject(0);
                String sendState = msg.getString("sendState");
                if ("ok".equals(sendState)) {
                    fillOnSendSuccess(renderData.chatMsg, msg);
                    ChatMsg.update(renderData.chatMsg);
                    MsgRenderUtil.updateBubble(renderData, list);
                } else {
                    // handleSendState receives the server's state and the chat item before the
                    // shared failure path runs.
                    handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                    onFailed();
                }
            }

            @Override
            public boolean onFailed() {
                // Status 3 marks the card as failed; it is saved and the bubble redrawn.
                renderData.chatMsg.sendStatus = 3;
                ChatMsg.setMsgStatus(renderData.chatMsg);
                MsgRenderUtil.updateBubble(renderData, list);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        CompanyJoinActivity.startActivity((Activity) v.getContext(), renderData.chatMsg.companyId);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_company_sender;
    }
}
