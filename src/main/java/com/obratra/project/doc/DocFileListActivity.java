/*
 * Shows a paged, swipe-refreshable list of the files in one directory of a project or company.
 * onCreate picks the list, rename and delete endpoints, the org-id parameter name, the file-id
 * parameter name and the response array key from orgType and type. getData sends these with the
 * paging cursor and appends parsed rows to the list. A static listener supplied to startActivity
 * puts the screen in select mode, where a tap returns the file and closes the screen; otherwise a
 * tap opens a download screen and a long press offers share, rename and delete, with rename,
 * delete and any ListRefresh event reloading from the first page.
 */
package com.obratra.project.doc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.im.user.SystemShareActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.TimeUtil;

import java.io.File;
import java.net.URLDecoder;

/**
 * 文档文件
 */
public class DocFileListActivity extends BaseActivity {

    /**
     * Swipe list that holds the parsed item views and also serves as the loading view for every
     * list request.
     */
    private JSwipeListView list;

    /**
     * type and orgType only choose the endpoint fields in onCreate; orgId and dirId go into every
     * list request and default to 0 when the extra is missing.
     */
    private String type;
    private String orgType;
    private long orgId;
    private long dirId;

    /**
     * True only when a listener was stored before this instance was created.
     */
    private boolean isSelectMode;
    /**
     * Static, so it is shared by all instances: each startActivity call overwrites it, and
     * onDestroy clears it once the screen is really finishing.
     */
    private static OnFileSelectedListener onSelectedListener;

    /**
     * Stores the listener in the static field so the new instance can reach it without passing it
     * through the Intent; passing null opens the screen in browse mode.
     */
    public static void startActivity(Context context, String type, String orgType, long orgId, long dirId, String dirName, OnFileSelectedListener onSelectedListener) {
        DocFileListActivity.onSelectedListener = onSelectedListener;
        Intent intent = new Intent(context, DocFileListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("orgType", orgType);
        intent.putExtra("orgId", orgId);
        intent.putExtra("dirId", dirId);
        intent.putExtra("dirName", dirName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_doc_list_file);

        type = getIntent().getStringExtra("type");
        orgType = getIntent().getStringExtra("orgType");
        orgId = getIntent().getLongExtra("orgId", 0);
        dirId = getIntent().getLongExtra("dirId", 0);

        getView(R.id.title, TextView.class).setText(getIntent().getStringExtra("dirName"));

        if (onSelectedListener != null) {
            isSelectMode = true;
        }
        // Hides the add button while picking, so no new file can be created from this screen in
        // select mode.
        if (isSelectMode) {
            getView(R.id.add).setVisibility(View.GONE);
        }

        // Only orgType "project" maps document, drawing and report; every other orgType is treated
        // as a company, where only document is mapped.
        if ("project".equals(orgType)) {
            orgIdApi = "projectId";
            switch (type) {
                case "document":
                    fileIdApiParam = "docId";
                    // Project documents and drawings return their rows under "list", while reports
                    // use "reportArray", so getData must read the key chosen here.
                    listApiData = "list";
                    fileListApi = "/project/user/document/list/v1";
                    deleteFileApi = "/project/document/delete/v1";
                    renameFileApi = "/project/document/update/v1";
                    break;
                case "drawing":
                    fileIdApiParam = "drawId";
                    listApiData = "list";
                    fileListApi = "/project/user/drawing/list/v1";
                    deleteFileApi = "/project/drawing/delete/v1";
                    renameFileApi = "/project/drawing/update/v1";
                    break;
                case "report":
                    fileIdApiParam = "reportId";
                    listApiData = "reportArray";
                    fileListApi = "/project/user/report/list/v1";
                    deleteFileApi = "/project/report/delete/v1";
                    renameFileApi = "/project/report/update/v1";
                    break;
            }
        } else {
            orgIdApi = "companyId";
            switch (type) {
                case "document":
                    fileIdApiParam = "docId";
                    // Company documents come back under "docArray", unlike the project endpoints.
                    listApiData = "docArray";
                    fileListApi = "/company/user/document/list/v1";
                    deleteFileApi = "/company/document/delete/v1";
                    renameFileApi = "/company/document/update/v1";
                    break;
            }
        }

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onPullRefresh() {
                getData(true);
            }

            @Override
            public void onScrollBottom() {
                // nextIndex is 0 before the first response and after a short page, so scrolling to
                // the bottom only loads more while the last page came back full.
                if (nextIndex > 0) {
                    getData(false);
                }
            }

            @Override
            public void onItemClick(final View view, JSONObject itemData, int position) {
                if (isSelectMode) {
                    // fileName here is the decoded or generated name set in getData; the listener
                    // is called before finish so the caller gets the result first.
                    onSelectedListener.onSelected(itemData.getString("fileId"), itemData.getString("fileName"), itemData.getString("url"), itemData.getLongValue("size"));
                    finish();
                } else {
                    FileDownActivity.startActivity(DocFileListActivity.this, itemData.getString("url"), itemData.getString("fileName"));
                }
            }

            @Override
            public void onItemLongClick(View view, final JSONObject viewData, int position) {
                // Long-press actions are not offered while picking a file.
                if (isSelectMode) return;

                DialogUtil.list(DocFileListActivity.this, "选择操作", new String[]{"发送给朋友", "重命名", "删除"}, new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int i, String value) {
                        // Branches on the label text, so each case must match its entry in the
                        // menu array exactly.
                        switch (value) {
                            case "发送给朋友":
                                final String url = viewData.getString("url");
                                // The local path is derived from the url and fileName exactly as
                                // getData does for its downloaded flag, so an already-downloaded
                                // file is found here.
                                final String localUrl = Constants.fileUrl2PublicLocal(url, viewData.getString("fileName"));
                                final File localFile = new File(localUrl);
                                // An existing local copy is shared at once, skipping the
                                // permission request and the download.
                                if (localFile.exists()) {
                                    SystemShareActivity.startFileActivity(DocFileListActivity.this, localUrl);
                                } else {
                                    // Storage permission is requested before downloading into the
                                    // public local path.
                                    PermissionUtil.requestExternalStorage(DocFileListActivity.this, new PermissionListener() {
                                        @Override
                                        public void onPermissionSuccess() {
                                            TaskUtil.Config config = new TaskUtil.Config();
                                            config.mask = true;

                                            // The download is started from a TaskUtil background
                                            // task with mask set, and the task's loading text
                                            // reports its progress.
                                            TaskUtil.execute(DocFileListActivity.this, config, new TaskUtil.TaskListener() {
                                                @Override
                                                public Object doInBackground(final TaskUtil.CommonTask task) {
                                                    DownloadUtil.download(DocFileListActivity.this, url, localUrl, new DownloadUtil.DownloadListener() {
                                                        @Override
                                                        public void onStart() {

                                                        }

                                                        @Override
                                                        public void onProgress(final int progress) {
                                                            // Progress arrives from the download callback and is
                                                            // posted through HandlerUtil so the task text is set
                                                            // on the UI thread, e.g. 40 becomes "下载40%".
                                                            HandlerUtil.updateUI(DocFileListActivity.this, new HandlerUtil.Handle() {
                                                                @Override
                                                                public void updateUI(Object... args) {
                                                                    task.setLoadText("下载" + progress + "%");
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            // Sharing starts only after the download reports
                                                            // completion, so the shared path points at a
                                                            // complete file.
                                                            SystemShareActivity.startFileActivity(DocFileListActivity.this, localUrl);
                                                        }

                                                        @Override
                                                        public void onFailed(int errorCode, String message) {
                                                            Toast.makeText(DocFileListActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                    // The task result is not used; all outcomes are
                                                    // reported through the download callbacks.
                                                    return null;
                                                }
                                            });
                                        }
                                    });
                                }
                                break;
                            case "重命名":
                                DialogUtil.input(DocFileListActivity.this, "请输入文件名", viewData.getString("fileName"), new DialogUtil.OnInputListener() {
                                    @Override
                                    public void onInput(String text) {
                                        JSONObject param = new JSONObject();
                                        // The id key depends on type, e.g. "drawId" for drawings,
                                        // and the value is read from the row under that same key.
                                        param.put(fileIdApiParam, viewData.getLongValue(fileIdApiParam));
                                        param.put("fileName", text);

                                        RequestConfig config = new RequestConfig();
                                        config.mask = true;

                                        Http.request(DocFileListActivity.this, renameFileApi, param, config, new Response() {
                                            @Override
                                            public void onSuccess(JSONObject response, String errorMsg) {
                                                Toast.makeText(DocFileListActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                                // A full reload resets paging so the renamed row
                                                // shows its new name.
                                                getData(true);
                                            }
                                        });
                                    }
                                });
                                break;
                            case "删除":
                                JSONObject param = new JSONObject();
                                // Uses the same type-dependent id key as rename.
                                param.put(fileIdApiParam, viewData.getLongValue(fileIdApiParam));

                                RequestConfig config = new RequestConfig();
                                config.mask = true;

                                Http.request(DocFileListActivity.this, deleteFileApi, param, config, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject response, String errorMsg) {
                                        Toast.makeText(DocFileListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                        // Reloads from the first page so the deleted row
                                        // disappears and the cursor restarts.
                                        getData(true);
                                    }
                                });
                                break;
                        }
                    }
                });
            }
        });

        // Initial load: nextIndex is still 0 and the adapter empty, so this fetches the first page
        // without clearing.
        getData(false);

        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object data) {
                getData(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener only when the screen is really closing, so a recreated instance
        // keeps select mode.
        if (isFinishing()) {
            onSelectedListener = null;
        }
    }

    /**
     * Server-supplied cursor for the next page; 0 means start from the beginning or nothing more
     * to load.
     */
    private long nextIndex = 0;
    /**
     * Sent as nextSize and compared with the returned row count to tell whether another page may
     * exist.
     */
    private int pageSize = 20;

    /**
     * These are set once in onCreate from orgType and type and read by getData and the rename and
     * delete actions.
     */
    private String orgIdApi;
    private String listApiData;
    private String fileListApi;
    private String fileIdApiParam;
    private String deleteFileApi;
    private String renameFileApi;

    /**
     * Takes a View so it can act as a click handler; opens the create screen for the current
     * directory.
     */
    public void create(View view) {
        DocCreateActivity.startActivity(this, type, orgType, orgId, dirId);
    }

    private void getData(boolean refresh) {
        list.showLoading();

        // A refresh resets the cursor and empties the adapter before requesting, so rows are never
        // duplicated.
        if (refresh) {
            nextIndex = 0;
            list.getAdapter().clear(true);
        }

        JSONObject param = new JSONObject();
        param.put(orgIdApi, orgId);
        param.put("dirId", dirId);
        param.put("nextIndex", nextIndex);
        param.put("nextSize", pageSize);

        RequestConfig config = new RequestConfig();
        // The response may be cached, and the list itself is given as the loading view.
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, fileListApi, param, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String errorMsg) {
                JSONArray dataArray = response.getJSONArray(listApiData);
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    // A row without a name gets one built from the url's extension, e.g.
                    // ".../photo.jpg" splits on dots to "jpg" and gives "文档图片.jpg".
                    if (StringUtil.isEmpty(item.getString("fileName"))) {
                        String[] arr = item.getString("url").split("\\.");
                        item.put("fileName", "文档图片." + arr[arr.length - 1]);
                    } else {
                        // Names arrive URL-encoded and are decoded once here, e.g. "a%20b.pdf"
                        // becomes "a b.pdf".
                        item.put("fileName", URLDecoder.decode(item.getString("fileName")));
                    }
                    // The millisecond timestamp is replaced in place by a string in yyyy-MM-dd
                    // HH:mm form for display.
                    item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    String extPath = Constants.fileUrl2PublicLocal(item.getString("url"), item.getString("fileName"));
                    // Marks whether a local copy exists, using the same path derivation as the
                    // share action.
                    item.put("downloaded", new File(extPath).exists());
                    // Rows are added without notifying, and the adapter is notified once after the
                    // loop.
                    list.getAdapter().addItem(list.parse(item, R.layout.p_doc_list_file_item), false);
                }
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                // A full page of 20 rows keeps the server's nextIndex; a shorter page, e.g. 7
                // rows, sets 0 so scrolling stops loading.
                nextIndex = dataArray.size() == pageSize ? response.getIntValue("nextIndex") : 0;
            }
        });
    }

    /**
     * Callback used in select mode to hand back the tapped file's id, name, url and size.
     */
    public interface OnFileSelectedListener {
        void onSelected(String fileId, String fileName, String fileUrl, long filesize);
    }
}
