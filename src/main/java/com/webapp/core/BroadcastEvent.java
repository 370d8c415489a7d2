/*
 * Holds a broadcast payload as a JSON object in its public msg field.
 */
package com.webapp.core;

import com.alibaba.fastjson.JSONObject;

public class BroadcastEvent {
    public JSONObject msg;//广播内容
}
