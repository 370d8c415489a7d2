/*
 * Renders outgoing file bubbles with an upload progress bar and sends the file in three stages. It
 * marks the message as sending, uploads the local file to OSS in the background while progress
 * callbacks refresh the list, then posts the OSS path and file name to the file send endpoint. On
 * an ok reply fileUrl takes the server URL, so later taps go to the download screen instead of
 * opening the local copy. Progress is stored on the ChatMsg and reset to 0 after the upload
 * succeeds or fails, which hides the bar. sendStatus is 1 while sending and 3 after a failure.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.OssService;
import com.obratra.app.util.Util;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.TaskUtil;

public class FileRenderSender extends RenderSender implements View.OnClickListener {
    public FileRenderSender(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.progressBar = bubbleView.findViewById(R.id.progressbar);
        holder.fileIcon = bubbleView.findViewById(R.id.fileIcon);
        holder.filename = bubbleView.findViewById(R.id.filename);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int position) {
        holder.filename.setText(renderData.chatMsg.fileName);
        holder.fileIcon.setImageResource(Util.getFileIcon(renderData.chatMsg.fileUrl));

        // The bar appears only for values from 1 to 100. A value of 0, as reset after success or
        // failure, or any out-of-range value hides it.
        int progerss = renderData.chatMsg.getProgerss();
        if (progerss > 0 && progerss <= 100) {
            holder.progressBar.setProgress(progerss);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void send(final RenderData renderData) {
        // The extension is the text after the last dot: "/sdcard/a/report.pdf" gives "pdf". A path
        // with no dot yields the whole path as the only element.
        String[] tmp = renderData.chatMsg.fileUrl.split("\\.");
        final String key = OssService.getOssPathKey(tmp[tmp.length - 1]);
        final String fileLocalUrl = renderData.chatMsg.fileUrl;
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = false;
        TaskUtil.execute((Activity) list.getContext(), config, new TaskUtil.TaskListener() {
            @Override
            public void onPreExecute(TaskUtil.CommonTask commonTask) {
                ChatMsg.prepareMsg(renderData.chatMsg);
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public Object doInBackground(TaskUtil.CommonTask commonTask) {
                // Callbacks arrive while doInBackground runs. Each one stores the percentage on
                // the message and asks HandlerUtil.updateUI to refresh the adapter, which redraws
                // the bar through updateSenderUI.
                return OssService.upload(list.getContext(), fileLocalUrl, key, new OssService.UploadProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        renderData.chatMsg.setProgress(progress);
                        HandlerUtil.updateUI(list.getContext(), new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... objects) {
                                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            @Override
            public void onPostExecute(Object o) {
                boolean ossState = (boolean) o;
                if (ossState) {
                    JSONArray toArray = new JSONArray();
                    JSONObject objTo = new JSONObject();
                    // A single recipient: toId is the chat item id, and group is true only for
                    // itemType 2.
                    objTo.put("toId", renderData.chatMsg.itemId);
                    objTo.put("group", renderData.chatMsg.itemType == 2);
                    toArray.add(objTo);

                    JSONObject obj = new JSONObject();
                    // The server receives the OSS path for the uploaded key along with the
                    // displayed file name.
                    obj.put("fileId", OssService.getOssPath(key));
                    obj.put("fileName", renderData.chatMsg.fileName);
                    obj.put("toArray", toArray);
                    Http.request((Activity) list.getContext(), "/message/sendFile/v1", obj, new Response() {
                        @Override
                        public void onSuccess(JSONObject response, String entity) {
                            // Only the first msgArray entry is read, which matches the single
                            // recipient.
                            JSONObject msg = response.getJSONArray("msgArray").getJSONObject(0);
                            String sendState = msg.getString("sendState");
                            if ("ok".equals(sendState)) {
                                fillOnSendSuccess(renderData.chatMsg, msg);
                                // Replacing the local path with the server URL switches openFile's
                                // branch for this message. Setting progress to 0 hides the bar
                                // before the message is saved and redrawn.
                                renderData.chatMsg.fileUrl = msg.getString("url");
                                renderData.chatMsg.setProgress(0);
                                ChatMsg.update(renderData.chatMsg);
                                MsgRenderUtil.updateBubble(renderData, list);
                            } else {
                                // A non-ok state is handed to handleSendState, then follows the
                                // same failure path as a failed request.
                                handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                                onFailed();
                            }
                        }

                        @Override
                        public boolean onFailed() {
                            // Failure resets progress so the bar disappears, sets status 3, saves
                            // it and redraws.
                            renderData.chatMsg.setProgress(0);
                            renderData.chatMsg.sendStatus = 3;
                            ChatMsg.setMsgStatus(renderData.chatMsg);
                            MsgRenderUtil.updateBubble(renderData, list);
                            return false;
                        }
                    });

                } else {
                    // A failed upload takes the same failure steps without calling the server.
                    renderData.chatMsg.setProgress(0);
                    renderData.chatMsg.sendStatus = 3;
                    ChatMsg.setMsgStatus(renderData.chatMsg);
                    MsgRenderUtil.updateBubble(renderData, list);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        openFile(v, renderData.chatMsg);
    }

    public static void openFile(View v, ChatMsg chatMsg) {
        // Any URL starting with "http" opens the download screen with the file name; anything else
        // is treated as a local path and opened in a system app.
        if (chatMsg.fileUrl.startsWith("http")) {
            FileDownActivity.startActivity(v.getContext(), chatMsg.fileUrl, chatMsg.fileName);
        } else {
            FileUtil.openInSystemApp(v.getContext(), chatMsg.fileUrl);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_file_sender;
    }
}
