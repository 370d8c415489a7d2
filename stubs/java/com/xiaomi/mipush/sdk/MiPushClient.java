// Stand-in for the Xiaomi push SDK's MiPushClient: vendor push is not rebuilt, so registering
// contacts no service and no register result ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }
}
