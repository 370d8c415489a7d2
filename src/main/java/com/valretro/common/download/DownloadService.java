/*
 * Starts background downloads through the system DownloadManager and gives each one a
 * DownloadObserver thread that reports its progress. addTask writes to the target path plus ".tmp"
 * so the observer can rename the file on success, records the task under its DownloadManager id
 * and returns it. destroy stops every observer and removes every download this instance enqueued.
 */
package com.valretro.common.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadService {

    private Context context;
    private DownloadManager downloadManager;
    private Map<Long, Task> tasks = new HashMap<>();

    public DownloadService(Context context) {
        // Keeping the application context means observer threads started later do not hold on to a
        // caller's Activity.
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public Task addTask(String downloadUrl, String target, DownloadListener downloadListener) {
        Task task = new Task();
        task.url = downloadUrl;
        task.tmpTarget = target + ".tmp";
        task.target = target;
        task.downloadListener = downloadListener;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        // The download lands on the temporary path; the target name appears only after
        // DownloadObserver sees STATUS_SUCCESSFUL and renames the file.
        request.setDestinationUri(Uri.fromFile(new File(task.tmpTarget)));

        request.setAllowedOverRoaming(true);
        request.setAllowedOverMetered(true);

        // The id from enqueue is both the key in tasks and the filter the observer queries by, so
        // it must be set before the observer is created.
        task.id = downloadManager.enqueue(request);
        tasks.put(task.id, task);

        task.downloadObserver = new DownloadObserver(context, downloadManager, task);
        Thread thread = new Thread(task.downloadObserver);
        // Minimum priority keeps the 100 ms polling loop behind other threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        return task;
    }


    /**
     * Finished tasks stay in the map until this point, so remove is also called for downloads that
     * have already ended.
     */
    public void destroy() {
        for (Task task : tasks.values()) {
            task.downloadObserver.destroy();
            downloadManager.remove(task.id);
        }
        tasks.clear();
    }


}
