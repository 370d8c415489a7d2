/*
 * Form field that lets a user attach images, videos and files, uploads each one to object storage
 * through OssService, and lists the results in three reorderable lists. Every chooser result is
 * uploaded in a TaskUtil background task, turned into an ImageItem, VideoItem or FileItem, and
 * stored in a list row's data under a fixed key. The getters read the items back from those rows,
 * and toFormData and validate use them when the form is submitted. refreshUI must run after every
 * add or remove so that empty panels and the divider line stay hidden. Files can also be picked
 * from a cloud document directory once setCloudFileInfo has been called.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.FileChooserActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.VideoChooserActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.FormView;
import com.obratra.app.util.OssService;
import com.obratra.app.util.Util;
import com.obratra.project.doc.DocDirListActivity;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class JAttachEditView extends LinearLayout implements JuicerView, View.OnClickListener, FormView {
    private LayoutInflater inflater;
    private TextView label;
    private JuicerViewConfig cfg;
    private JRecyclerView fileList;
    private JRecyclerView imageList;
    private JRecyclerView videoList;
    private LinearLayout line;
    /**
     * Null until setCloudFileInfo runs; while null, the add-file button skips the source dialog
     * and goes straight to the local file chooser.
     */
    private JSONObject cloudFileInfo;

    /**
     * Shows or hides each of the three add buttons, so a form can offer any mix of images, videos
     * and files; items already in the lists are not touched.
     */
    public void setFunction(boolean supportImage, boolean supportVideo, boolean supportFile){
        findViewById(R.id.addImage).setVisibility(supportImage?VISIBLE:GONE);
        findViewById(R.id.addVideo).setVisibility(supportVideo?VISIBLE:GONE);
        findViewById(R.id.addFile).setVisibility(supportFile?VISIBLE:GONE);
    }

    /**
     * Replaces any earlier value; the orgType and orgId stored here are what addFileFromCloud
     * later passes to the document directory screen, and orgType also sets the dialog's
     * organization label.
     */
    public void setCloudFileInfo(boolean isCompany, long bizId){
        cloudFileInfo = new JSONObject();
        cloudFileInfo.put("orgType", isCompany ? "company" : "project");
        cloudFileInfo.put("orgId", bizId);
    }

    public JAttachEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.jview_form_attach_view, null);
        // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so the inflated form row fills
        // the width and grows with its lists.
        this.addView(view, new ViewGroup.LayoutParams(-1, -2));

        // In the layout editor none of the fields below are set, so cfg and the list fields stay
        // null and the view only shows the inflated layout.
        if(!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this,
                    attrs,
                    R.styleable.JAttachEditView);
            line = (LinearLayout) view.findViewById(R.id.line);
            fileList = (JRecyclerView) view.findViewById(R.id.fileList);
            videoList = (JRecyclerView) view.findViewById(R.id.videoList);

            label = (TextView) view.findViewById(R.id.label);
            // attribute index 2 of the JAttachEditView styleable holds the label text
            label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JAttachEditView, 2, "标签"));
            view.findViewById(R.id.addImage).setOnClickListener(this);
            view.findViewById(R.id.addFile).setOnClickListener(this);
            view.findViewById(R.id.addVideo).setOnClickListener(this);

            // A validation message in the config marks the field as required, which is shown by
            // the star next to the label.
            if(cfg.jvalidateMsg != null){
                view.findViewById(R.id.star).setVisibility(VISIBLE);
            }
            imageList = (JRecyclerView) view.findViewById(R.id.imageList);
            imageList.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    // The viewer gets every image, not only the tapped one, so position indexes
                    // into an array built in the same order as the adapter rows.
                    List<ImageItem> imageItems = getImageList();
                    ImageChooserActivity.ImageItem[] imageChooserItems = new ImageChooserActivity.ImageItem[imageItems.size()];
                    int i=0;
                    for(ImageItem imageItem : imageItems){
                        ImageChooserActivity.ImageItem eleItem = new ImageChooserActivity.ImageItem();
                        // The viewer is given the original picked file path, not the scaled
                        // thumbnail that the row itself displays.
                        eleItem.imageUrl = imageItem.localUrl;
                        eleItem.audioUrl = imageItem.audioUrl;
                        eleItem.audioMillisecond = imageItem.audioMillisecond;
                        eleItem.audioOssKey = imageItem.audioOssKey;
                        imageChooserItems[i++] = eleItem;
                    }
                    ImageViewActivity.startActivity(getContext(), view, imageChooserItems, position);
                }

                @Override
                public void onItemPartClick(View view, JSONObject item, int position) {
                    // The part click is the row's remove control; removing may empty the list, so
                    // refreshUI must follow to hide the panel.
                    imageList.getAdapter().removeItem(position, true);
                    refreshUI();
                }
            });
            imageList.setDragListener(new JRecyclerView.DragListener() {
                @Override
                public void onSelectedChanged(View viewHolder) {
                    // The mask is shown only while a row is being dragged and is cleared in
                    // clearView; dragging changes row order, which is the order getImageList and
                    // toFormData report.
                    viewHolder.findViewById(R.id.mask).setVisibility(VISIBLE);
                }

                @Override
                public void clearView(View viewHolder) {
                    viewHolder.findViewById(R.id.mask).setVisibility(GONE);
                }
            });

            videoList.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    // Each video row stores its VideoItem under the videoItem key, set when the
                    // row is added after upload.
                    VideoItem videoItem = (VideoItem)item.get("videoItem");
                    VideoPlayerActivity.startActivity(getContext(), view, videoItem.thumbnailLocalUrl, videoItem.videoLocalUrl);
                }

                @Override
                public void onItemPartClick(View view, JSONObject item, int position) {
                    videoList.getAdapter().removeItem(position, true);
                    refreshUI();
                }
            });
            videoList.setDragListener(new JRecyclerView.DragListener() {
                @Override
                public void onSelectedChanged(View viewHolder) {
                    viewHolder.findViewById(R.id.mask).setVisibility(VISIBLE);
                }

                @Override
                public void clearView(View viewHolder) {
                    viewHolder.findViewById(R.id.mask).setVisibility(GONE);
                }
            });

            fileList.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    FileItem fileItem = (FileItem)item.get("fileItem");
                    // Opens the local path kept in the FileItem; for cloud files this is the local
                    // path handed back by the document directory screen.
                    FileUtil.openInSystemApp(getContext(), fileItem.fileLocalUrl);
                }

                @Override
                public void onItemPartClick(View view, JSONObject item, int position) {
                    fileList.getAdapter().removeItem(position, true);
                    refreshUI();
                }
            });

            refreshUI();
        }
    }

    /**
     * Hides each panel whose list is empty and hides the divider line only when all three lists
     * are empty, so a new field shows just its label and add buttons.
     */
    private void refreshUI(){
        if(imageList.getAdapter().isEmpty()){
            findViewById(R.id.imagePanel).setVisibility(GONE);
        }
        else{
            findViewById(R.id.imagePanel).setVisibility(VISIBLE);
        }

        if(fileList.getAdapter().isEmpty()){
            findViewById(R.id.filePanel).setVisibility(GONE);
        }
        else{
            findViewById(R.id.filePanel).setVisibility(VISIBLE);
        }

        if(videoList.getAdapter().isEmpty()){
            findViewById(R.id.videoPanel).setVisibility(GONE);
        }
        else{
            findViewById(R.id.videoPanel).setVisibility(VISIBLE);
        }

        if(imageList.getAdapter().isEmpty() && fileList.getAdapter().isEmpty() && videoList.getAdapter().isEmpty()){
            line.setVisibility(GONE);
        }
        else{
            line.setVisibility(VISIBLE);
        }
    }

    /**
     * One uploaded image: localUrl is the picked file, thumbnail a scaled temporary copy, ossKey
     * the storage path from OssService.getOssPath, and width and height the original pixel size.
     */
    public static class ImageItem {
        public String localUrl;
        public String thumbnail;
        public String ossKey;
        public String fileName;
        public int width;
        public int height;
        public String audioUrl;
        public long audioMillisecond;
        public String audioOssKey;
    }

    /**
     * Both ossKey fields hold only generated keys during upload and are replaced by full storage
     * paths after both uploads succeed.
     */
    public static class VideoItem {
        public String thumbnailLocalUrl;
        public String thumbnailOssKey;
        public int thumbnailWidth;
        public int thumbnailHeight;
        public String videoLocalUrl;
        public String videoOssKey;
    }

    /**
     * Created either after a local upload or from a cloud document pick; length is in bytes and is
     * used only for the size text in the row.
     */
    public static class FileItem {
        public String fileLocalUrl;
        public String ossKey;
        public String fileName;
        public long length;
    }

    /**
     * Builds a new list on each call by reading the imageItem entry from every adapter row in
     * display order; a row without that entry would add null.
     */
    public List<ImageItem> getImageList(){
        List<ImageItem> list = new LinkedList<>();
        int count = imageList.getAdapter().getItemCount();
        for(int i=0;i<count;i++){
            list.add((ImageItem)imageList.getAdapter().getData().get(i).viewData.get("imageItem"));
        }
        return list;
    }

    /**
     * Same pattern as getImageList, reading the fileItem entry of each row.
     */
    public List<FileItem> getFileList(){
        List<FileItem> list = new LinkedList<>();
        int count = fileList.getAdapter().getItemCount();
        for(int i=0;i<count;i++){
            list.add((FileItem)fileList.getAdapter().getData().get(i).viewData.get("fileItem"));
        }
        return list;
    }

    /**
     * Same pattern as getImageList, reading the videoItem entry of each row.
     */
    public List<VideoItem> getVideoList(){
        List<VideoItem> list = new LinkedList<>();
        int count = videoList.getAdapter().getItemCount();
        for(int i=0;i<count;i++){
            list.add((VideoItem)videoList.getAdapter().getData().get(i).viewData.get("videoItem"));
        }
        return list;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void render(JSONObject dataMap, boolean isBackForwardEvent) {

    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()){
            case R.id.addImage:
                // The image chooser must be started from a BaseActivity, so any other context
                // fails here before the chooser opens.
                if(!(getContext() instanceof BaseActivity)){
                    throw new RuntimeException("AttachEdit必须存在BaseActivity继承类中");
                }
                ImageChooserActivity.startActivity((BaseActivity)getContext(), true, 9, new ImageChooserActivity.Listener() {
                    @Override
                    public void onSelected(final List<ImageChooserActivity.ImageItem> images) {
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";
                        // With mask set, the upload runs behind a blocking progress overlay whose
                        // text the background loop updates.
                        TaskUtil.execute((Activity)view.getContext(), config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {
                                List<ImageItem> list = new ArrayList<>(images.size());
                                int index = 0;
                                final int count = images.size();
                                for(ImageChooserActivity.ImageItem imageItem : images){
                                    index++;
                                    // A new png key is generated for each image, so picking the
                                    // same picture twice uploads it twice under different keys.
                                    String ossKey = OssService.getOssPathKey("png");
                                    final int finalIndex = index;
                                    if(OssService.upload(view.getContext(), imageItem.imageUrl, ossKey, new OssService.UploadProgressListener() {
                                        @Override
                                        public void onProgress(int percent) {
                                            // The text shows the one-based position and the batch
                                            // size, for example the third of five images at 40
                                            // percent reads as 3/5 followed by 40%.
                                            task.setLoadText(finalIndex +"/"+count+" 上传 "+percent+"%");
                                        }
                                    })){
                                        // A failure while scaling or reading bounds only drops
                                        // this image; the loop goes on and the images already
                                        // collected are still returned.
                                        try {
                                            String destPath = Constants.createTmpLocalUrl(getContext());
                                            ImageUtil.scaleImage(view.getContext(), imageItem.imageUrl, destPath);
                                            ImageItem item = new ImageItem();
                                            item.localUrl = imageItem.imageUrl;
                                            item.fileName = new File(imageItem.imageUrl).getName();
                                            item.ossKey = OssService.getOssPath(ossKey);
                                            item.thumbnail = destPath;
                                            item.audioUrl = imageItem.audioUrl;
                                            item.audioOssKey = imageItem.audioOssKey;
                                            item.audioMillisecond = imageItem.audioMillisecond;
                                            // With inJustDecodeBounds set, decodeFile reads only
                                            // the header to fill outWidth and outHeight, so no
                                            // full bitmap is loaded just to get the size.
                                            BitmapFactory.Options options=new BitmapFactory.Options();
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(imageItem.imageUrl, options);
                                            item.width = options.outWidth;
                                            item.height = options.outHeight;
                                            list.add(item);
                                        }
                                        catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    else{
                                        // One failed upload ends the whole batch with null, so
                                        // none of the picked images are added, including those
                                        // uploaded before it.
                                        return null;
                                    }
                                }
                                return list;
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                if(result == null){
                                    Toast.makeText(getContext(), "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    // Rows are added in chooser order; the row shows the
                                    // thumbnail, and hasAudio is true only when the image came
                                    // with a non-empty audio path.
                                    for(ImageItem imageItem : (List<ImageItem>)result){
                                        JSONObject data = new JSONObject();
                                        data.put("imageItem", imageItem);
                                        data.put("image", imageItem.thumbnail);
                                        data.put("hasAudio", !StringUtil.isEmpty(imageItem.audioUrl));
                                        imageList.getAdapter().addItem(imageList.parse(data, R.layout.jview_form_attach_view_image), true);
                                    }
                                    refreshUI();
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.addFile:
                // With no cloud source set there is nothing to choose between, so the local
                // chooser opens at once.
                if(cloudFileInfo == null){
                    addFileFromLocal(view.getContext());
                    break;
                }
                // The bottom dialog offers three options: organization files, phone files and
                // cancel; each option dismisses it before doing anything else.
                final Dialog dialog = DialogUtil.createBottomDialog((Activity)getContext(), R.layout.jview_form_attach_filesource, -2);
                TextView orgChoose = (TextView)dialog.getWindow().getDecorView().getRootView().findViewById(R.id.fromOrg);
                TextView mobileChoose = (TextView)dialog.getWindow().getDecorView().getRootView().findViewById(R.id.fromMobile);
                TextView cancel = (TextView)dialog.getWindow().getDecorView().getRootView().findViewById(R.id.cancel);
                // The organization option keeps the layout's text unless orgType is company, in
                // which case it is relabeled for the company case.
                if("company".equals(cloudFileInfo.getString("orgType"))){
                    orgChoose.setText("公司中选择");
                }
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                orgChoose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        addFileFromCloud(view.getContext());
                    }
                });
                mobileChoose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        addFileFromLocal(view.getContext());
                    }
                });
                dialog.show();
                break;

            case R.id.addVideo:
                // This path casts the context to BaseActivity without the explicit check made for
                // images.
                VideoChooserActivity.startActivity((BaseActivity)view.getContext(), new VideoChooserActivity.Listener() {
                    @Override
                    public void onVideoFinish(final String videoPath, final String imagePath, final int imageWidth, final int imageHeight) {
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";
                        TaskUtil.execute((Activity) view.getContext(), config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {
                                VideoItem videoItem = new VideoItem();
                                videoItem.thumbnailOssKey = OssService.getOssPathKey("png");
                                videoItem.thumbnailLocalUrl = imagePath;
                                videoItem.thumbnailWidth = imageWidth;
                                videoItem.thumbnailHeight = imageHeight;
                                videoItem.videoOssKey = OssService.getOssPathKey("mp4");
                                videoItem.videoLocalUrl = videoPath;
                                // The && means the video upload starts only after the thumbnail
                                // uploaded, and the progress text follows only the video upload.
                                if (OssService.upload(view.getContext(),
                                        videoItem.thumbnailLocalUrl,
                                        videoItem.thumbnailOssKey, null) &&
                                OssService.upload(view.getContext(),
                                        videoItem.videoLocalUrl,
                                        videoItem.videoOssKey, new OssService.UploadProgressListener() {
                                    @Override
                                    public void onProgress(int percent) {
                                        task.setLoadText("上传 " + percent + "%");
                                    }
                                })) {
                                    // Keys become full storage paths only when both uploads
                                    // succeeded; on failure null is returned and no row is added.
                                    videoItem.videoOssKey = OssService.getOssPath(videoItem.videoOssKey);
                                    videoItem.thumbnailOssKey = OssService.getOssPath(videoItem.thumbnailOssKey);
                                    return videoItem;
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Object result) {
                                if (result == null) {
                                    Toast.makeText(getContext(), "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    VideoItem videoItem = (VideoItem)result;
                                    JSONObject data = new JSONObject();
                                    data.put("videoItem", videoItem);
                                    // The row shows the local thumbnail; the stored VideoItem
                                    // keeps both local paths so that tapping the row can play the
                                    // video.
                                    data.put("image", videoItem.thumbnailLocalUrl);
                                    videoList.getAdapter().addItem(videoList.parse(data, R.layout.jview_form_attach_view_video), true);
                                    refreshUI();
                                }
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Every chosen file is uploaded in one masked background task; as with images, one failed
     * upload returns null and the whole batch is dropped.
     */
    private void addFileFromLocal(final Context context){
        FileChooserActivity.startActivity((BaseActivity)context, new FileChooserActivity.Listener() {
            @Override
            public void onSelected(final String[] files) {
                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute((Activity)context, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        List<FileItem> list = new LinkedList<>();
                        int index = 0;
                        for(String fileUrl : files){
                            // The key's extension is the text after the last dot, so
                            // report.final.pdf gives pdf, while a path with no dot at all is
                            // passed whole as the extension.
                            String[] tmp = fileUrl.split("\\.");
                            String ossKey = OssService.getOssPathKey(tmp[tmp.length-1]);
                            // Pre-increment makes the counter one-based, so the first of three
                            // files reports 1/3.
                            final int finalIndex = ++index;
                            if(OssService.upload(context, fileUrl, ossKey, new OssService.UploadProgressListener() {
                                @Override
                                public void onProgress(int percent) {
                                    task.setLoadText(finalIndex +"/"+files.length+" 上传 "+percent+"%");
                                }
                            })){
                                File tmpFile = new File(fileUrl);
                                FileItem item = new FileItem();
                                item.fileLocalUrl = fileUrl;
                                item.ossKey = OssService.getOssPath(ossKey);
                                item.fileName = tmpFile.getName();
                                // The size in bytes is read from the local file after the upload
                                // succeeds and is shown only as formatted text in the row.
                                item.length = tmpFile.length();
                                list.add(item);
                            }
                            else{
                                return null;
                            }
                        }
                        return list;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if(result != null){
                            for(FileItem fileItem : (List<FileItem>)result){
                                JSONObject data = new JSONObject();
                                data.put("fileItem", fileItem);
                                data.put("icon", Util.getFileIcon(fileItem.fileLocalUrl));
                                // The name is shown as the file system gives it. fileName itself
                                // is sent as stored.
                                data.put("fileName", fileItem.fileName);
                                data.put("fileLength", StringUtil.formatFileSize(fileItem.length));
                                fileList.getAdapter().addItem(fileList.parse(data, R.layout.jview_form_attach_view_file), true);
                                // refreshUI runs after each added row rather than once after the
                                // loop, which gives the same final state.
                                refreshUI();
                            }
                        }
                        else{
                            Toast.makeText(context, "上传失败请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Nothing is uploaded here: the document screen already returns a storage key, which is stored
     * as given without passing through getOssPath.
     */
    private void addFileFromCloud(final Context context){
        // Called only from the source dialog, which appears only when cloudFileInfo is set, so
        // cloudFileInfo is non-null here.
        DocDirListActivity.startActivity(context, cloudFileInfo.getString("orgType"), cloudFileInfo.getLongValue("orgId"), new DocDirListActivity.OnSelectedListener() {
            @Override
            public void onSelected(String ossKey, String fileName, String localUrl, long length) {
                FileItem item = new FileItem();
                item.fileName = fileName;
                item.ossKey = ossKey;
                item.fileLocalUrl = localUrl;
                item.length = length;

                // Uses the same row keys and layout as local files, so getFileList, toFormData and
                // the remove action treat both sources alike.
                JSONObject data = new JSONObject();
                data.put("fileItem", item);
                data.put("icon", Util.getFileIcon(item.fileLocalUrl));
                data.put("fileName", item.fileName);
                data.put("fileLength", StringUtil.formatFileSize(item.length));
                fileList.getAdapter().addItem(fileList.parse(data, R.layout.jview_form_attach_view_file), true);
                refreshUI();
            }
        });
    }

    @Override
    public void saveDraft(JSONObject bundle, File imageDir) {

    }

    @Override
    public void restore(JSONObject bundle, File imageDir) {

    }

    @Override
    public void holdViewModel(ViewModel model) {

    }

    /**
     * The three arrays are put into dataMap before they are filled; since the map holds the same
     * array objects, the later adds show up in dataMap. Empty lists still yield empty arrays under
     * all three keys.
     */
    @Override
    public void toFormData(JSONObject dataMap) {
        JSONArray imgArray = new JSONArray();
        dataMap.put("imgArray", imgArray);
        JSONArray mediaArray = new JSONArray();
        dataMap.put("mediaArray", mediaArray);
        JSONArray fileArray = new JSONArray();
        dataMap.put("fileArray", fileArray);

        for(ImageItem imageItem : getImageList()){
            JSONObject dimg = new JSONObject();
            // fileId carries the storage path; image width and height are the original file's
            // pixel size, not the thumbnail's.
            dimg.put("fileId", imageItem.ossKey);
            dimg.put("fileName", imageItem.fileName);
            dimg.put("width", imageItem.width);
            dimg.put("height", imageItem.height);
            dimg.put("imgAudioId", imageItem.audioOssKey);
            dimg.put("imgAudioTime", imageItem.audioMillisecond);
            imgArray.add(dimg);
        }
        // Each video sends the video path as fileId and its thumbnail as the preview, with the
        // size reported by the video chooser.
        for(VideoItem videoItem : getVideoList()){
            JSONObject dmedia = new JSONObject();
            dmedia.put("fileId", videoItem.videoOssKey);
            dmedia.put("previewId", videoItem.thumbnailOssKey);
            dmedia.put("previewWidth", videoItem.thumbnailWidth);
            dmedia.put("previewHeight", videoItem.thumbnailHeight);
            mediaArray.add(dmedia);
        }
        // Only the storage path and name are sent for files; the byte length stays on the client
        // for display.
        for(FileItem fileItem : getFileList()){
            JSONObject dfile = new JSONObject();
            dfile.put("fileId", fileItem.ossKey);
            dfile.put("fileName", fileItem.fileName);
            fileArray.add(dfile);
        }
    }

    /**
     * The field is valid when at least one of the three lists has an item; all three empty means
     * invalid, whatever the add buttons allow.
     */
    @Override
    public ValidateResult validate() {
        return ValidateResult.newInstance(
                !(imageList.getAdapter().isEmpty() &&
                fileList.getAdapter().isEmpty() &&
                videoList.getAdapter().isEmpty()),
                this);
    }
}
