/*
 * Watches one DownloadManager download from its own thread by querying its status row every 100 ms
 * and passing what it finds to the task's listener through HandlerUtil.updateUI. On success it
 * renames the temporary file to the final target before it reports completion. On failure it
 * reports onFailed, and while the download runs it reports a whole-number percentage. The loop
 * ends after a success or failure status, or after destroy clears the running flag, which
 * DownloadService.destroy does.
 */
package com.valretro.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valretro.common.util.HandlerUtil;

import java.io.File;

public class DownloadObserver implements Runnable {
    private static final String tag = DownloadObserver.class.getSimpleName();

    private Context context;
    private DownloadManager downloadManager;
    private DownloadManager.Query query;
    private Task task;

    /**
     * The loop polls while this is true; it is cleared by a success or failure status or by
     * destroy.
     */
    private boolean running = true;

    public DownloadObserver(Context context, DownloadManager downloadManager, Task task) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.task = task;
        // Built once from the id that DownloadService stored in the task, so each poll reads only
        // this download's row.
        query = new DownloadManager.Query().setFilterById(task.id);
    }

    @Override
    public void run() {
        while (running) {
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
                // If the row is gone, for example after DownloadService.destroy removed the
                // download, the reads below fail; the catch prints the error and polling goes on
                // until running is false.
                cursor.moveToFirst();
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    running = false;
                    File tmp = new File(task.tmpTarget);
                    File target = new File(task.target);
                    // DownloadService pointed the download at the .tmp path, so the file gets its
                    // final name only here, before the listener hears onComplete.
                    tmp.renameTo(target);
                    // Listener calls go through HandlerUtil.updateUI with the context instead of
                    // being made directly on this polling thread.
                    HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... param) {
                            task.downloadListener.onComplete();
                            Log.d(tag, "下载完成");
                        }
                    });
                }
                if (status == DownloadManager.STATUS_FAILED) {
                    running = false;
                    HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... param) {
                            task.downloadListener.onFailed();
                            Log.d(tag, "下载失败");
                        }
                    });
                }
                if (status == DownloadManager.STATUS_RUNNING) {
                    final int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // Total size reads as -1 while it is still unknown, and the bytesTotal > 0
                    // guard turns that into 0 percent; for 30,000,000 of 60,000,000 bytes the long
                    // product 3,000,000,000 divided by 60,000,000 gives 50.
                    final int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // computed in long so large files do not overflow
                    final int percent = bytesTotal > 0 ? (int) (bytesDownloaded * 100L / bytesTotal) : 0;
                    HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... param) {
                            task.downloadListener.onPercentChange(percent);
                            Log.d(tag, "正在下载:" + bytesDownloaded + "/" + bytesTotal + " = " + percent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The pause runs on every pass, including the one that ended the loop; an interrupt
            // only cuts one pause short and does not stop polling.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(tag, "结束下载监控线程");
    }


    /**
     * Only stops polling: the loop exits at its next check, after at most one more pass, and no
     * listener callback is sent for this.
     */
    public void destroy() {
        running = false;
    }
}
