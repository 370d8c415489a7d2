// Stand-in for ShareSDK's ShareSDK: sharing services are not rebuilt, so there is nothing to set
// up.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
