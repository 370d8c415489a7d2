/*
 * Adds display fields for an item's assignees from its executorArray, writing them into the same
 * item JSON. It sets up to three small avatar URLs with flags for the second and third, and a
 * summary text when there are more than three.
 */
package com.obratra.app.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class JListViewUtil {
    public static void fillAssignData(JSONObject item){
        JSONObject owner = item.getJSONObject("owner");
        item.put("assignHasSecondHead", false);
        item.put("assignHasThirdHead", false);
        // executorArray must hold at least one entry, since index 0 is read unconditionally.
        JSONArray executorArray = item.getJSONArray("executorArray");

        item.put("assignFirstHeadUrl", executorArray.getJSONObject(0).getString("smallHeadUrl"));
        if(executorArray.size() >= 2){
            item.put("assignSecondHeadUrl", executorArray.getJSONObject(1).getString("smallHeadUrl"));
            item.put("assignHasSecondHead", true);
        }
        if(executorArray.size() >= 3){
            item.put("assignThirdHeadUrl", executorArray.getJSONObject(2).getString("smallHeadUrl"));
            item.put("assignHasThirdHead", true);
        }
        // With five executors, for example, this sets assignMore to the fourth executor's nickName
        // followed by "等5人接收".
        if(executorArray.size() > 3){
            JSONObject person = executorArray.getJSONObject(3);
            item.put("assignMore", person.getString("nickName") + "等" + executorArray.size() + "人接收");
        }
    }
}
