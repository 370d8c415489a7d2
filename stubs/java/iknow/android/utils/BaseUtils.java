// Stand-in for the video trimmer library's BaseUtils: its trimming and compression stand-ins
// (VideoTrimmerActivity, VideoCompressor) need no setup.
package iknow.android.utils;

import android.content.Context;

public class BaseUtils {

    public static void init(Context context) {
    }
}
