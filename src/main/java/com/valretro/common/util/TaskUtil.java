/*
 * Runs a listener's background work on an AsyncTask and, if configured, covers the activity with a
 * modal loading dialog while it runs. execute wraps the listener and a Config in a CommonTask and
 * starts it on a new cached thread pool. The task holds the activity weakly: onPreExecute calls
 * the listener and then shows the dialog from createLoading, doInBackground calls the listener's
 * work, and onPostExecute dismisses the dialog and delivers the result. Each of these skips its
 * activity-dependent steps once the activity is gone. A cancelable dialog cancels the task when
 * dismissed, and onCancelled only dismisses the dialog.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretro.common.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * 异步执行并且显示模态消息... 之类
 */
public class TaskUtil {

    public static class CommonTask extends AsyncTask<Object, Object, Object> {

        /**
         * Held weakly so the task does not keep the activity reachable; once cleared, get() stays
         * null, so every later phase skips its UI and listener work.
         */
        private WeakReference<Activity> weakActivity;
        private Config cfg;
        private TaskListener taskListener;
        /**
         * Stays null unless mask was on and the activity still existed in onPreExecute; dismiss
         * calls check for this.
         */
        private Dialog dialog;
        private TextView loadingText;

        public CommonTask(Activity context, Config cfg, TaskListener taskListener) {
            this.weakActivity = new WeakReference<Activity>(context);
            this.cfg = cfg;
            this.taskListener = taskListener;
            // A null cfg gets mask=false, unlike new Config(), whose mask defaults to true, so
            // execute(activity, listener) shows no dialog but passing new Config() does.
            if (this.cfg == null) {
                //默认配置
                this.cfg = new Config();
                this.cfg.mask = false;
                this.cfg.cancelable = false;
            }
        }

        /**模态框上的字符串*/
        public void setLoadText(final String text) {
            // loadingText is only set in onPreExecute when cfg.mask is true; without a mask this
            // changes nothing.
            HandlerUtil.updateUI(weakActivity.get(), new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... objects) {
                    if (loadingText != null)
                        loadingText.setText(text);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // Called before the activity check, so the listener hears onPreExecute even when no
            // dialog can be shown.
            taskListener.onPreExecute(this);
            final Activity activity = weakActivity.get();
            if (activity == null)
                return;
            if (cfg.mask) {
                if (cfg.cancelable) {
                    // Dismissing a cancelable dialog, for example with the back button, calls
                    // cancel(true), which interrupts the background thread and routes the end of
                    // the task to onCancelled instead of onPostExecute.
                    dialog = createLoading(activity, cfg.maskMessage, true, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            CommonTask.this.cancel(true);
                        }
                    });
                } else {
                    dialog = createLoading(activity, cfg.maskMessage, false, null);
                }
                // Kept from the shown dialog so that setLoadText can later replace the text
                // createLoading put in the same TextView.
                View v = dialog.getWindow().getDecorView();
                loadingText = (TextView) v.findViewById(R.id.loadingText);
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            Activity context = weakActivity.get();
            if (context != null) {
                // The activity is checked only before the work starts; the listener runs on the
                // background thread, so it must not touch views directly.
                return taskListener.doInBackground(this);
            } else {
                Log.d("aa", "错误监控: weakActivity.get() == null , 跳过doInBackground");
                // This null still reaches onPostExecute, which sees the same cleared reference and
                // skips the listener.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object obj) {
            Activity context = weakActivity.get();
            // With the activity gone, the dialog is left alone and the listener never receives the
            // result.
            if (context != null) {      //防止弹窗什么的错误
                if (cfg.mask) {
                    if (dialog != null)
                        dialog.dismiss();
                }
                taskListener.onPostExecute(obj);
            }
        }

        @Override
        protected void onCancelled() {
            // After cancellation the listener's onPostExecute is not called; only the dialog is
            // closed.
            if (cfg.mask) {
                if (dialog != null)
                    dialog.dismiss();
            }
        }
    }

    /**
     * 开启一个异步任务
     * @param activity
     */
    public static void execute(final Activity activity, final TaskListener taskListener) {
        // The null Config leads to the default with no modal dialog.
        execute(activity, null, taskListener);
    }

    /**
     * 开启一个异步任务
     * @param activity
     * @param cfg
     * @param taskListener
     */
    public static void execute(final Activity activity, Config cfg, final TaskListener taskListener) {
        CommonTask task = new CommonTask(activity, cfg, taskListener);
        // Each call creates its own cached pool, so the task does not queue behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /**自定义模态框*/
    protected static Dialog createLoading(Activity context, String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View loading = inflater.inflate(R.layout.common_dialog_loading, null);
        // The loading content is a square of 120 dp on each side.
        final int len = PixUtil.dip2px(context, 120f);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.addContentView(loading, new ViewGroup.LayoutParams(len, len));
        dialog.setCancelable(cancelable);
        dialog.getWindow().setWindowAnimations(R.anim.common_dialog_null);
        TextView loadingText = ((TextView) loading.findViewById(R.id.loadingText));
        loadingText.setText(message);
        // The dismiss listener is attached only when cancelable, so a non-cancelable dialog
        // ignores the listener passed in.
        if (cancelable) {
            dialog.setOnDismissListener(listener);
        }
        // setElevation needs API 21, so it is skipped when MobileUtil.isOldOSVersion() reports an
        // older OS.
        if (!MobileUtil.isOldOSVersion()) {
            dialog.getWindow().setElevation(0); //去掉背后默认的阴影
        }
        return dialog;
    }

    /**
     * 任务运行时候的配置
     * maskMessage 模态框消息
     * mask 是否显示模态框
     * cancelable 模态框是否让按返回按钮取消掉
     */
    public static class Config {
        public boolean mask = true;           //是否显示模态框
        public boolean cancelable = false;    //模态框是否让按返回按钮取消掉
        public String maskMessage = "请稍等";
    }

    /**
     * 监听任务运行的不同阶段
     */
    public static abstract class TaskListener {
        /**
         * Runs on the UI thread and receives the task, so the listener can keep it to call
         * setLoadText or cancel later.
         */
        public void onPreExecute(CommonTask context) {}
        /**
         * 这个方法会在后台线程调用
         * @param context
         * @return
         */
        public abstract Object doInBackground(TaskUtil.CommonTask context);
        /**
         * Receives whatever doInBackground returned, on the UI thread, only if the task was not
         * cancelled and the activity still exists.
         */
        public void onPostExecute(Object obj) {}
    }
}
