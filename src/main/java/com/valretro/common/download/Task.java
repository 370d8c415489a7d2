/*
 * Per-download record that DownloadService fills and DownloadObserver polls and reports through.
 */
package com.valretro.common.download;

public class Task {
    protected long id;

    public String url;
    protected String tmpTarget;
    public String target;
    public DownloadListener downloadListener;

    protected DownloadObserver downloadObserver;

}
