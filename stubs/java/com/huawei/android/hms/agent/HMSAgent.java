// Stand-in for Huawei's HMS agent: vendor push is not rebuilt, there are no HMS services here, so
// a token request fails at once.
package com.huawei.android.hms.agent;

import android.app.Application;

import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {

    public static void init(Application application) {
    }

    public static class Push {

        public static void getToken(GetTokenHandler handler) {
            handler.onResult(-1);
        }
    }
}
