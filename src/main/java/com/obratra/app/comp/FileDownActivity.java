/*
 * Shows a remote file's name, icon and size, downloads it to a local path built from its URL and
 * name, and then offers to open it. startActivity skips this screen entirely when the local copy
 * already exists. The size comes from an HTTP HEAD request's Content-Length header. The download
 * asks for storage permission, asks for confirmation off Wi-Fi, and drives the progress views from
 * DownloadUtil callbacks. The downloading flag keeps a second tap from starting another download
 * while one runs.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.Util;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RestfulHttp;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.NetworkUtil;
import com.valretro.common.util.StringUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class FileDownActivity extends BaseActivity {
    protected static final String tag = FileDownActivity.class.getName();
    private String fileUrl;
    private String fileName;
    private ImageView icon;
    private TextView filename;
    private TextView size;
    private TextView percent;
    private ProgressBar progressbar;
    private Button open;
    private Button download;
    /**
     * volatile so that a write made in a download callback is seen by the next click handler on
     * any thread.
     */
    private volatile boolean downloading = false;
    /**
     * The local target path; whether that file exists decides if open or download is offered.
     */
    private String localUrl;

    public static void startActivity(final Context context, final String fileUrl, final String fileName) {
        String localPath = Constants.fileUrl2PublicLocal(fileUrl, fileName);
        // An existing copy is opened directly, with no download screen.
        if (new File(localPath).exists()) {
            FileUtil.openInSystemApp(context, localPath);
        } else {
            Intent intent = new Intent(context, FileDownActivity.class);
            intent.putExtra("fileUrl", fileUrl);
            intent.putExtra("fileName", fileName);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_file_down);

        fileUrl = getIntent().getStringExtra("fileUrl");
        fileName = getIntent().getStringExtra("fileName");

        icon = (ImageView) findViewById(R.id.icon);
        filename = (TextView) findViewById(R.id.filename);
        size = (TextView) findViewById(R.id.size);
        percent = (TextView) findViewById(R.id.percent);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        open = (Button) findViewById(R.id.open);
        download = (Button) findViewById(R.id.download);

        filename.setText(fileName);
        icon.setImageResource(Util.getFileIcon(fileUrl));

        localUrl = Constants.fileUrl2PublicLocal(fileUrl, fileName);
        if (new File(localUrl).exists()) {
            download.setVisibility(View.GONE);
            size.setVisibility(View.GONE);
            open.setVisibility(View.VISIBLE);
        } else {
            download.setVisibility(View.VISIBLE);
            size.setVisibility(View.VISIBLE);
            open.setVisibility(View.GONE);
            //获取文件大小
            RestfulHttp.httpClient.head(this, fileUrl, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Header names are compared case-insensitively, and the first Content-Length
                    // found fills the size label through StringUtil.formatFileSize. A missing
                    // header or a failed request leaves the label as it was laid out.
                    for (Header h : headers) {
                        if (h.getName().toLowerCase().equals("content-length")) {
                            long fileSize = Long.parseLong(h.getValue());
                            size.setText(StringUtil.formatFileSize(fileSize));
                            return;
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

    public void open(View v) {
        FileUtil.openInSystemApp(this, localUrl);
    }

    /**
     * Permission first, then the network check. Off Wi-Fi the user must confirm, and declining
     * does nothing.
     */
    public void download(final View v) {
        PermissionUtil.requestExternalStorage(this, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                //判断是否在wifi环境中
                if (NetworkUtil.isWifi(FileDownActivity.this)) {
                    doDownload(v);
                } else {
                    DialogUtil.confirm(FileDownActivity.this, "您不在wifi环境中是否确定要下载文件?", new DialogUtil.OnConfirmListener() {
                        @Override
                        public void onConfirm(boolean ok) {
                            if (ok) {
                                doDownload(v);
                            }
                        }
                    });
                }

            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(FileDownActivity.this, "下载文件需要系统存储权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void doDownload(View v) {
        // A tap during a download only shows a toast. The flag is reset in both onComplete and
        // onFailed, so a retry works after a failure.
        if (downloading) {
            Toast.makeText(FileDownActivity.this, "正在下载请稍后", Toast.LENGTH_SHORT).show();
        } else {
            downloading = true;
            DownloadUtil.download(FileDownActivity.this, fileUrl, localUrl, new DownloadUtil.DownloadListener() {
                @Override
                public void onStart() {
                    // Open is hidden during the transfer. The download button stays visible, so
                    // further taps hit the busy check above.
                    open.setVisibility(View.GONE);
                    percent.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(int progress) {
                    percent.setText(progress + "%");
                    progressbar.setProgress(progress);
                }

                @Override
                public void onComplete() {
                    downloading = false;
                    // On success the open button replaces download; the progress views keep their
                    // last values.
                    open.setVisibility(View.VISIBLE);
                    download.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(int code, String error) {
                    // On failure the progress views are hidden and download stays visible for a
                    // retry.
                    percent.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    downloading = false;

                    Toast.makeText(FileDownActivity.this, "下载错误", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

}
