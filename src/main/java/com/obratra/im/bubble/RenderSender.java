/*
 * Adds the parts shared by bubbles for messages the current user sent: the user's own avatar, a
 * status label driven by chatMsg.sendStatus, and a tap on the avatar that opens the user's
 * profile. Subclasses implement send, and on a server reply they call fillOnSendSuccess to store
 * the server's id and time, or handleSendState to tell the user why the send was refused. The body
 * of each bubble is drawn by updateSenderUI after the shared fields.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ViewHolder;
import com.obratra.im.user.ProfileActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

public abstract class RenderSender extends Render {
    public RenderSender(ListView list, final ChatEditView chatEdit) {
        super(list, chatEdit);
    }

    @Override
    public View fillViewHolder(ViewHolder holder, LayoutInflater layoutInflater) {
        View convertView = super.fillViewHolder(holder, layoutInflater);
        holder.status = (TextView) convertView.findViewById(R.id.status);
        holder.headPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileActivity.startActivity(view.getContext());
            }
        });
        return convertView;
    }

    @Override
    public void updateRenderUI(ViewHolder holder, RenderData renderData, int position) {
        // The avatar comes from the logged-in user rather than the message, since each message
        // drawn here was sent by that user.
        Glide.with(list.getContext().getApplicationContext()).load(UserService.getHead(list.getContext())).into(holder.head);

        // 1 shows sending, 2 clears the label and 3 shows failure; other values keep whatever text
        // the recycled view last had.
        switch (renderData.chatMsg.sendStatus) {
            case 1:
                holder.status.setText("发送中");
                break;
            case 2:
                holder.status.setText("");
                break;
            case 3:
                holder.status.setText("失败");
                break;
        }
        updateSenderUI(holder, renderData, position);
    }

    public abstract void updateSenderUI(ViewHolder holder, RenderData renderData, int position);

    /**
     * Called for a first send and again from the resend option in Render's long-press menu, each
     * time with the same RenderData.
     */
    public abstract void send(RenderData renderData);

    public void fillOnSendSuccess(ChatMsg chatMsg, JSONObject jsonMsg) {
        // serverMsgId is the id that forwarding and revoking send to the server; Render refuses to
        // forward while it is 0 or less.
        chatMsg.serverMsgId = jsonMsg.getLongValue("msgId");
        // The local time is replaced by the server's createTime, which Render's two-minute revoke
        // check compares with the current time.
        chatMsg.time = jsonMsg.getLongValue("createTime");
        chatMsg.sendStatus = ChatMsg.SendStatus_Success;
    }

    public void handleSendState(String sendState, long itemId, long itemType) {
        // A null state does nothing, and any state other than the three cases below is also
        // ignored.
        if (sendState != null) {
            switch (sendState) {
                case "not_your_friend":
                    DialogUtil.confirm((Activity) list.getContext(), "对方不是你的好友, 是否重新添加好友?", new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean isOK) {
                            if (isOK) {
                                String nickname = UserService.getNickname(list.getContext());
                                // The input dialog is prefilled with a greeting containing the
                                // user's nickname, and whatever the user enters is sent as
                                // checkInfo.
                                DialogUtil.input((Activity) list.getContext(), "说一句话让对方知道你", "你好， 我是" + nickname, new DialogUtil.OnInputListener() {
                                    @Override
                                    public void onInput(String input) {
                                        JSONObject jsonObject = new JSONObject();
                                        // The conversation's itemId is sent as the friend's id.
                                        jsonObject.put("friendId", itemId);
                                        jsonObject.put("checkInfo", input);
                                        RequestConfig requestConfig = new RequestConfig();
                                        requestConfig.mask = true;
                                        Http.request((Activity) list.getContext(), "/user/friend/invite/v1",
                                                jsonObject, requestConfig,
                                                new Response() {
                                                    @Override
                                                    public void onSuccess(JSONObject json, String msg) {
                                                        Toast.makeText(list.getContext(), "好友请求已发出等待对方回复", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                });
                            }
                        }
                    });
                    break;
                case "not_your_group":
                    Toast.makeText(list.getContext(), "你不是群组成员", Toast.LENGTH_SHORT).show();
                    break;
                case "msg_error":
                    Toast.makeText(list.getContext(), "发送错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
