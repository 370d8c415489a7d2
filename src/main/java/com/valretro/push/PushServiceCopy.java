/*
 * Service that starts PushService each time it is started and asks to be restarted after its
 * process is killed.
 */
package com.valretro.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Guard service started beside PushService below Android O: it is sticky, so when the system
 * restarts it after killing the process it starts PushService again.
 */
public class PushServiceCopy extends Service {
    private static final String tag = PushServiceCopy.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "推送守护服务运行");
        PushService.startService(this);
        // START_STICKY asks the system to recreate the service, and onStartCommand then runs
        // again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to it.
        return null;
    }
}
