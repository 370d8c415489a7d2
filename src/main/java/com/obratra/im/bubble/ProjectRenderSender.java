/*
 * Renders an outgoing project-card bubble and sends that card to one chat target over HTTP.
 * fillRenderView binds the logo, name and type views and makes the bubble tappable, and
 * updateSenderUI fills them from the ChatMsg. send posts the card and moves chatMsg.sendStatus
 * from 1 (sending) to a success value or to 3 (failed), refreshing the bubble at each step.
 * Tapping the bubble opens the project join screen for that row's projectId.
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
import com.obratra.project.ProjectJoinActivity;
import com.valretro.common.socket.Response;

public class ProjectRenderSender extends RenderSender implements View.OnClickListener{
    public ProjectRenderSender(ListView list, final ChatEditView chatEdit) {
        super(list, chatEdit);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_project_sender;
    }

    @Override
    public void fillRenderView(final ViewHolder holder, View convertView) {
        holder.projectLogo = (ImageView) convertView.findViewById(R.id.projectLogo);
        holder.projectName = (TextView) convertView.findViewById(R.id.projectName);
        holder.projectType = (TextView) convertView.findViewById(R.id.projectType);
        // The tap goes to onClick below, which finds its row through the position tag that
        // Render.updateUI sets on the bubble.
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder viewHolder, RenderData renderData, int position) {
        Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.projectLogo).into(viewHolder.projectLogo);
        viewHolder.projectName.setText(renderData.chatMsg.projectName);
        viewHolder.projectType.setText(renderData.chatMsg.projectType);
    }

    @Override
    public void send(final RenderData renderData) {
        JSONArray toArray = new JSONArray();
        JSONObject to = new JSONObject();
        to.put("toId", renderData.chatMsg.itemId);
        // itemType 2 marks a group conversation, so such a message sends group=true and any other
        // itemType sends group=false.
        to.put("group", renderData.chatMsg.itemType == 2);
        // Only one recipient is sent, so onSuccess reads the reply's msgArray at index 0 alone.
        toArray.add(to);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cardId", renderData.chatMsg.projectId);
        jsonObject.put("toArray", toArray);

        Http.request((Activity) list.getContext(), "/message/sendProjectCard/v1", jsonObject, new Response() {
            @Override
            public void onStart() {
                ChatMsg.prepareMsg(renderData.chatMsg);
                // Status 1 makes RenderSender.updateRenderUI show the sending label before the
                // server answers.
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public void onSuccess(JSONObject json, String msg) {
                JSONArray msgArray = json.getJSONArray("msgArray");
                JSONObject jsonMsg = msgArray.getJSONObject(0);
                String sendState = jsonMsg.getString("sendState");
                // Any sendState other than "ok", null included, counts as a failure:
                // handleSendState shows a matching prompt, then onFailed marks the message as
                // failed.
                if ("ok".equals(sendState)) {
                    fillOnSendSuccess(renderData.chatMsg, jsonMsg);
                    ChatMsg.update(renderData.chatMsg);
                    MsgRenderUtil.updateBubble(renderData, list);
                } else {
                    handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                    onFailed();
                }
            }

            @Override
            public boolean onFailed() {
                // Status 3 shows the failure label and makes the long-press menu in Render offer
                // resend, which calls send again with the same RenderData.
                renderData.chatMsg.sendStatus = 3;
                ChatMsg.setMsgStatus(renderData.chatMsg);
                MsgRenderUtil.updateBubble(renderData, list);
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        ProjectJoinActivity.startActivity((Activity) view.getContext(), renderData.chatMsg.projectId);
    }
}
