/*
 * Renders outgoing voice-message bubbles and sends newly recorded audio. send runs in three
 * stages: mark the message as sending, upload the local recording to OSS in the background, then
 * post the OSS path to the audio send endpoint. On an ok reply it moves the recording to the cache
 * path for the server URL and stores that URL on the message. AudioRenderReceiver also uses the
 * static setBubbleWidth and playAudio; playback flips RenderData.isAudioPlaying and refreshes the
 * whole adapter, which the UI methods turn into a running or still play icon. sendStatus is 1
 * while a send is in flight and 3 after any failure.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.AudioService;
import com.obratra.app.util.OssService;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;
import com.valretro.common.ui.CommonAdapter;
import com.valretro.common.util.AudioUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;

public class AudioRenderSender extends RenderSender implements View.OnClickListener {

    public AudioRenderSender(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.audioPlay = bubbleView.findViewById(R.id.play);
        holder.audioSeconds = bubbleView.findViewById(R.id.seconds);
        holder.audioViewLength = bubbleView.findViewById(R.id.view_length);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int position) {
        // Same rounding as the receiver: (millis + 1000) / 1000, so 4500 ms shows 5.
        int timeSeconds = (int)((renderData.chatMsg.audioTimeMillis + 1000)/ 1000);
        holder.audioSeconds.setText(timeSeconds + "\"");
        setBubbleWidth(list.getContext(), holder, timeSeconds);
        if (renderData.isAudioPlaying) {
            // The playing drawable is an AnimationDrawable, which has to be started after it is
            // set or it shows only one frame.
            holder.audioPlay.setImageResource(R.drawable.audio_right_play);
            ((AnimationDrawable) holder.audioPlay.getDrawable()).start();
        } else {
            holder.audioPlay.setImageResource(R.drawable.audio_right_play3);
        }
    }

    @Override
    public void send(RenderData renderData) {
        // The object key for an "arm" extension is made up front but is used only after the
        // upload.
        String key = OssService.getOssPathKey("arm");
        String fileUrl = renderData.chatMsg.audioUrl;
        File file = new File(fileUrl);
        // A missing recording stops the send at once with a toast; the status stays unchanged and
        // nothing is stored.
        if(!file.exists()){
            Toast.makeText(list.getContext(), "临时音频文件已被清除请重新录音", Toast.LENGTH_SHORT).show();
            return;
        }
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = false;
        TaskUtil.execute((Activity)list.getContext(), config, new TaskUtil.TaskListener() {
            @Override
            public void onPreExecute(TaskUtil.CommonTask commonTask) {
                // Runs before the background step: prepareMsg readies the message record, and
                // status 1 makes the bubble show it as sending.
                ChatMsg.prepareMsg(renderData.chatMsg);
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public Object doInBackground(TaskUtil.CommonTask commonTask) {
                // The upload result is a boolean that onPostExecute unboxes; true means the file
                // reached OSS.
                return OssService.upload(list.getContext(), fileUrl, key);
            }

            @Override
            public void onPostExecute(Object o) {
                boolean ossState = (boolean) o;
                if (ossState) {
                    // A single recipient entry: toId is the chat item id, and group is true only
                    // for itemType 2.
                    JSONArray toArray = new JSONArray();
                    JSONObject objTo = new JSONObject();
                    objTo.put("toId", renderData.chatMsg.itemId);
                    objTo.put("group", renderData.chatMsg.itemType == 2);
                    toArray.add(objTo);

                    JSONObject obj = new JSONObject();
                    // The server gets the OSS path for the uploaded key and the duration in
                    // milliseconds, not the local file.
                    obj.put("fileId", OssService.getOssPath(key));
                    obj.put("time", renderData.chatMsg.audioTimeMillis);
                    obj.put("toArray", toArray);
                    Http.request((Activity) list.getContext(), "/message/sendAudio/v1", obj, new Response() {
                        @Override
                        public void onSuccess(final JSONObject response, String entity) {
                            // Only the first msgArray entry is read, which matches the single
                            // recipient sent in toArray.
                            JSONObject msg = response.getJSONArray("msgArray").getJSONObject(0);
                            String sendState = msg.getString("sendState");
                            if ("ok".equals(sendState)) {
                                // The file work and ChatMsg.update run in the task's
                                // doInBackground; the bubble refresh waits for onPostExecute.
                                TaskUtil.execute((Activity) list.getContext(), new TaskUtil.TaskListener() {
                                    @Override
                                    public Object doInBackground(TaskUtil.CommonTask commonTask) {
                                        String url = msg.getString("url");
                                        try {
                                            // The copy must come before audioUrl is replaced,
                                            // because it reads from the local recording path. It
                                            // writes to the cache path that playAudio derives from
                                            // the server URL, so the sender can replay without a
                                            // download. An IOException is only printed, and the
                                            // message is still marked sent.
                                            FileUtil.copyFile(renderData.chatMsg.audioUrl, Constants.url2LocalAudioUrl(list.getContext(), url), true);
                                            File tmp = new File(renderData.chatMsg.audioUrl);
                                            tmp.delete();
                                        } catch (IOException ignore) {
                                            ignore.printStackTrace();
                                        }
                                        fillOnSendSuccess(renderData.chatMsg, msg);
                                        renderData.chatMsg.audioUrl = url;
                                        ChatMsg.update(renderData.chatMsg);
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Object o) {
                                        MsgRenderUtil.updateBubble(renderData, list);
                                    }
                                });
                            } else {
                                // A non-ok sendState goes to handleSendState with the chat item,
                                // then follows the same failure path as a failed request.
                                handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                                onFailed();
                            }
                        }

                        @Override
                        public boolean onFailed() {
                            // Failure sets status 3, saves it with setMsgStatus and redraws the
                            // bubble.
                            renderData.chatMsg.sendStatus = 3;
                            ChatMsg.setMsgStatus(renderData.chatMsg);
                            MsgRenderUtil.updateBubble(renderData, list);
                            return false;
                        }
                    });

                } else {
                    // A failed upload takes the same failure steps without calling the server.
                    renderData.chatMsg.sendStatus = 3;
                    ChatMsg.setMsgStatus(renderData.chatMsg);
                    MsgRenderUtil.updateBubble(renderData, list);
                }
            }
        });
    }

    /**
     * Pixel cap for the length view. It is computed once from the first context passed in and then
     * cached for all bubbles of both sides.
     */
    private static int BubbleMaxWidth = 0;

    public static void setBubbleWidth(Context context, ViewHolder holder, int timeSeconds) {
        if(BubbleMaxWidth <= 0) {
            BubbleMaxWidth = PixUtil.dip2px(context, 130);
        }
        ViewGroup.LayoutParams layoutParams = holder.audioViewLength.getLayoutParams();
        // 20 px per shown second, clamped to the cap: with a 390 px cap, 3 s gives 60 px and 25 s
        // gives 390 px.
        layoutParams.width = timeSeconds * 20;
        if(layoutParams.width > BubbleMaxWidth){
            layoutParams.width = BubbleMaxWidth;
        }
        holder.audioViewLength.setLayoutParams(layoutParams);
    }

    public static void playAudio(final ListView list, final RenderData renderData, final boolean speekerOn) {
        // Only http URLs can be played. A null URL, or a message still holding its local recording
        // path before sending, returns silently.
        if (renderData.chatMsg.audioUrl == null || !renderData.chatMsg.audioUrl.startsWith("http")) {
            return;
        }
        String localUrl = Constants.url2LocalAudioUrl(list.getContext(), renderData.chatMsg.audioUrl);
        File tmp = new File(localUrl);
        // If the cache file is missing, the audio is downloaded to that path first and plays only
        // from onComplete. A failed download shows a toast and nothing plays.
        if (!tmp.exists()) { // 没有下载
            DownloadUtil.download(list.getContext(), renderData.chatMsg.audioUrl, localUrl, new DownloadUtil.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onComplete() {
                    playAudioInternal(list, renderData, speekerOn);
                }

                @Override
                public void onFailed(int code, String message) {
                    Toast.makeText(list.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            playAudioInternal(list, renderData, speekerOn);
        }
    }

    private static void playAudioInternal(final ListView list, final RenderData renderData, boolean speekerOn) {
        // speekerOn false switches the speaker off before playing; true leaves the current routing
        // as it is.
        if(!speekerOn) {
            AudioService.setSpeekerOn(list.getContext(), false);
        }
        String localUrl = Constants.url2LocalAudioUrl(list.getContext(), renderData.chatMsg.audioUrl);
        AudioService.play(list.getContext(), localUrl, new AudioUtil.Listener() {
            @Override
            public void onPlaying() {
                // The flag lives on the RenderData, and refreshing the whole adapter lets the UI
                // methods start or stop the animation for that row.
                renderData.isAudioPlaying = true;
                ((CommonAdapter) list.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFinished() {
                renderData.isAudioPlaying = false;
                ((CommonAdapter) list.getAdapter()).notifyDataSetChanged();
                // Normal completion turns the speaker back on, undoing any switch-off made above.
                AudioService.setSpeekerOn(list.getContext(), true);
            }

            @Override
            public void onPlayProgress(int progress) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onTernimal() {
                // Termination clears the playing flag and redraws, but leaves the speaker setting
                // alone.
                renderData.isAudioPlaying = false;
                ((CommonAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        // The sender side always plays with the speaker on and never touches the read flag.
        playAudio(list, renderData, true);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_audio_sender;
    }
}
