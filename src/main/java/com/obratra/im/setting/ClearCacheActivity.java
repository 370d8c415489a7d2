/*
 * Reports and frees local storage used by the app in five categories: images, voice, video, cache
 * and temporary files. Each category label maps to one or more directories in dirList, which
 * onCreate fills before the first size scan. Scans and deletions run as masked background tasks
 * through TaskUtil. Every clear ends by running caculate again, so the labels show what is left.
 * The tag of the tapped view chooses which category clear deletes.
 */
package com.obratra.im.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ClearCacheActivity extends BaseActivity {

    /**
     * Keys are the Chinese category labels. countTypeSize and clearType call get on this map
     * without a null check, so they may only be passed a key that is put here.
     */
    private Map<String, String[]> dirList = new HashMap<>();

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ClearCacheActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_cache);

        dirList.put("图片", new String[]{
                getFilesDir().getAbsolutePath() + "/app/img",
                getFilesDir().getAbsolutePath() + "/webapp/resource"});
        dirList.put("语音", new String[]{getFilesDir().getAbsolutePath() + "/app/audio"});
        dirList.put("视频", new String[]{getFilesDir().getAbsolutePath() + "/app/video"});
        dirList.put("缓存", new String[]{
                getCacheDir().getAbsolutePath(),
                getFilesDir().getAbsolutePath() + "/webapp/cache"});
        // getExternalCacheDir can return null when external storage is unavailable. The temporary
        // category then maps to an empty array, so its size counts as 0 and clearing it touches
        // nothing.
        File externalCacheDir = getExternalCacheDir();
        dirList.put("临时", externalCacheDir == null
                ? new String[0] : new String[]{externalCacheDir.getAbsoluteFile() + "/tmp"});

        caculate();
    }

    /**
     * Sums FileUtil.getDirSize over every directory of the category. For example, the image
     * category adds app/img and webapp/resource under the files directory.
     */
    private final long countTypeSize(String type) {
        long size = 0;
        for (String dir : dirList.get(type)) {
            size += FileUtil.getDirSize(new File(dir));
        }
        return size;
    }

    private final void clearType(String type) {
        for (String dir : dirList.get(type)) {
            FileUtil.deleteDir(new File(dir));
        }
    }

    /**
     * Scans all five categories off the main thread. doInBackground returns a long array in slot
     * order image, voice, video, cache, temporary, and onPostExecute must read the slots in that
     * same order.
     */
    private void caculate() {
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        config.maskMessage = "正在计算空间";

        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {
                long[] sizes = new long[5];
                sizes[0] = countTypeSize("图片");
                sizes[1] = countTypeSize("语音");
                sizes[2] = countTypeSize("视频");
                sizes[3] = countTypeSize("缓存");
                sizes[4] = countTypeSize("临时");

                return sizes;
            }

            @Override
            public void onPostExecute(Object result) {
                long[] sizes = (long[]) result;
                getView(R.id.imageSize, TextView.class).setText(StringUtil.formatFileSize(sizes[0]));
                getView(R.id.audioSize, TextView.class).setText(StringUtil.formatFileSize(sizes[1]));
                getView(R.id.videoSize, TextView.class).setText(StringUtil.formatFileSize(sizes[2]));
                getView(R.id.cacheSize, TextView.class).setText(StringUtil.formatFileSize(sizes[3]));
                getView(R.id.tmpSize, TextView.class).setText(StringUtil.formatFileSize(sizes[4]));
                // The total label is the sum of the five slots: 3 MB of images plus 1 MB of cache
                // shows as 4 MB.
                getView(R.id.size, TextView.class)
                        .setText(StringUtil.formatFileSize(sizes[0] + sizes[1] + sizes[2] + sizes[3] + sizes[4]));
            }
        });
    }

    /**
     * Deletion starts only after the user confirms, and then runs as a masked background task.
     */
    public void clear(final View v) {
        DialogUtil.confirm(this, "清理空间比较耗时, 确定释放存储空间吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                if (confirm) {
                    TaskUtil.Config config = new TaskUtil.Config();
                    config.mask = true;
                    config.maskMessage = "正在释放空间";

                    TaskUtil.execute(ClearCacheActivity.this, config, new TaskUtil.TaskListener() {
                        @Override
                        public Object doInBackground(TaskUtil.CommonTask task) {
                            // The tags img, video, audio, cache and tmp each clear one category,
                            // and all clears all five. Any other tag deletes nothing but still
                            // shows the completion toast and triggers a rescan.
                            switch (v.getTag().toString()) {
                                case "img":
                                    clearType("图片");
                                    break;
                                case "video":
                                    clearType("视频");
                                    break;
                                case "audio":
                                    clearType("语音");
                                    break;
                                case "cache":
                                    clearType("缓存");
                                    break;
                                case "tmp":
                                    clearType("临时");
                                    break;
                                case "all":
                                    clearType("图片");
                                    clearType("语音");
                                    clearType("视频");
                                    clearType("缓存");
                                    clearType("临时");
                                    break;
                            }

                            return null;
                        }

                        @Override
                        public void onPostExecute(Object result) {
                            Toast.makeText(ClearCacheActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
                            // The rescan refreshes every size label, including those for
                            // categories that were not cleared.
                            caculate();
                        }
                    });

                }
            }
        });
    }
}
