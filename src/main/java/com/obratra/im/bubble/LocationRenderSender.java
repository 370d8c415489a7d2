/*
 * Renders an outgoing location message and sends it to the server. The bubble shows the stored
 * name and address and opens the map on tap, as for incoming locations. send posts the
 * coordinates, address and name with a single recipient. The Response callbacks first prepare the
 * message and mark it as sending. On an "ok" send state they fill the message from the server
 * reply and save it; otherwise they mark it failed. The bubble is redrawn at each step.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;

import java.util.ArrayList;
import java.util.List;

public class LocationRenderSender extends RenderSender implements View.OnClickListener{

    public LocationRenderSender(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.locationName = (TextView)renderView.findViewById(R.id.locationName);
        holder.locationAddress = (TextView)renderView.findViewById(R.id.locationAddress);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateSenderUI(ViewHolder holder, RenderData renderData, int id){
        holder.locationName.setText(renderData.chatMsg.locationName);
        holder.locationAddress.setText(renderData.chatMsg.locationAddress);
    }

    @Override
    public void send(RenderData renderData){

        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        // One recipient, the message's own chat id, with group true only for itemType 2.
        object.put("toId", renderData.chatMsg.itemId);
        object.put("group", renderData.chatMsg.itemType == 2);
        array.add(object);

        JSONObject postData = new JSONObject();
        postData.put("latitude", renderData.chatMsg.locationLatitude);
        postData.put("longitude", renderData.chatMsg.locationLongitude);
        // The address goes out as location and the place name as title. A tap on the bubble uses
        // the name together with latitude and longitude.
        postData.put("location", renderData.chatMsg.locationAddress);
        postData.put("title", renderData.chatMsg.locationName);
        postData.put("toArray", array);

        // The list's context is cast to Activity before the request, so the list must be hosted in
        // an Activity.
        Http.request((Activity)list.getContext(), "/message/sendLocation/v1", postData, new Response(){

            @Override
            public void onStart(){
                // 必须先本地生成消息主键
                ChatMsg.prepareMsg(renderData.chatMsg);
                // 正在发送
                renderData.chatMsg.sendStatus = 1;
                MsgRenderUtil.updateBubble(renderData, list);
            }

            @Override
            public void onSuccess(JSONObject json, String headers){

                // Only the first msgArray entry is checked, which matches the one recipient sent.
                JSONObject obj = json.getJSONArray("msgArray").getJSONObject(0);
                String sendState = obj.getString("sendState");
                // A null sendState also fails this comparison and takes the failure branch.
                if("ok".equals(sendState)){

                    fillOnSendSuccess(renderData.chatMsg, obj);

                    // 必须在发送成功后再更新本地消息
                    ChatMsg.update(renderData.chatMsg);
                    // 通知已经插入新消息
                    MsgRenderUtil.updateBubble(renderData, list);
                }else{
                    // A rejected send is reported, then ends in the failed state through onFailed,
                    // the same as a request failure.
                    handleSendState(sendState, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
                    onFailed();
                }
            }

            @Override
            public boolean onFailed(){
                // 发送失败
                renderData.chatMsg.sendStatus = 3;
                // Only the status is saved on failure; the full ChatMsg.update is kept for a
                // confirmed send.
                ChatMsg.setMsgStatus(renderData.chatMsg);
                MsgRenderUtil.updateBubble(renderData, list);
                return false;
            }
        });
    }

    @Override
    public void onClick(View renderView){
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // 打开小地图展示
        MapViewActivity.Location location = new MapViewActivity.Location(renderData.chatMsg.locationName,
                renderData.chatMsg.locationLatitude, renderData.chatMsg.locationLongitude);
        // A one-element list, because MapViewActivity accepts a list of locations.
        List<MapViewActivity.Location> locationList = new ArrayList<>(1);
        locationList.add(location);
        MapViewActivity.startActivity(renderView.getContext(), locationList);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_location_sender;
    }
}
