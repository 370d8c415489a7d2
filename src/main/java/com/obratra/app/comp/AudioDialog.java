/*
 * Records a voice clip from a bottom dialog, uploads it, and reports the result. show first asks
 * for the record-audio permission, then hides the soft keyboard, and only then builds the 150 dp
 * dialog and wires its button to Util.initRecord. A finished recording closes the dialog and
 * starts a masked background upload to a freshly generated OSS key. On success the stored Listener
 * receives the local file, the OSS path for that key and the duration; on failure it shows a toast
 * instead.
 */
package com.obratra.app.comp;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.util.OssService;
import com.obratra.app.util.Util;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;

/**
 * 软件盘录音窗口
 */
public class AudioDialog {
    /**
     * Set on every show call and read again only when an upload succeeds, so a later show call
     * replaces the receiver for any upload still running.
     */
    private Listener listener;
    /**
     * Written on the background thread just before the upload and read in onPostExecute to build
     * the remote path, so it is shared between the two halves of one upload task.
     */
    private String remoteFileKey;
    private BaseActivity activity;

    public AudioDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public void show(final Listener listener) {
        this.listener = listener;
        activity.needPermissions(new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                // The dialog is built inside the hide callback, so it never opens on top of a
                // visible soft keyboard.
                KeyboardUtil.hide(activity, new KeyboardUtil.OnHideListener() {
                    @Override
                    public void onHided() {
                        int height = PixUtil.dip2px(activity, 150);
                        final Dialog dialog = DialogUtil.createBottomDialog(activity, R.layout.common_audiodialog, height);
                        View dialogView = dialog.getWindow().getDecorView();

                        TextView audioTitle = (TextView) dialogView.findViewById(R.id.audio_title);
                        ImageView anim = (ImageView) dialogView.findViewById(R.id.anim);

                        dialog.show();

                        final View button = dialogView.findViewById(R.id.audio_button);
                        Util.initRecord(activity, button, new Util.RecordListener() {
                            @Override
                            public void onStart() {
                                button.setBackgroundResource(R.drawable.common_button_oval_white_press);
                            }

                            @Override
                            public void onFinish(final String recordFile, final int duration) {
                                button.setBackgroundResource(R.drawable.common_button_oval_white_normal);

                                if (recordFile == null) {
                                    //录音失败
                                } else {
                                    // A null recordFile keeps the dialog open for another try;
                                    // only a real file closes it before the upload starts.
                                    dialog.dismiss();

                                    TaskUtil.Config config = new TaskUtil.Config();
                                    config.mask = true;
                                    config.maskMessage = "正在上传";
                                    TaskUtil.execute(activity, config, new TaskUtil.TaskListener() {
                                        @Override
                                        public Object doInBackground(TaskUtil.CommonTask task) {
                                            // The key is generated on the worker thread, and
                                            // onPostExecute turns this same key into the path
                                            // passed to the listener.
                                            remoteFileKey = OssService.getOssPathKey("arm");
                                            return OssService.upload(activity, recordFile, remoteFileKey, null);
                                        }

                                        @Override
                                        public void onPostExecute(Object value) {
                                            // The background result is unboxed directly, so
                                            // doInBackground must always return a non-null
                                            // Boolean.
                                            boolean isOK = (Boolean) value;
                                            if (isOK) {
                                                AudioDialog.this.listener.onRecorded(recordFile, OssService.getOssPath(remoteFileKey), duration);
                                            } else {
                                                Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "录音需要向系统申请录音权限", Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.RECORD_AUDIO);

    }

    public interface Listener {
        void onRecorded(String fileLocation, String filePath, int duration);
    }
}
