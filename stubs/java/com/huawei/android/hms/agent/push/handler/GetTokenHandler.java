// Stand-in for the HMS agent's GetTokenHandler (vendor push is not rebuilt): the result of a token
// request.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rst);
}
