/*
 * Lets the user pick images from the device's MediaStore, or take a new photo, and hands the
 * chosen file paths back through a static Listener before finishing. startActivity asks for
 * storage permission, stores the listener in a static field and launches the activity. onCreate
 * reads the camera and maxSelectCount extras and calls getData, which queries images newest first,
 * builds the folder list on the first load and fills the grid. Each grid item is a JSONObject
 * holding imageUrl, selected, selectTime, num and position, and selection order always comes from
 * selectTime. Unless the full-image toggle is on, chosen images are re-encoded as JPEG into
 * temporary paths on a background task before the listener is called.
 */
package com.obratra.app.comp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.Util;
import com.valretro.common.activity.ActivityResultListener;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JGridView;
import com.valretro.juicer.view.JListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImageChooserActivity extends BaseActivity {
    private JGridView grid;
    private RadioButton fullimage;

    /**
     * Static so the callback can outlive the Intent-based launch; it is set in startActivity just
     * before launching and cleared in onDestroy only when finishing. The result paths (callback,
     * startPreview) call it with no null check, so it must be set before this activity starts.
     */
    private static Listener listener;

    /**
     * Upper bound on selected images, 1 when the extra is absent. Above 1 the grid is
     * multi-select: a tap opens the preview, the ok button is shown and items carry "mul" true; at
     * 1 a tap returns that image at once.
     */
    private int maxSelectCount;

    private boolean camera;

    /**
     * Path prefix used to filter the MediaStore query; null or "all" means no folder filter. Set
     * from the folder dialog.
     */
    private String currFolder = null;

    /**
     * Folders are collected only while this is true; it turns false after the first load that
     * returns rows, so reloading a single folder does not append duplicate entries to folders.
     */
    private boolean firstLoad = true;
    /**
     * Entries for the folder dialog, each with folderPath, imagePath (the first and so newest
     * image seen, used as cover), imageCount and folderName; the first entry is the "all" pseudo
     * folder.
     */
    private List<JSONObject> folders = new LinkedList<>();

    /**
     * The activity is launched and the listener stored only after storage permission is granted;
     * on refusal only a toast is shown and the listener is never called.
     */
    public static void startActivity(final CommonBaseActivity activity, final boolean camera, final int maxSelectCount, final Listener listener) {
        PermissionUtil.requestExternalStorage(activity, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                ImageChooserActivity.listener = listener;
                Intent intent = new Intent(activity, ImageChooserActivity.class);
                intent.putExtra("camera", camera);
                intent.putExtra("maxSelectCount", maxSelectCount);
                activity.startActivity(intent);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "读取相册需要系统权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When false (the default), both the ok path and the preview-return path re-encode each image
     * into a temporary JPEG before returning; when true the original paths are returned unchanged.
     */
    private boolean isFullImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_image_chooser);

        camera = getIntent().getBooleanExtra("camera", true);
        maxSelectCount = getIntent().getIntExtra("maxSelectCount", 1);

        fullimage = getView(R.id.fullimage, RadioButton.class);
        fullimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag drives the checked state so the button toggles on and off, since a
                // RadioButton clicked alone would otherwise stay checked.
                isFullImage = !isFullImage;
                fullimage.setChecked(isFullImage);
            }
        });

        grid = getView(R.id.grid, JGridView.class);
        grid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onItemClick(View v, JSONObject viewData, int position) {
                // The camera tile is parsed from an empty JSONObject, so a missing imageUrl is
                // what identifies it.
                if (viewData.getString("imageUrl") == null) {
                    showCameraAction();
                } else {
                    if(maxSelectCount > 1) { // 如果选择多张，点击后预览
                        preview(position);
                    } else {// 否则直接返回
                        List<String> tmp = new ArrayList<>(1);
                        tmp.add(viewData.getString("imageUrl"));
                        callback(tmp);
                    }
                }
            }

            @Override
            public void onItemPartClick(View v, JSONObject viewData, int position) {
                // The selection cap is checked only before selecting, so deselecting is always
                // allowed even when the count is at the maximum.
                if (viewData.getBooleanValue("selected")) {
                    // 如果已经选中，再次点击后，取消选择
                    viewData.put("selected", !viewData.getBooleanValue("selected"));
                } else {
                    // 如果未选中，再次点击后，首先要判断是否超过最大选择数量，如果超过就弹框提示
                    if(getSelectImages().size() >= maxSelectCount) {
                        Toast.makeText(ImageChooserActivity.this, "最多选择"+maxSelectCount+"张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    viewData.put("selected", !viewData.getBooleanValue("selected"));
                    // selectTime is the only ordering key for both the num badges and the order of
                    // returned images; deselected items keep their old selectTime but are filtered
                    // out because only selected items are gathered.
                    viewData.put("selectTime", System.currentTimeMillis());
                }

                // 刷新 num
                List<JGridView.GridItem> hasSelected = new LinkedList<>();
                // Renumbering walks the whole adapter so a deselect closes the gap: picks A, B, C
                // get 1, 2, 3, and removing B leaves A with 1 and C with 2.
                for(JGridView.GridItem gridItem : grid.getAdapter().getData()) {
                    if(gridItem.viewData.getBooleanValue("selected")) {
                        hasSelected.add(gridItem);
                    }
                }
                // 按选择时间排序
                Collections.sort(hasSelected, new Comparator<JGridView.GridItem>() {
                    @Override
                    public int compare(JGridView.GridItem g1, JGridView.GridItem g2) {
                        long t1 = g1.viewData.getLongValue("selectTime");
                        long t2 = g2.viewData.getLongValue("selectTime");

                        if (t1 > t2) {
                            return 1;
                        } else if (t1 < t2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                int index = 1;
                for(JGridView.GridItem gridItem : hasSelected) {
                    gridItem.viewData.put("num", index ++);
                }

                grid.getAdapter().notifyDataSetChanged();

                // 查找一共有几个被选中的图片，并显示到确定右边
                int selectCount = getSelectImages().size();
                // The label shows the current count over the maximum, for example 2/9 after two
                // picks with a cap of 9.
                getView(R.id.ok, TextView.class).setText("确定 "+selectCount+"/"+maxSelectCount);
                if(selectCount > 0) {
                    getView(R.id.preview, TextView.class).setText("预览("+selectCount+")");
                } else {
                    getView(R.id.preview, TextView.class).setText("预览");
                }
            }
        });

        // The ok button is only needed in multi-select mode; in single-select a tap returns the
        // image directly.
        if (maxSelectCount > 1) {
            getView(R.id.ok, TextView.class).setVisibility(View.VISIBLE);
        }

        // 这里要触发加载，加载 folders
        currFolder = null;

        // With currFolder null and firstLoad still true, this first load shows all images and also
        // builds folders.
        getData();
    }

    /**
     * Returns the selected items sorted by selectTime and, as a side effect, writes each item's
     * adapter index into "position"; getSelectPosition depends on this write. The index counts the
     * camera tile when it is shown, so with the camera on the third image is position 3.
     */
    private List<JGridView.GridItem> getSelectImages() {
        List<JGridView.GridItem> result = new LinkedList<>();

        int index = 0;
        for(JGridView.GridItem gridItem : grid.getAdapter().getData()) {
            if(gridItem.viewData.getBooleanValue("selected")) {
                gridItem.viewData.put("position", index); // 用来保存position，返回的时候需要
                result.add(gridItem);
            }
            index ++;
        }

        Collections.sort(result, new Comparator<JGridView.GridItem>() {
            @Override
            public int compare(JGridView.GridItem g1, JGridView.GridItem g2) {
                long t1 = g1.viewData.getLongValue("selectTime");
                long t2 = g2.viewData.getLongValue("selectTime");

                if (t1 > t2) {
                    return 1;
                } else if (t1 < t2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        return result;
    }

    /**
     * Paths in selection order, taken from getSelectImages.
     */
    private List<String> getSelectImageUrl() {
        List<String> result = new LinkedList<>();
        for(JGridView.GridItem gridItem : getSelectImages()) {
            result.add(gridItem.viewData.getString("imageUrl"));
        }

        return result;
    }

    // 用来实施保存选择position，返回的时候需要
    private List<Integer> getSelectPosition() {
        List<Integer> result = new LinkedList<>();
        for(JGridView.GridItem gridItem : getSelectImages()) {
            result.add(gridItem.viewData.getIntValue("position"));
        }

        return result;
    }

    /**
     * Does nothing when nothing is selected. When compressing, each image is loaded with
     * Util.loadBitmap(s, true) and written as a quality-100 JPEG to a temp path named after the
     * source file; an IOException aborts the whole batch with null, while a failed compress skips
     * only that image, so the list returned can be shorter than the selection.
     */
    public void ok(View v) {
        final List<String> images = getSelectImageUrl();
        // 需要判断是否是原图
        if(!images.isEmpty()) {
            if(!isFullImage) {
                TaskUtil.Config c = new TaskUtil.Config();
                c.mask = true;
                c.maskMessage = "正在压缩图片";
                TaskUtil.execute(this, c, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        List<String> result = new LinkedList<>();
                        for(String s : images) {
                            Bitmap bitmap = null;
                            try {
                                bitmap = Util.loadBitmap(s, true);
                                String tmpPath = Constants.createTmpLocalUrl(ImageChooserActivity.this, new File(s).getName());
                                File tmpFile = new File(tmpPath);
                                FileOutputStream out = new FileOutputStream(tmpFile);
                                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                                    out.flush();
                                    out.close();
                                } else {
                                    continue;
                                }

                                result.add(tmpPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            } finally {
                                if(bitmap != null) {
                                    bitmap.recycle();
                                    System.gc();
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // Null comes only from the IOException branch; otherwise the temp paths go
                        // through callback, which wraps each in an ImageItem.
                        if(result != null) {
                            callback((List<String>)result);
                        } else {
                            Toast.makeText(ImageChooserActivity.this, "处理图片发生错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                callback(images);
            }
        }
    }

    /**
     * The dialog list is rebuilt from folders on every open. Picking an entry sets currFolder,
     * updates the folder label and reloads the grid, which drops current selections because
     * getData replaces every grid item.
     */
    public void openFolder(View v) {
        if(folders != null) {
            final Dialog dialog = DialogUtil.createBottomDialog(this, R.layout.common_image_chooser_dialog, PixUtil.dip2px(this, 400));
            JListView listView = dialog.getWindow().getDecorView().getRootView().findViewById(R.id.list);
            listView.setOnListClickListener(new JListView.OnListClickListener() {
                @Override
                public void onItemClick(View v, JSONObject viewData, int position) {
                    currFolder = viewData.getString("folderPath");
                    getView(R.id.folder, TextView.class).setText(viewData.getString("folderName"));
                    getData();
                    dialog.dismiss();
                }
            });

            listView.getAdapter().clear(false);
            for(int i=0; i<folders.size(); i++) {
                JSONObject item = folders.get(i);
                listView.getAdapter().addItem(listView.parse(item, R.layout.common_image_chooser_dialog_item), false);
            }

            listView.getAdapter().notifyDataSetChanged();
            dialog.show();
        }
    }

    /**
     * Previews only the selected images, in selection order, all marked selected and starting at
     * the first: three picks give positions [0, 1, 2].
     */
    public void preview(View v) {
        List<String> images = getSelectImageUrl();
        if(!images.isEmpty()) {
            List<Integer> selectPosition = new LinkedList<>();

            for(int i=0; i<images.size(); i++) {
                selectPosition.add(i);
            }

            startPreview(images, selectPosition, 0);
        }
    }

    /**
     * Previews every grid item, including the camera tile's null url when shown, so the adapter
     * positions from getSelectPosition and the tapped position index the same list.
     */
    public void preview(int position) {
        List<String> images = new LinkedList<>();
        for(JGridView.GridItem gridItem : grid.getAdapter().getData()) {
            images.add(gridItem.viewData.getString("imageUrl"));
        }
        startPreview(images, getSelectPosition(), position);
    }

    /**
     * The preview screen returns ImageItem objects; unless full image is on, each imageUrl is
     * replaced in place by its compressed temp path, then the items go to the static listener and
     * this activity finishes. A failed compress leaves that item's original path.
     */
    private void startPreview(final List<String> images, List<Integer> selectPosition, int position) {
        ImagePreviewActivity.startActivity(this, images, selectPosition, position, new Listener() {
            @Override
            public void onSelected(final List<ImageItem> images) {
                if(!isFullImage) {
                    TaskUtil.Config c = new TaskUtil.Config();
                    c.mask = true;
                    c.maskMessage = "正在压缩图片";
                    TaskUtil.execute(ImageChooserActivity.this, c, new TaskUtil.TaskListener() {
                        @Override
                        public Object doInBackground(TaskUtil.CommonTask task) {
                            for(ImageItem image : images) {
                                Bitmap bitmap = null;
                                try {
                                    bitmap = Util.loadBitmap(image.imageUrl, true);
                                    String tmpPath = Constants.createTmpLocalUrl(ImageChooserActivity.this, new File(image.imageUrl).getName());
                                    File tmpFile = new File(tmpPath);
                                    FileOutputStream out = new FileOutputStream(tmpFile);
                                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                                        out.flush();
                                        out.close();
                                    } else {
                                        continue;
                                    }

                                    image.imageUrl = tmpPath;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Returning false makes onPostExecute show the error toast and
                                    // keep this screen open instead of calling the listener.
                                    return false;
                                } finally {
                                    if(bitmap != null) {
                                        bitmap.recycle();
                                        System.gc();
                                    }
                                }
                            }
                            return true;
                        }

                        @Override
                        public void onPostExecute(Object o) {
                            if((boolean) o) {
                                listener.onSelected(images);
                                finish();
                            } else {
                                Toast.makeText(ImageChooserActivity.this, "处理图片发生错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    listener.onSelected(images);
                    finish();
                }
            }
        });
    }

    /**
     * restartLoader with id 0 discards the previous query, so each call runs a fresh one using the
     * current currFolder.
     */
    private void getData() {
        // 准备loaderId，用来读取图片
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
                final String[] PROJECTION = new String[]{MediaStore.Images.Media.DATA, // 图片地址
                        MediaStore.Images.Media.DISPLAY_NAME, // 显示的名称
                        MediaStore.Images.Media.DATE_ADDED, // 添加时间
                        MediaStore.Images.Media.MIME_TYPE, // 图片类型
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media._ID
                };

                // Keeps rows with size above 0, adds a bound LIKE prefix on DATA when a folder is
                // chosen and drops display names ending in .gif; for currFolder "/sdcard/DCIM" the
                // argument is "/sdcard/DCIM%".
                String selection = PROJECTION[4] + ">0";
                String[] selectionArgs = null;
                if(currFolder != null && !"all".equals(currFolder)) {
                    selection += " and " + PROJECTION[0] + " like ?";
                    selectionArgs = new String[]{currFolder + "%"};
                }
                selection += " and " + PROJECTION[1] + " not like '%.gif'";
                // Sorting by DATE_ADDED descending puts newest first, which is why the first row
                // seen becomes each folder's cover image.
                return new CursorLoader(ImageChooserActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION, selection, selectionArgs, PROJECTION[2] + " desc");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // With no rows the grid, counter and folders stay as they were.
                if(cursor == null || cursor.getCount() <= 0) {
                    return;
                }

                // 查找一共有几个被选中的图片，并显示到确定右边
                getView(R.id.ok, TextView.class).setText("确定 "+0+"/"+maxSelectCount);

                Map<String, JSONObject> tempFolderMap = new HashMap<>();

                List<JGridView.GridItem> gridItems = new LinkedList<>();
                cursor.moveToFirst();

                // The camera tile is added first so it sits at adapter index 0 ahead of every
                // image.
                if(ImageChooserActivity.this.camera) {
                    JSONObject cameraData = new JSONObject();
                    gridItems.add(grid.parse(cameraData, R.layout.common_image_chooser_camera));
                }

                int index = 0;
                do {
                    try {
                        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); // 图片地址

                        // 加载到相册文件，只在第一次加载的时候加载
                        if(firstLoad) {
                            // The "all" entry is created once with count 0 and then incremented
                            // for every row, including this one: rows from two folders holding 3
                            // and 2 images give all a count of 5.
                            if(index == 0) {
                                JSONObject folder = new JSONObject();
                                folder.put("folderPath", "all");
                                folder.put("imagePath", imageUrl);
                                folder.put("imageCount", 0);
                                folder.put("folderName", "全部图片");

                                folders.add(folder);
                                tempFolderMap.put("all", folder);
                            }

                            String folderPath = new File(imageUrl).getParent();
                            JSONObject folder = tempFolderMap.get(folderPath);
                            JSONObject allFolder = tempFolderMap.get("all");
                            // A newly seen folder starts at count 1 because the current row
                            // belongs to it.
                            if(folder == null) {
                                folder = new JSONObject();
                                folder.put("folderPath", folderPath);
                                folder.put("imagePath", imageUrl);
                                folder.put("imageCount", 1);
                                folder.put("folderName", new File(folderPath).getName());

                                folders.add(folder);
                                tempFolderMap.put(folderPath, folder);
                            } else {
                                folder.put("imageCount", folder.getIntValue("imageCount") + 1);
                            }
                            allFolder.put("imageCount", allFolder.getIntValue("imageCount") + 1);
                        }

                        JSONObject viewData = new JSONObject();
                        viewData.put("imageUrl", imageUrl);
                        viewData.put("mul", maxSelectCount > 1);
                        viewData.put("selected", false);
                        gridItems.add(grid.parse(viewData, R.layout.common_image_chooser_item));

                        index ++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());

                // Replacing every item discards earlier selections; firstLoad is cleared only
                // here, after a load that had rows.
                grid.getAdapter().clear(false);
                grid.getAdapter().addItems(gridItems, true);
                firstLoad = false;
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Wraps each path in an ImageItem with only imageUrl set, leaving the audio fields at their
     * defaults, then finishes.
     */
    private void callback(List<String> images) {
        List<ImageItem> result = new ArrayList<>();
        for(String url : images) {
            ImageItem item = new ImageItem();
            item.imageUrl = url;
            result.add(item);
        }

        listener.onSelected(result);
        finish();
    }

    /**
     * Needs camera permission first. The temp path is only named, not created; below Android 7.0 a
     * file Uri is passed as the output, while from 7.0 a MediaStore row is inserted with that path
     * and its content Uri passed instead, since file Uris handed to another app are rejected
     * there.
     */
    private void showCameraAction() {
        PermissionListener permissionListener = new PermissionListener() {

            @Override
            public void onPermissionSuccess() {
                //创建file文件 不实际生成
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final File tmpFile = new File(Constants.createTmpLocalUrl(ImageChooserActivity.this));

                // Android 7.0 及以上通过 MediaStore 插入记录获取输出 Uri
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    //设置拍照后图片输出到指定file里
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
                } else {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.MediaColumns.DATA, tmpFile.getAbsolutePath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getContentResolver()
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                }
                // The result handler returns the temp file's path and does not read the returned
                // Intent.
                prepareActivityResult(new ActivityResultListener() {
                    @Override
                    public void onActivityResult(Intent data) {
                        List<String> result = new ArrayList<>(1);
                        result.add(tmpFile.getAbsolutePath());
                        callback(result);
                    }
                });
                startActivityForResult(intent, 1024);
            }
            @Override
            public void onPermissionFail() {
                Toast.makeText(ImageChooserActivity.this, "拍照需要系统相机权限", Toast.LENGTH_SHORT).show();
            }
        };
        needPermissions(permissionListener, "android.permission.CAMERA");
    }

    /**
     * The listener is cleared only when the activity is really finishing, so a recreation, such as
     * after a configuration change, keeps it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            listener = null;
        }
        System.gc();
    }

    /**
     * Receives the chosen items once per completed selection, just before this activity finishes.
     */
    public interface Listener {
        public void onSelected(List<ImageItem> images);
    }

    /**
     * imageUrl is the only field this activity sets; clearAudio resets the three audio fields to
     * their defaults.
     */
    public static class ImageItem { // 为了兼容音频存储
        public String imageUrl;
        public String audioOssKey;
        public String audioUrl;
        public long audioMillisecond;

        public void clearAudio() {
            audioMillisecond = 0;
            audioOssKey = null;
            audioUrl = null;
        }
    }
}
