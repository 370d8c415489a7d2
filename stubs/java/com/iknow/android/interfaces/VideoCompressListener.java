// Stand-in for the video trimmer library's VideoCompressListener: the outcome of
// VideoCompressor.compress, then onFinish.
package com.iknow.android.interfaces;

public interface VideoCompressListener {
    void onSuccess(String videoPath);

    void onFailure(String message);

    void onFinish();
}
