/*
 * Notification content; data starts as an empty object and is the only field passed back on tap.
 */
package com.valretro.push;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    public String group;
    public String title;
    public String content;
    public JSONObject data=new JSONObject();
}
