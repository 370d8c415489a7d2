/*
 * Shows and hides the soft keyboard through InputMethodManager. hide reports back through an
 * OnHideListener. onStartHide says whether the keyboard was showing. onHided fires at once when
 * nothing was showing; otherwise it fires after the input method replies to the ResultReceiver
 * plus a 300 ms wait run through TaskUtil.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void show(Context context, View focus) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(focus, 0);
    }

    public static void hide(final Activity activity, final OnHideListener listener) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A ResultReceiver with a null handler gets onReceiveResult on an arbitrary thread. The
        // wait runs in doInBackground, and the listener is called from onPostExecute.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                TaskUtil.execute(activity, null, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        if (null != listener) {
                            listener.onHided();
                        }
                    }
                });
            }
        };
        // The return value is true only if the keyboard state changed, that is, if the keyboard
        // was showing; only then is the receiver's reply waited for.
        boolean showing = imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
        if (!showing) {
            if (null != listener) {
                listener.onStartHide(false);
                listener.onHided();
            }//直接开始执行了
        } else {
            if (null != listener) {
                listener.onStartHide(true);
            }
        }
    }

    public static abstract class OnHideListener {

        /**
         * Optional hook that does nothing by default; only onHided must be implemented.
         */
        public void onStartHide(boolean showing) {
        }

        public abstract void onHided();

    }

}
