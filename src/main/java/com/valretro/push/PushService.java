/*
 * Keeps a websocket to the push server open while a session exists. When created it posts a
 * low-priority foreground notification; tapping it broadcasts a Notification message to the
 * configured receiver. Each onStartCommand or job run calls checkClient, which opens or drops the
 * WebsocketClient depending on whether the receiver reports a session id. It then reschedules a
 * single persisted job about 30 seconds out, so the check repeats as a loop. Socket events go to a
 * freshly created receiver: actions to onMessageReceive, and session expiry as a broadcast handled
 * by onSessionTimeout.
 */
package com.valretro.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.ServiceUtil;
import com.valretro.common.util.StringUtil;

public class PushService extends JobService {
    private static final String tag=Service.class.getName();
    /**
     * Returns early when ServiceUtil reports the service running. From Android O it starts as a
     * foreground service, which is why onCreate calls startForeground; older versions start it
     * plainly, together with PushServiceCopy.
     */
    public static void startService(Context context){
        if(ServiceUtil.isRunning(context,PushService.class)){
            return;
        }
        Intent it=new Intent(context,PushService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            context.startForegroundService(it);
        }else{
            context.startService(it);
            context.startService(new Intent(context,PushServiceCopy.class));
        }
    }
    /**
     * cancelAll drops every job this app has scheduled, so the 30-second loop stops before the
     * service itself is stopped.
     */
    public static void stopService(Context context){
        JobScheduler js=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(js!=null){
            js.cancelAll();
        }
        Intent it=new Intent(context,PushService.class);
        context.stopService(it);
    }
    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(tag,"推送服务创建");
        // 保持在线
        NotificationManager notifyManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title=getString(R.string.app_name);
        // A new receiver instance is built just to read the icon.
        int iconId = PushService.createReceiver(getApplicationContext()).getNotifyIcon();
        Intent it=null;
        try {
            // Explicit intent to the receiver class named in meta-data, with that same name as
            // action, so it reaches MessageReceiver.onReceive.
            it=new Intent(this, Class.forName(PushConstants.getMessageRecieverClass(PushService.this)));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        it.setAction(PushConstants.getMessageRecieverClass(PushService.this));
        // 添加发送给页面的字段
        JSONObject object = new JSONObject();
        // A tap on the ongoing notification reaches onNoticationClick with route "/pushservice".
        object.put("route","/pushservice");
        Message message=new Message();
        message.type=Message.Type_Notification;
        message.notificationData=object;
        Bundle b = new Bundle();
        b.putSerializable("msg", message);
        it.putExtras(b);

        Notification notification;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            String channelId="pushservice";
            notifyManager.deleteNotificationChannel(channelId);
            // Low importance, with lights, vibration and lock-screen display off, keeps the
            // ongoing notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "推送通知服务",NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifyManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder=new Notification.Builder(getApplicationContext(),channelId);
            builder.setSmallIcon(iconId);
            builder.setContentTitle(title);
            builder.setContentText("推送服务正在运行");
            // A fixed request code with FLAG_UPDATE_CURRENT makes repeated creation reuse one
            // PendingIntent and replace its extras.
            int requestCode = 8888;
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, it, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            builder.setShowWhen(false); // 不显示通知出现的时间
            builder.setAutoCancel(false); // 不设置点击后自动关闭，即跳转后消息不会立刻显示成已读
            notification=builder.build();
        }else{
            NotificationCompat.Builder builder=new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(iconId);
            builder.setContentTitle(title);
            builder.setContentText("推送服务正在运行");
            int requestCode = 8888;
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, it, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setAutoCancel(false); // 不设置点击后自动关闭，即跳转后消息不会立刻显示成已读
            notification=builder.build();
        }
        // Id 1000 ties the notification to the service; startForeground rejects an id of 0.
        startForeground(1000, notification);
        Log.d(tag,"推送服务创建通知");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkClient();
        scheduleJob(this);
        return START_STICKY;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(tag,"推送服务被销毁");
        // Closes the socket so a destroyed service leaves no connection open; a later start builds
        // a new one through checkClient.
        if(client!=null) {
            client.destory();
            client=null;
            Log.d(tag,"推送服务被销毁, 销毁WebsockClient");
        }
    }
    private WebsocketClient client;
    /**
     * Static counter that gives each scheduled job a new id; it starts at 0 again in a new
     * process.
     */
    private static int jobId=0;
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(tag,"推送服务开始运行");
        // start background process
        checkClient();
        // finish immediately
        jobFinished(params,false);
        scheduleJob(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // No work is still running once onStartJob returns, so there is nothing to retry.
        return false;
    }

    /**
     * Cancelling all pending jobs first keeps at most one queued. A minimum latency of 30*1000 ms
     * with any network means the next check runs no sooner than 30 seconds later, and the job is
     * persisted across reboots.
     */
    private static void scheduleJob(Context context){
        JobInfo.Builder build=new JobInfo.Builder(jobId++,new ComponentName(context,PushService.class));
        build.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        build.setRequiresCharging(false);
        build.setRequiresDeviceIdle(false);
        build.setMinimumLatency(30*1000);
        build.setPersisted(true);
        JobInfo info=build.build();
        JobScheduler js=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(js!=null) {
            js.cancelAll();
            js.schedule(info);
            Log.d(tag,"推送服务加入系统任务队列");
        }
    }
    /**
     * Synchronized because onStartCommand and onStartJob both call it, and it reads and replaces
     * client. With a session and no client it builds one; without a session it destroys any
     * client. For example, after logout getSessionId returns empty, and the next run closes the
     * socket.
     */
    private synchronized void checkClient(){
        String sid=PushService.createReceiver(getApplicationContext()).getSessionId(getApplicationContext());
        if(!StringUtil.isEmpty(sid)){
            // 用户已登录
            Log.d(tag,"推送服务发现用户已登录");
            if(client==null){
                client = new WebsocketClient(getApplicationContext(), new WebsocketClientProvider() {
                    @Override
                    public String getCreateUrl() {
                        // Read from a fresh receiver instance on each call rather than captured
                        // once.
                        return PushService.createReceiver(getApplicationContext()).getWebsocketUrl(getApplicationContext());
                    }

                    @Override
                    public WebsocketListener getWebsocketListener() {
                        return new WebsocketListener() {
                            @Override
                            public void onSocketClosed(Throwable throwable) {
                                Log.d(tag,"推送服务WebsockClient断开连接");
                                if(throwable!=null)throwable.printStackTrace();
                            }

                            @Override
                            public void onSocketConnected() {
                                Log.d(tag,"推送服务WebsockClient连接成功");
                            }

                            @Override
                            public void onSocketConnectFail(Throwable throwable) {
                                Log.d(tag,"推送服务WebsockClient连接失败");
                                if(throwable!=null)throwable.printStackTrace();
                            }

                            @Override
                            public void onSessionTimeout() {
                                Log.d(tag,"推送服务WebsockClient session过期");
                                // Sent as a broadcast, not a direct call, so the receiver
                                // registered by PushClient passes it to onSessionTimeout.
                                Message message=new Message();
                                message.type=Message.Type_SessionTimeout;
                                post(getApplicationContext(),message);
                            }

                            @Override
                            public void onActionEvent(JSONObject data) {
                                Context context=getApplicationContext();
                                // Events with no route are dropped. The login-elsewhere route
                                // closes and clears the socket but is still forwarded; because
                                // client is then null, the next checkClient opens a new socket if
                                // a session is still present.
                                String route = data.getString("route");
                                if (StringUtil.isEmpty(route)) {
                                    return;
                                } else if (route.equals("/push/user/loginSomewhere")) {
                                    client.destory();
                                    client=null;
                                }
                                PushService.createReceiver(getApplicationContext()).onMessageReceive(context,data);
                            }
                        };
                    }
                });
                Log.d(tag,"推送服务发现WebsockClient不存在, 开始创建websockClient");
            }else{
                Log.d(tag,"推送服务发现WebsockClient存活");
            }
        }else{
            // 用户退出
            Log.d(tag,"推送服务发现用户未登录");
            if(client!=null) {
                client.destory();
                client=null;
                Log.d(tag,"推送服务销毁WebsockClient");
            }
        }
    }

    /**
     * Builds a new instance on every call from the meta-data class name, so instance state never
     * carries over between calls; returns null if loading or instantiation fails.
     */
    public static MessageReceiver createReceiver(Context context){
        MessageReceiver receiver=null;
        try {
            Class<? extends MessageReceiver> cls=(Class<? extends MessageReceiver>)Class.forName(PushConstants.getMessageRecieverClass(context));
            receiver=cls.newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        return receiver;
    }

    /**
     * Implicit broadcast that uses the receiver class name as action; unlike
     * MessageReceiver.broadcast, it sets no package.
     */
    protected void post(Context context, Message msg){
        String className=PushConstants.getMessageRecieverClass(context);
        Intent it = new Intent();
        it.setAction(className);
        Bundle b = new Bundle();
        b.putSerializable("msg", msg);
        it.putExtras(b);
        context.sendBroadcast(it);
    }
}
