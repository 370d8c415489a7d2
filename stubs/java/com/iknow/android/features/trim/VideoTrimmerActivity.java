// Stand-in for the video trimmer library's trimming screen: video trimming is not rebuilt, no
// screen opens, call() hands the whole input video back, copied to the destination.
package com.iknow.android.features.trim;

import android.app.Activity;

import com.iknow.android.features.compress.VideoCompressor;

public class VideoTrimmerActivity {

    public interface Listener {
        void onTrimmer(String video);
    }

    public static void call(Activity activity, String srcPath, String destPath, Listener listener) {
        VideoCompressor.copy(srcPath, destPath);
        listener.onTrimmer(destPath);
    }
}
