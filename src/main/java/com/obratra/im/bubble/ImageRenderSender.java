/*
 * Renders an outgoing image message, uploads the image to object storage, and then registers it
 * with the message API. send runs three stages in order. First, a background upload writes its
 * progress into the message and redraws the list through the adapter. Second, a POST names the
 * uploaded file and one recipient. Third, if the server accepts it, another background task copies
 * the local file and rewrites the message with the server's URLs before saving it. The static
 * clickImage, also used by the incoming bubble, gathers neighbouring image messages into one list
 * for the viewer.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.OssService;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

import java.io.IOException;
import java.util.LinkedList;

public class ImageRenderSender extends RenderSender implements View.OnClickListener{

    public ImageRenderSender(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.image = (ImageView)renderView.findViewById(R.id.image);
        holder.imageAudio = renderView.findViewById(R.id.audio);
        // Only the sending layout has a progress label; updateSenderUI shows or hides it from the
        // message's stored progress.
        holder.progress = (TextView) renderView.findViewById(R.id.progress);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int id){
        Glide.with(list.getContext().getApplicationContext()).
                load(renderData.chatMsg.imageThumbnail).
                into(holder.image);
        holder.imageAudio.setVisibility(StringUtil.isEmpty(renderData.chatMsg.imageAudioUrl) ? View.GONE : View.VISIBLE);
        // Only values from 1 to 100 show the label, e.g. 45 displays "45%". A value of 0, which
        // both success and failure reset to, hides it.
        int progress = renderData.chatMsg.getProgerss();
        if(progress > 0 && progress <= 100){
            holder.progress.setText(progress + "%");
            holder.progress.setVisibility(View.VISIBLE);
        }else{
            holder.progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void send(final RenderData renderData){

        // The remote key is created once, before the task, so the upload and the later fileId
        // refer to the same object. localFile is captured here because imageUrl is later
        // overwritten with the server URL.
        final String remoteFile = OssService.getOssPathKey("png");
        final String localFile = renderData.chatMsg.imageUrl;

        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = false;
        TaskUtil.execute((Activity)list.getContext(), config, new TaskUtil.TaskListener(){

            @Override
            public void onPreExecute(TaskUtil.CommonTask task){
                // 必须先本地生成消息主键
                ChatMsg.prepareMsg(renderData.chatMsg);
                // 正在发送
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public Object doInBackground(TaskUtil.CommonTask task){
                // The upload's return value becomes result in onPostExecute, where it is read as a
                // Boolean success flag.
                return OssService.upload(list.getContext(), localFile, remoteFile, new OssService.UploadProgressListener(){
                    @Override
                    public void onProgress(int progress){
                        // Progress is stored on the ChatMsg itself, so any redraw of the list
                        // picks it up through getProgerss.
                        renderData.chatMsg.setProgress(progress);
                        // The adapter refresh is handed to HandlerUtil.updateUI instead of being
                        // called directly from the upload listener. It redraws the whole list, not
                        // just this bubble.
                        HandlerUtil.updateUI(list.getContext(), new HandlerUtil.Handle(){
                            @Override
                            public void updateUI(Object... params){
                                ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            @Override
            public void onPostExecute(Object result){

                // A false upload result skips the API call entirely and goes to the failed branch
                // below.
                boolean uploaded = (Boolean)result;
                if(uploaded){

                    // 发送到接收者
                    JSONArray array = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("toId", renderData.chatMsg.itemId);
                    object.put("group", renderData.chatMsg.itemType == 2);
                    array.add(object);

                    // 上传成功后调用api
                    JSONObject postData = new JSONObject();
                    // fileId is the storage path for the same remoteFile key that was uploaded.
                    // Width, height and the image-audio fields come from the local message.
                    postData.put("fileId", OssService.getOssPath(remoteFile));
                    postData.put("width", renderData.chatMsg.imageWidth);
                    postData.put("height", renderData.chatMsg.imageHeight);
                    postData.put("imgAudioId", renderData.chatMsg.imageAudioOssKey);
                    postData.put("imgAudioTime", renderData.chatMsg.imageAudioTimeMillis);
                    postData.put("toArray", array);

                    Http.request((Activity)list.getContext(), "/message/sendImg/v1", postData, new Response(){
                        @Override
                        public void onSuccess(JSONObject json, String headers){

                            // obj is final because the copy task below reads the returned url,
                            // thumbnail and audio fields from it.
                            final JSONObject obj = json.getJSONArray("msgArray").getJSONObject(0);
                            String sendState = obj.getString("sendState");
                            if("ok".equals(sendState)){

                                // 线程执行图片复制等操作
                                TaskUtil.execute((Activity)list.getContext(), new TaskUtil.TaskListener(){
                                    @Override
                                    public Object doInBackground(TaskUtil.CommonTask task){

                                        // 将发送成功的图片按远程地址对应的本地路径拷贝一份
                                        String imageUrl = obj.getString("url");
                                        try{
                                            String imageLocalUrl = Constants.url2LocalImgUrl(list.getContext(), imageUrl);
                                            // A failed copy is only printed; the message is still
                                            // filled from the reply and saved with the server
                                            // URLs.
                                            FileUtil.copyFile(localFile, imageLocalUrl, true);
                                        }catch(IOException e){
                                            e.printStackTrace();
                                        }

                                        fillOnSendSuccess(renderData.chatMsg, obj);
                                        // Resetting progress to 0 hides the percentage label on
                                        // the next redraw.
                                        renderData.chatMsg.setProgress(0);
                                        // From here on, the message points at the server URL and
                                        // the server thumbnail and its size, instead of the local
                                        // file.
                                        renderData.chatMsg.imageUrl = imageUrl;
                                        renderData.chatMsg.imageThumbnail = obj.getString("smallUrl");
                                        renderData.chatMsg.imageThumbnailWidth = obj.getIntValue("smallWidth");
                                        renderData.chatMsg.imageThumbnailHeight = obj.getIntValue("smallHeight");
                                        renderData.chatMsg.imageAudioUrl = obj.getString("imgAudioUrl");
                                        // 必须在发送成功后再更新本地消息
                                        ChatMsg.update(renderData.chatMsg);
                                        
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Object result){
                                        MsgRenderUtil.updateBubble(renderData, list);
                                    }
                                });
                            }else{
                                // A rejected send is reported, then routed through onFailed, so
                                // progress and status are reset the same way as for a request
                                // failure.
                                handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                                onFailed();
                            }
                        }

                        @Override
                        public boolean onFailed(){
                            // Progress is cleared before marking the message failed, so the label
                            // disappears together with the failed state.
                            renderData.chatMsg.setProgress(0);
                            // 发送失败
                            renderData.chatMsg.sendStatus = 3;
                            ChatMsg.setMsgStatus(renderData.chatMsg);
                            MsgRenderUtil.updateBubble(renderData, list);
                            return false;
                        }
                    });
                }else{
                    // An upload failure follows the same steps as onFailed: progress cleared,
                    // failed status saved with setMsgStatus, and the bubble redrawn.
                    renderData.chatMsg.setProgress(0);
                    // 发送失败
                    renderData.chatMsg.sendStatus = 3;
                    ChatMsg.setMsgStatus(renderData.chatMsg);
                    MsgRenderUtil.updateBubble(renderData, list);
                }
            }
        });
    }

    @Override
    public void onClick(View renderView){
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        clickImage(renderView.getContext(), renderView, renderData);
    }

    /**
     * These fields are static, so every sender and receiver shares them; each clickImage call
     * overwrites them with the id range of the list it built.
     */
    private static long minMsgId, maxMsgId;
    /**
     * The limit passed to each of the two getImageMsg queries around the tapped message.
     */
    private static int msgLimit = 100;

    /**
     * Builds the viewer list around the tapped message. Results of getImageMsg with true are
     * appended after it. Each result of getImageMsg with false is inserted at the front, which
     * reverses their returned order: false results [a, b, c] give [c, b, a, tapped, ...]. Each
     * ChatMsg becomes an ImageItem carrying only its image and audio URLs, and the viewer opens at
     * the tapped message.
     */
    public static void clickImage(Context context, View renderView, RenderData renderData){

        LinkedList<ChatMsg> chatMsgList = new LinkedList<>();
        chatMsgList.add(renderData.chatMsg);

        // 操作顺序与聊天的一致，即下侧第一次为最近的消息
        chatMsgList.addAll(ChatMsg.getImageMsg(renderData.chatMsg.getId(), msgLimit, true));
        for(ChatMsg chatMsg : ChatMsg.getImageMsg(renderData.chatMsg.getId(), msgLimit, false)){
            chatMsgList.add(0, chatMsg);
        }

        // 重新记录消息主键区间
        minMsgId = chatMsgList.getFirst().getId();
        maxMsgId = chatMsgList.getLast().getId();

        // 创建 ImageItem
        int i = 0;
        ImageChooserActivity.ImageItem[] imageItemArray = new ImageChooserActivity.ImageItem[chatMsgList.size()];
        for(ChatMsg chatMsg : chatMsgList){
            ImageChooserActivity.ImageItem imageItem = new ImageChooserActivity.ImageItem();
            imageItem.audioUrl = chatMsg.imageAudioUrl;
            imageItem.imageUrl = chatMsg.imageUrl;
            imageItemArray[i++] = imageItem;
        }

        // 定位
        int idxImage = chatMsgList.indexOf(renderData.chatMsg);

        ImageViewActivity.startActivity(context, renderView, imageItemArray, idxImage);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_image_sender;
    }
}
