/*
 * Caller callbacks for one request; onCached and onFailed return true by default, which lets
 * RestfulHttp go on to onSuccess with cached data or to the global failure handler.
 */
package com.valretro.common.socket;

import com.alibaba.fastjson.JSONObject;

public abstract class Response {
    public abstract void onSuccess(JSONObject data, String code);

    public void onStart() {
    }

    public void onCanceled() {
    }

    public boolean onCached(JSONObject cacheData) {
        return true;
    }

    public boolean onFailed() {
        return true;
    }
}
