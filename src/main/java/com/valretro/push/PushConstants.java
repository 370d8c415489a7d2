/*
 * Reads, by meta-data key, the receiver subclass name that PushService loads and uses as broadcast
 * action, plus a main activity name.
 */
package com.valretro.push;

import android.content.Context;

import com.valretro.common.util.MetaUtil;

public class PushConstants {
    public static String getMessageRecieverClass(Context context){
        return MetaUtil.getMeta(context,"push_receiver_class");
    }
    public static String getMainActivityClass(Context context){
        return MetaUtil.getMeta(context,"push_mainactivity_class");
    }
}
