/*
 * Per-request options that RestfulHttp.request reads to decide on the loading dialog, canned test
 * data, routing of unlisted codes and reply caching.
 */
package com.valretro.common.socket;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;

public class RequestConfig {
    public boolean mask = false;
    public String maskMsg;
    public WeakReference<View> loadingView;
    public JSONObject testData;

    public boolean care = false;
    public boolean cache = false;
    /**
     * Filled by RestfulHttp.request when cache is true, and read back by handleSuccess for the
     * success and unmodifyed codes.
     */
    protected Cache cacheData = null;

    public void setLoadingView(View view) {
        this.loadingView = new WeakReference<>(view);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
