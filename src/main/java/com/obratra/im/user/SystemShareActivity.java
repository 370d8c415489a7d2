/*
 * Receives a file shared from another app through ACTION_SEND, or from inside the app through the
 * three static starters, and sends it as a message to chosen conversations. onCreate resolves the
 * file path and rejects it unless isSharable allows it. It then lists the server's one-to-one
 * chats with other users, and its groups. Tapping a row, or choosing people or groups in the
 * selector screens, builds a recipient array that send dispatches by MIME type prefix. Each send
 * path uploads through OssService in a background task, posts the stored object path to a message
 * endpoint, saves the returned messages locally through saveMessage and closes the screen.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectGroupActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.core.ObraTraApplication;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.OssService;
import com.obratra.app.util.UserService;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 系统分享来的activity.
 */
public class SystemShareActivity extends BaseActivity {

    /**
     * Paths registered by the app's own starters. A registered path passes isSharable even if it
     * lies inside the app's data directory. Entries are added here and are not removed in this
     * class.
     */
    private static final Set<String> startPaths = Collections.synchronizedSet(new HashSet<String>());

    /**
     * send matches only the prefix before the slash, so "image/inside" routes to sendImage just as
     * "image/jpeg" would.
     */
    public static void startImageActivity(Context context, String filepath) {
        startPaths.add(filepath);
        Intent intent = new Intent(context, SystemShareActivity.class);
        intent.putExtra("_url", filepath);
        intent.putExtra("_type", "image/inside");
        context.startActivity(intent);
    }

    public static void startFileActivity(Context context, String filepath) {
        startPaths.add(filepath);
        Intent intent = new Intent(context, SystemShareActivity.class);
        intent.putExtra("_url", filepath);
        intent.putExtra("_type", "application/inside");
        context.startActivity(intent);
    }

    public static void startVideoActivity(Context context, String filepath) {
        startPaths.add(filepath);
        Intent intent = new Intent(context, SystemShareActivity.class);
        intent.putExtra("_url", filepath);
        intent.putExtra("_type", "video/inside");
        context.startActivity(intent);
    }

    private JListView list;

    private String type;

    private String filepath;

    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ObraTraApplication.AppStatus = ObraTraApplication.AppStatus_Normal;

        super.onCreate(savedInstanceState);
        // Without a session id, the user is signed out and the screen closes before any layout is
        // set.
        if (StringUtil.isEmpty(UserService.getSid(this))){
            // 用户未登录
            UserService.signout(this,false,null);
            finish();
            return;
        }

        String action = getIntent().getAction();
        type = getIntent().getType();
        // For an external share, the type comes from the intent and the path is resolved from the
        // content URI. Otherwise both come from the extras set by the static starters.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            filepath = getRealPathFromURI(uri);
        } else {
            filepath = getIntent().getStringExtra("_url");
            type = getIntent().getStringExtra("_type");
        }

        // The screen closes when no path could be resolved or isSharable refuses it.
        if (StringUtil.isEmpty(filepath) || !isSharable(filepath)) {
            finish();
            return;
        }

        setContentView(R.layout.system_share);
        setSwipeBackEnable(false);
        userId = UserService.getUid(this);
        list = getView(R.id.list, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            // A tapped row becomes a single recipient; its group flag is true only when the row's
            // type is "group".
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                JSONArray users = new JSONArray();
                JSONObject user = new JSONObject();
                user.put("toId", item.getLongValue("targetId"));
                user.put("name", item.getString("targetName"));
                user.put("group", item.getString("type").equals("group"));
                users.add(user);

                send(users);
            }
        });

        RequestConfig config = new RequestConfig();
        config.mask = true;
        config.cache = true;
        Http.request(this, "/user/message/list/v1", null, config, new Response() {
            @Override
            public void onSuccess(JSONObject json, String message) {
                JSONArray array = json.getJSONArray("list");
                List<JListView.ListItem> items = new LinkedList<>();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);

                    // 只保留和别人的单聊
                    boolean remove = true;
                    // A "user" row is kept only when its target is not the signed-in user, so a
                    // chat with oneself is not offered. "group" rows are also kept, and rows of
                    // any other type are dropped.
                    if ("user".equals(item.getString("type")) && UserService.getUid(SystemShareActivity.this) != item.getLongValue("targetId")) {
                        remove = false;
                    }

                    // 以及群组
                    if ("group".equals(item.getString("type"))) {
                        remove = false;
                    }

                    if (!remove) {
                        items.add(list.parse(item, R.layout.system_share_item));
                    }
                }

                // 刷新列表
                list.getAdapter().clear(false);
                list.getAdapter().addItems(items, true);
            }
        });
    }

    /**
     * 从通讯录分享.
     */
    public void fromContact(View v) {
        // Each selected person becomes a recipient whose group flag is false.
        SelectPeopleActivity.startActivity(this, true, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> array) {
                JSONArray users = new JSONArray();
                for (SelectPeopleActivity.PeopleItem item : array) {
                    JSONObject user = new JSONObject();
                    user.put("toId", item.userId);
                    user.put("group", false);
                    user.put("name", item.name);
                    users.add(user);
                }

                send(users);
            }
        });
    }

    /**
     * 从群组分享.
     */
    public void fromGroup(View v) {
        // Each selected group becomes a recipient whose group flag is true.
        SelectGroupActivity.startActivity(this, true, new SelectGroupActivity.Listener() {
            @Override
            public void onSelected(List<SelectGroupActivity.Group> array) {
                JSONArray users = new JSONArray();
                for (SelectGroupActivity.Group item : array) {
                    JSONObject user = new JSONObject();
                    user.put("toId", item.groupId);
                    user.put("group", true);
                    user.put("name", item.name);
                    users.add(user);
                }

                send(users);
            }
        });
    }

    private void send(final JSONArray users) {
        // Storage permission is requested before the file is read. Dispatch is by prefix:
        // "video/mp4" goes to sendVideo, and a type with none of the three prefixes does nothing.
        PermissionUtil.requestExternalStorage(this,new PermissionListener(){
            @Override
            public void onPermissionSuccess() {
                if (type.startsWith("image")) {
                    sendImage(users);
                } else if (type.startsWith("application")) {
                    sendFile(users);
                } else if (type.startsWith("video")) {
                    sendVideo(users);
                }
            }
        });
    }

    private void sendImage(final JSONArray users) {
        if (users.isEmpty() && users.size() != 1) {
            return;
        }

        // The upload key is built with a png extension, whatever the source image format is.
        final String ossPathKey = OssService.getOssPathKey("png");
        final SystemShareActivity activity = this;
        final String filepath = this.filepath;
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(final TaskUtil.CommonTask task) {
                // The upload runs off the UI thread. Its progress callbacks are posted to the UI
                // thread to update the loading text, for example "上传 40%". The Boolean result is
                // handed to onPostExecute.
                return OssService.upload(activity, filepath, ossPathKey, new OssService.UploadProgressListener() {

                    @Override
                    public void onProgress(final int p) {
                        HandlerUtil.updateUI(SystemShareActivity.this, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... params) {
                                task.setLoadText("上传 " + p + "%");
                            }
                        });
                    }
                });
            }

            @Override
            public void onPostExecute(Object o) {
                // When the upload reports false, nothing is sent and the screen stays open.
                boolean success = (Boolean) o;
                if (success) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image header, filling outWidth and
                    // outHeight without allocating pixels; these become the message dimensions.
                    op.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filepath, op);

                    JSONObject params = new JSONObject();
                    params.put("fileId", OssService.getOssPath(ossPathKey));
                    params.put("width", op.outWidth);
                    params.put("height", op.outHeight);
                    params.put("toArray", users);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(activity, "/message/sendImg/v1", params, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String message) {
                            saveMessage(json);

                            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void sendFile(final JSONArray users) {
        if (users.isEmpty() && users.size() != 1) {
            return;
        }

        final SystemShareActivity activity = this;
        // The extension is the last dot-separated piece: "/sdcard/a.report.pdf" splits into three
        // pieces and gives "pdf".
        String[] names = filepath.split("\\.");
        final String ossPathKey = OssService.getOssPathKey(names[names.length - 1]);
        final String filepath = this.filepath;
        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(final TaskUtil.CommonTask task) {
                return OssService.upload(activity, filepath, ossPathKey, new OssService.UploadProgressListener() {

                    @Override
                    public void onProgress(final int p) {
                        HandlerUtil.updateUI(SystemShareActivity.this, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... params) {
                                task.setLoadText("上传 " + p + "%");
                            }
                        });
                    }
                });
            }

            @Override
            public void onPostExecute(Object o) {
                boolean success = (Boolean) o;
                if (success) {
                    JSONObject params = new JSONObject();
                    params.put("fileId", OssService.getOssPath(ossPathKey));
                    // The message carries the file's own name, the last path segment, while the
                    // stored object uses the generated key.
                    params.put("fileName", new File(filepath).getName());
                    params.put("toArray", users);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(activity, "/message/sendFile/v1", params, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String message) {
                            saveMessage(json);

                            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void sendVideo(final JSONArray users) {
        if (users.isEmpty() && users.size() != 1) {
            return;
        }

        final String filepath = this.filepath;
        // Two separate keys are used: one for the video and one for its preview image.
        final String videourlOssKey = OssService.getOssPathKey("mp4");
        final String previewImageOssKey = OssService.getOssPathKey("jpg");
        final SystemShareActivity activity = this;

        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        TaskUtil.execute(this, config, new TaskUtil.TaskListener() {
            @Override
            public Object doInBackground(final TaskUtil.CommonTask task) {
                // The loading text is changed before the thumbnail is created, so the mask shows
                // progress during that step.
                HandlerUtil.updateUI(SystemShareActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... p) {
                        task.setLoadText("正在生成缩略图");
                    }
                });

                // 生成缩略图
                int height = 0;
                int width = 0;
                String previewImagePath = Constants.createTmpLocalUrl(activity);
                Bitmap bitmap = null;
                try {

                    // Any exception here, including a null thumbnail, is caught and logged. In
                    // that case width and height stay 0, and the upload below still runs with
                    // whatever is at previewImagePath.
                    bitmap = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();

                    // 保存到本地
                    File file = new File(previewImagePath);
                    // Any stale temp file is deleted before the new thumbnail is written.
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Recycling frees the bitmap's pixel memory after it is written, on both the
                    // success and the failure path.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                // 上传缩略图和视频
                boolean success = OssService.upload(list.getContext(), previewImagePath, previewImageOssKey);
                if (success) {
                    success = OssService.upload(list.getContext(), filepath, videourlOssKey, new OssService.UploadProgressListener() {

                        @Override
                        public void onProgress(final int p) {
                            HandlerUtil.updateUI(SystemShareActivity.this, new HandlerUtil.Handle() {
                                @Override
                                public void updateUI(Object... params) {
                                    task.setLoadText("上传 " + p + "%");
                                }
                            });
                        }
                    });
                }
                // Returns the object paths and preview size when both uploads succeeded, or null
                // otherwise; onPostExecute treats null as a failure and shows "上传失败".
                if (success) {

                    JSONObject params = new JSONObject();
                    params.put("fileId", OssService.getOssPath(videourlOssKey));
                    params.put("previewId", OssService.getOssPath(previewImageOssKey));
                    params.put("previewWidth", width);
                    params.put("previewHeight", height);
                    return params;
                }
                return null;
            }

            @Override
            public void onPostExecute(Object o) {
                if (o != null) {
                    JSONObject params = (JSONObject) o;
                    // Recipients are added on the UI thread, after the background work has built
                    // the rest of the parameters.
                    params.put("toArray", users);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(activity, "/message/sendMedia/v1", params, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String message) {
                            saveMessage(json);

                            Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores each entry of the response's msgArray as a ChatMsg sent by the current user; both
     * userId and sender are set to the own uid. itemId is taken from "to", then overwritten by
     * "groupInfo" when present, so the group id wins if both exist.
     */
    private void saveMessage(JSONObject json) {
        long uid = UserService.getUid(this);
        JSONArray array = json.getJSONArray("msgArray");
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            ChatMsg msg = ChatMsg.parse(this, item);
            msg.userId = uid;
            msg.sender = uid;
            JSONObject user = item.getJSONObject("to");
            JSONObject group = item.getJSONObject("groupInfo");
            if (user != null) {
                msg.nickname = user.getString("nickName");
                msg.headUrl = user.getString("smallHeadUrl");
                msg.itemId = user.getLongValue("userId");
            }
            if (group != null) {
                msg.groupName = group.getString("groupName");
                msg.groupLogo = group.getString("smallLogoUrl");
                msg.itemId = group.getLongValue("groupId");
            }
            msg.save();
        }
    }

    /**
     * Registered paths pass at once. Other paths are compared as canonical paths, so "..",
     * symlinks and relative parts are resolved first. A path equal to the app's data directory, or
     * inside it, is refused, while one elsewhere is allowed. The separator is added so a sibling
     * directory whose name only starts with the same characters is not counted as inside. An
     * IOException refuses the path.
     */
    private boolean isSharable(String path) {
        if (startPaths.contains(path)) {
            return true;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return !(target.equals(dataDir) || target.startsWith(dataDir + File.separator));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the DATA column of the first row. A null URI, null cursor, empty result or missing
     * column gives null, which onCreate treats as nothing to share. The cursor is closed on both
     * the found and the not-found paths.
     */
    private String getRealPathFromURI(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = column_index >= 0 ? cursor.getString(column_index) : null;
            cursor.close();
            return path;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
