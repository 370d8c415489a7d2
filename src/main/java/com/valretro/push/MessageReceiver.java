/*
 * Base broadcast receiver that apps subclass to plug into the push layer. Every intent it sends or
 * handles carries a Message under the "msg" extra, with the subclass's class name as action, which
 * matches the filter PushClient registers. onReceive routes by type: broadcast events go to
 * EventBus, and notification taps and session timeouts go to the subclass callbacks. PushService
 * reads the session, socket URL and icon from the abstract getters on a fresh instance.
 */
package com.valretro.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.NotifyUtil;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

public abstract class MessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent it) {
         Bundle b = it.getExtras();
         Message msg=(Message)b.getSerializable("msg");
         // Types other than the three constants fall through and are ignored.
         switch (msg.type){
             case Message.Type_Broadcast: {
                 EventBus.getDefault().post(msg.broadcastEvent);
                 break;
             }
             case Message.Type_Notification: {
                 onNoticationClick(context,msg.notificationData);
                 break;
             }
             case Message.Type_SessionTimeout: {
                 onSessionTimeout(context);
                 break;
             }
         }
    }
    /**
     * Wraps msg.data in a Notification-type Message addressed explicitly to this subclass, so a
     * tap on the posted notification comes back through onReceive to onNoticationClick.
     */
    protected void notification(Context context, NotificationMessage msg){
        Intent it=new Intent(context,getClass());
        it.setAction(getClass().getName());
        Message message=new Message();
        message.type=Message.Type_Notification;
        message.notificationData=msg.data;
        Bundle b = new Bundle();
        b.putSerializable("msg", message);
        it.putExtras(b);
        NotifyUtil.notification(context,msg.group,getNotifyIcon(),msg.title,msg.content,true,true,it);
    }
    /**
     * The action plus setPackage limit delivery to this app's receivers for that action; onReceive
     * then reposts the payload on the default EventBus.
     */
    protected void broadcast(Context context, Serializable data){
        Intent it = new Intent();
        it.setAction(getClass().getName());
        it.setPackage(context.getPackageName());
        Message message=new Message();
        message.type=Message.Type_Broadcast;
        message.broadcastEvent=data;
        Bundle b = new Bundle();
        b.putSerializable("msg", message);
        it.putExtras(b);
        context.sendBroadcast(it);
    }
    public abstract String getWebsocketUrl(Context context);
    /**
     * PushService reads this on every check; an empty value counts as logged out and closes the
     * socket.
     */
    public abstract String getSessionId(Context context);
    public abstract int getNotifyIcon();

    // callbacks:
    public abstract void onMessageReceive(Context context, JSONObject msgData);
    public abstract void onSessionTimeout(Context context);
    public abstract void onNoticationClick(Context context,JSONObject data);
}
