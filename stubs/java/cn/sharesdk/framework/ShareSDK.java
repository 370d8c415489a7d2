// Stand-in for ShareSDK's ShareSDK: sharing services are not rebuilt, so there is nothing to set
// up and a platform is a plain stand-in.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
