/*
 * Serializable envelope sent under the bundle key "msg"; type picks whether a receiver reads
 * notificationData, broadcastEvent or neither.
 */
package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class Message implements Serializable{
    public static final int Type_Broadcast=1;
    public static final int Type_Notification=2;
    public static final int Type_SessionTimeout=3;
    public int type;
    public JSONObject notificationData;
    public Serializable broadcastEvent;
}
