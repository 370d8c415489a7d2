package com.obratra.im.bubble;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ForwardActivity;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.ui.CommonAdapter;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.TimeUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * 聊天消息气泡渲染用
 */
public abstract class Render implements View.OnLongClickListener {
    protected ListView list;
    protected ChatEditView chatEdit;

    public Render(ListView list, final ChatEditView chatEdit) {
        this.list = list;
        this.chatEdit = chatEdit;
    }

    /**
     * 每条消息对应的气泡视图
     */
    public abstract int getLayout();

    /**
     * 填充气泡视图
     */
    public abstract void fillRenderView(ViewHolder holder, View convertView);

    /**
     * 在这里进行xml的inflate并填充视图Holder
     */
    public View fillViewHolder(ViewHolder holder, LayoutInflater layoutInflater) {
        View convertView = layoutInflater.inflate(getLayout(), null);
        holder.headPanel = (FrameLayout) convertView.findViewById(R.id.headPanel);
        holder.head = (ImageView) convertView.findViewById(R.id.head);
        holder.bubble = convertView.findViewById(R.id.bubble);
        fillRenderView(holder, convertView);

        holder.headPanel.setOnLongClickListener(this);
        holder.bubble.setOnLongClickListener(this);
        return convertView;
    }

    /**
     * 同上, 此处进行UI更新
     */
    public void updateUI(ViewHolder holder, int position) {
        holder.bubble.setTag(position);
        holder.headPanel.setTag(position);
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        updateRenderUI(holder, renderData, position);
    }

    /**
     * 更新气泡内容
     */
    public abstract void updateRenderUI(ViewHolder holder, RenderData renderData, int position);

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag();
        final RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        if (view instanceof FrameLayout) { // 长按头像进行@
            if (renderData.chatMsg.itemType == 2 && renderData.chatMsg.sender != renderData.chatMsg.userId) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("groupId", renderData.chatMsg.itemId);
                jsonObject.put("userId", renderData.chatMsg.sender);

                RequestConfig requestConfig = new RequestConfig();
                requestConfig.cache = true;
                requestConfig.mask = false;
                Http.request((Activity) list.getContext(), "/group/user/info/v1", jsonObject, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String msg) {
                        JSONObject jsonUser = json.getJSONObject("user");
                        if (jsonUser != null) {
                            String remindName = jsonUser.getString("remindName");
                            EditText editText = chatEdit.getInput();
                            editText.setText(editText.getText()
                                    + "\u0001" + "@" + remindName + " " + "\0"
                            );
                            editText.setSelection(editText.getText().toString().length());
                        }
                    }
                });
            }
        } else { // 长按其它元素进行操作弹框
            List<String> options = new LinkedList<>();
            if (renderData.render instanceof AudioRenderSender || renderData.render instanceof AudioRenderReceiver) {
                options.add("听筒播放");
            }
            if (renderData.render instanceof RenderSender && renderData.chatMsg.sendStatus == 3) {
                options.add("重发");
            }
            options.add("转发");

            if (renderData.chatMsg.msgType == 1) {
                options.add("复制");
            }

            boolean canRevoke = false;
            if (renderData.render instanceof RenderSender && renderData.chatMsg.sendStatus == 2
                    && (System.currentTimeMillis() - renderData.chatMsg.time) < 120 * 1000) { // 限时两分钟内可撤回
                options.add("撤回");
                canRevoke = true;
            }
            if (!canRevoke) {
                options.add("删除");
            }
            options.add("消息时间");

            DialogUtil.list((Activity) view.getContext(), "选择操作"
                    , options.toArray(new String[options.size()])
                    , new DialogUtil.OnListSelectListener() {
                        @Override
                        public void onSelect(int which, String selected) {
                            switch (selected) {
                                case "听筒播放": // 先标记为已读, 稍后播放
                                    if (renderData.chatMsg.audioIsReaded == 0) {
                                        renderData.chatMsg.audioIsReaded = 1;
                                        ((CommonAdapter) list.getAdapter()).notifyDataSetChanged();
                                        ChatMsg.setAudioIsRead(renderData.chatMsg.msgid);
                                    }
                                    TaskUtil.execute((Activity) list.getContext(), new TaskUtil.TaskListener() {
                                        @Override
                                        public Object doInBackground(TaskUtil.CommonTask commonTask) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onPostExecute(Object o) {
                                            AudioRenderSender.playAudio(list, renderData, false);
                                        }
                                    });
                                    break;
                                case "重发":
                                    ((RenderSender) renderData.render).send(renderData);
                                    break;
                                case "转发":
                                    if (renderData.chatMsg == null || renderData.chatMsg.serverMsgId <= 0) {
                                        Toast.makeText(list.getContext(), "无效消息", Toast.LENGTH_SHORT).show();
                                    } else {
                                        ForwardActivity.startActivity(list.getContext(), renderData.chatMsg, new ForwardActivity.Listener() {
                                            @Override
                                            public void onSelected(JSONArray toArray) {
                                                if (!toArray.isEmpty()) {
                                                    RequestConfig requestConfig = new RequestConfig();
                                                    requestConfig.mask = true;

                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("msgId", renderData.chatMsg.serverMsgId);
                                                    jsonObject.put("toArray", toArray);
                                                    Http.request((Activity) list.getContext(), "/message/forward/v1", jsonObject, requestConfig, new Response() {
                                                        @Override
                                                        public void onSuccess(JSONObject json, String msg) {
                                                            long uid = UserService.getUid(list.getContext());
                                                            JSONArray msgArray = json.getJSONArray("msgArray");

                                                            for (int i = 0; i < msgArray.size(); i++) {
                                                                JSONObject jsonMsg = msgArray.getJSONObject(i);
                                                                ChatMsg chatMsg = ChatMsg.parse(list.getContext(), jsonMsg);
                                                                chatMsg.userId = uid;
                                                                chatMsg.sender = uid;

                                                                JSONObject jsonTo = jsonMsg.getJSONObject("to");
                                                                JSONObject jsonGroupInfo = jsonMsg.getJSONObject("groupInfo");
                                                                if (jsonTo != null) {
                                                                    chatMsg.nickname = jsonTo.getString("nickName");
                                                                    chatMsg.headUrl = jsonTo.getString("smallHeadUrl");
                                                                    chatMsg.itemId = jsonTo.getLongValue("userId");
                                                                }
                                                                if (jsonGroupInfo != null) {
                                                                    chatMsg.groupName = jsonGroupInfo.getString("groupName");
                                                                    chatMsg.groupLogo = jsonGroupInfo.getString("smallLogoUrl");
                                                                    chatMsg.itemId = jsonGroupInfo.getLongValue("groupId");
                                                                }
                                                                chatMsg.save();
                                                            }
                                                            Toast.makeText(list.getContext(), "转发成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case "删除":
                                    ChatMsg.deleteMsg(renderData.chatMsg.msgid);
                                    ((CommonAdapter) list.getAdapter()).removeItem(renderData, true);
                                    break;
                                case "撤回":
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("msgId", renderData.chatMsg.serverMsgId);

                                    RequestConfig requestConfig = new RequestConfig();
                                    requestConfig.mask = true;
                                    Http.request((Activity) view.getContext(), "/message/undo/v1", jsonObject, requestConfig,
                                            new Response() {
                                                @Override
                                                public void onSuccess(JSONObject json, String msg) {
                                                    ChatMsg.deleteMsg(renderData.chatMsg.msgid);
                                                    ((CommonAdapter) list.getAdapter()).removeItem(renderData, true);
                                                    Toast.makeText(list.getContext(), "成功撤回消息", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                    );
                                    break;
                                case "复制":
                                    ClipboardManager clipboardManager = (ClipboardManager) list.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboardManager.setText(renderData.chatMsg.text);
                                    Toast.makeText(list.getContext(), "已复制到系统剪贴板", Toast.LENGTH_SHORT).show();
                                    break;
                                case "消息时间":
                                    Toast.makeText(list.getContext(), "本条消息时间: "
                                            + TimeUtil.format(renderData.chatMsg.time, "yyyy-MM-dd HH:mm:ss"), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
        }
        return true;
    }
}
