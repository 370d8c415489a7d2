/*
 * A vertical editor that builds an article from rows of text, images and videos. Each row carries
 * a toolbar whose add, addImage, addVideo and addText buttons all route to onClick. Choosing a
 * kind of content inserts the new row directly below the row whose toolbar was used. Image and
 * video rows appear only after their files are uploaded with OssService, in a background task that
 * shows a mask with progress text. Each row's JSON description is stored as its view tag, and
 * getContent gathers those tags in display order to produce the article body.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.util.OssService;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ImageUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class RichInputView extends LinearLayout implements View.OnClickListener {

    /**
     * Scrolled after each insertion so the new row comes into view.
     */
    private ScrollView scroll;

    /**
     * Holds the content rows; their order here is the order getContent returns.
     */
    private LinearLayout list;

    public RichInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View view = ViewUtil.inflate(getContext(), R.layout.common_richinput_view);
        addView(view);

        // In the layout editor preview, stops after inflating, leaving the fields unset and the
        // buttons without listeners.
        if(isInEditMode()) return;

        scroll = view.findViewById(R.id.scroll);
        list = view.findViewById(R.id.list);

        // These bind the buttons found first in the inflated layout; each inserted row later binds
        // its own copies of the same ids.
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.addImage).setOnClickListener(this);
        findViewById(R.id.addVideo).setOnClickListener(this);
        findViewById(R.id.addText).setOnClickListener(this);
    }

    @Override
    public void onClick(View view){

        int id = view.getId();
        // All toolbar buttons of every row come here, and the clicked view's id picks the action.
        switch (id){
            case R.id.add:
                openToolbar(view);
                break;

            case R.id.addImage:
                addImg(view);
                break;

            case R.id.addText:
                addText(view);
                break;

            case R.id.addVideo:
                addVideo(view);
                break;
        }
    }

    /** 打开工具栏 */
    public void openToolbar(View e){
        // Resets toolbar visibility on the direct children of this layout before opening the one
        // next to the tapped button.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.findViewById(R.id.toolbar).setVisibility(GONE);
            view.findViewById(R.id.add).setVisibility(VISIBLE);
        }

        // The add button's parent holds both the add button and its toolbar, so swapping their
        // visibility makes the toolbar take the button's place.
        View parent = (View) e.getParent();
            parent.findViewById(R.id.toolbar).setVisibility(VISIBLE);
            parent.findViewById(R.id.add).setVisibility(GONE);
    }

    /** 添加图片 */
    public void addImg(final View e){
        // Nothing is uploaded until the chooser returns a selection through onSelected.
        ImageChooserActivity.startActivity((BaseActivity) getContext(), true,
                9, new ImageChooserActivity.Listener() {
                    @Override
                    public void onSelected(final List<ImageChooserActivity.ImageItem> images) {
                        TaskUtil.Config config = new TaskUtil.Config();
                        config.mask = true;
                        config.maskMessage = "正在上传";

                        TaskUtil.execute((BaseActivity) getContext(), config, new TaskUtil.TaskListener() {
                            @Override
                            public Object doInBackground(final TaskUtil.CommonTask task) {

                                // Collects one JSON entry per image that uploads and is processed
                                // without error.
                                List<JSONObject> fileIds = new ArrayList<>(images.size());

                                int i = 0;
                                final int l = images.size();

                                for(ImageChooserActivity.ImageItem imageItem : images){
                                    // The counter starts at 1 for the progress text; the second of
                                    // three images at 40% shows "2/3 上传 40%".
                                    i++;

                                    // 上传图片
                                    final String imgKey = OssService.getOssPathKey("png");
                                    // Copied into a final local so the anonymous progress listener
                                    // can capture it.
                                    final int finalI = i;
                                    boolean flag = OssService.upload(getContext(), imageItem.imageUrl,
                                            imgKey, new OssService.UploadProgressListener() {
                                        @Override
                                        public void onProgress(int progress) {
                                            // 更新上传提示信息
                                            task.setLoadText(finalI + "/" + l + " 上传 " + progress + "%");
                                        }
                                    });

                                    // A single failed upload returns null, dropping the entries
                                    // already built, including ones for earlier images that did
                                    // upload; onPostExecute then shows the failure toast.
                                    if(!flag){
                                        return null;
                                    }

                                    // An exception while making the thumbnail or reading the size
                                    // skips only that image, and the loop continues with the rest.
                                    try {
                                            // 生成缩略图
                                            String thumb = Constants.createTmpLocalUrl(getContext());
                                            ImageUtil.scaleImage(getContext(), imageItem.imageUrl, thumb);

                                        // 获取实际原图的宽高
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // Reads only the width and height, without decoding the
                                        // pixels, so the original size costs no bitmap memory.
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(imageItem.imageUrl, options);

                                        JSONObject object = new JSONObject();

                                        // fileId is the remote storage path; thumbnail and
                                        // localUrl are local files used for display and preview on
                                        // this device.
                                        object.put("fileId", OssService.getOssPath(imgKey));
                                        object.put("width", options.outWidth);
                                        object.put("height", options.outHeight);
                                        object.put("thumbnail", thumb);
                                        object.put("localUrl", imageItem.imageUrl);
                                        object.put("type", "img");

                                        fileIds.add(object);
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }

                                return fileIds;
                            }

                            @Override
                            public void onPostExecute(Object ret) {

                                // Null comes only from a failed upload; partial results never
                                // reach here.
                                if(ret == null){
                                    Toast.makeText(getContext(), "上传失败请重试", Toast.LENGTH_SHORT).show();
                                }else{
                                    List<JSONObject> objects = (List<JSONObject>) ret;

                                    for (int i = 0; i < objects.size(); i++) {
                                        final JSONObject object = objects.get(i);

                                        // 创建图片的容器
                                         final View imgView = LayoutInflater.from(getContext())
                                                 .inflate(R.layout.common_richinput_view_img, null);

                                        final ImageView img = imgView.findViewById(R.id.img);

                                        // 设置缩略图
                                        img.setImageURI(Uri.parse("file://" + object.getString("thumbnail")));

                                        // 监听删除事件
                                        imgView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ((LinearLayout) imgView.getParent()).removeView(imgView);
                                            }
                                        });

                                        // 添加自定义数据
                                        imgView.setTag(object);

                                        // A tap opens the full-screen viewer with just this
                                        // image's local original.
                                        imgView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ImageChooserActivity.ImageItem[] imgs = new ImageChooserActivity.ImageItem[1];
                                                ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
                                                item.imageUrl = object.getString("localUrl");
                                                imgs[0] = item;

                                                ImageViewActivity.startActivity(getContext(), imgs, 0);
                                            }
                                        });

                                        // 获取添加按钮所在的行的索引
                                        int index = list.indexOfChild((View)
                                                e.getParent().getParent().getParent());

                                        // The add button's great-grandparent is the row that owns
                                        // the toolbar. Each image goes to index + 1 + i, so images
                                        // keep their selection order: with that row at 2, three
                                        // images land at 3, 4 and 5.
                                        ViewGroup.LayoutParams layoutParams =
                                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                        // 添加图片容器
                                        list.addView(imgView, index + 1 + i, layoutParams);

                                        // 隐藏所有工作栏
                                        closeToolbar();

                                        // 重新绑定工具栏监听
                                        imgView.findViewById(R.id.add).setOnClickListener(RichInputView.this);
                                        imgView.findViewById(R.id.addImage).setOnClickListener(RichInputView.this);
                                        imgView.findViewById(R.id.addVideo).setOnClickListener(RichInputView.this);
                                        imgView.findViewById(R.id.addText).setOnClickListener(RichInputView.this);

                                        // 更新 UI
                                        HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                                            @Override
                                            public void updateUI(Object... o) {
                                                // Scrolls so the new row's top is at the top of the
                                                // scroll view.
                                                scroll.scrollTo(0, (int) imgView.getY());
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /** 添加视频 */
    public void addVideo(final View e){
        VideoChooserActivity.startActivity((BaseActivity) getContext(), new VideoChooserActivity.Listener() {
            @Override
            public void onVideoFinish(final String videoUrl, final String imgUrl, final int width, final int height) {

                // Both keys are made before the task starts, so the uploads and the JSON entry use
                // the same paths.
                final String videoKey = OssService.getOssPathKey("mp4");
                final String imgKey = OssService.getOssPathKey("png");

                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                config.maskMessage = "正在上传";
                TaskUtil.execute((BaseActivity) getContext(), config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(final TaskUtil.CommonTask task) {
                        // Only the video upload reports progress; the preview image is uploaded
                        // with no listener.
                        boolean flag = OssService.upload(getContext(), videoUrl, videoKey, new OssService.UploadProgressListener() {
                            @Override
                            public void onProgress(int progress) {
                                task.setLoadText("上传 " + progress + "%");
                            }
                        });

                        // The preview image is uploaded only after the video succeeds, and either
                        // failure ends in null.
                        if(flag){
                            flag = OssService.upload(getContext(), imgUrl, imgKey, null);
                            if(flag){
                                JSONObject object = new JSONObject();
                                object.put("fileId", OssService.getOssPath(videoKey));
                                object.put("previewId", OssService.getOssPath(imgKey));
                                // The width and height come from the chooser and describe the
                                // preview image.
                                object.put("previewWidth", width);
                                object.put("previewHeight", height);
                                object.put("type", "media");
                                object.put("localUrl", videoUrl);

                                return object;
                            }
                        }

                        return null;
                    }

                    @Override
                    public void onPostExecute(Object ret) {

                        // Null means one of the two uploads failed, and the else branch shows the
                        // toast.
                        JSONObject object = (JSONObject) ret;
                        if(object != null){
                            // 创建视频的容器
                            final View videoView = LayoutInflater.from(getContext()).inflate(R.layout.common_richinput_view_video, null);
                            final ImageView img = videoView.findViewById(R.id.img);

                            // 设置缩略图
                            img.setImageURI(Uri.parse("file://" + imgUrl));

                            // 监听删除事件
                            videoView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ((LinearLayout) videoView.getParent())
                                            .removeView(videoView);
                                }
                            });

                            // 添加自定义数据
                            videoView.setTag(object);

                            // 获取添加按钮所在的行的索引
                            int index = list.indexOfChild(
                                    (View) e.getParent().getParent().getParent());

                            // A video row goes directly below the row whose toolbar was used.
                            ViewGroup.LayoutParams layoutParams =
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);

                            // 添加视频容器到布局
                            list.addView(videoView, index + 1, layoutParams);

                            // 隐藏所有工具栏
                            closeToolbar();

                            // 为新添加的工具栏绑定事件
                            videoView.findViewById(R.id.add).setOnClickListener(RichInputView.this);
                            videoView.findViewById(R.id.addImage).setOnClickListener(RichInputView.this);
                            videoView.findViewById(R.id.addVideo).setOnClickListener(RichInputView.this);
                            videoView.findViewById(R.id.addText).setOnClickListener(RichInputView.this);

                            // 为播放按钮绑定事件
                            videoView.findViewById(R.id.play).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Plays the local file, not the uploaded copy.
                                    VideoPlayerActivity.startActivity(getContext(), null, videoUrl);
                                }
                            });

                            // 更新 UI
                            HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                                @Override
                                public void updateUI(Object... o) {
                                    scroll.scrollTo(0, (int) videoView.getY());
                                }
                            });
                        }else{
                            Toast.makeText(getContext(), "上传失败请重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /** 添加文本 */
    public void addText(View e){
        // Text rows need no upload, so the row is inserted immediately.
        final View panel = LayoutInflater.from(getContext()).inflate(R.layout.common_richinput_view_text, null);

        // 文本输入框
        final EditText txt = panel.findViewById(R.id.txt);
        txt.setFocusable(true);
        txt.setFocusableInTouchMode(true);
        // Keeps the tag's "text" value equal to the field on every edit, so getContent can read
        // the tags without touching the EditText views.
        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // 绑定数据
                JSONObject object = (JSONObject) panel.getTag();
                object.put("text", txt.getText().toString());
            }
        });

        // The watcher reads the tag only when text changes, so it only needs the tag set before
        // the user types. Until then the entry holds just "type".
        final JSONObject object = new JSONObject();
        object.put("type", "text");

        // 绑定自定义数据
        panel.setTag(object);

        // 监听删除事件
        panel.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LinearLayout) panel.getParent())
                        .removeView(panel);
            }
        });

        // 获取添加按钮所在的行的索引
        int index = list.indexOfChild(
                (View) e.getParent().getParent().getParent());

        // Inserted directly below the row whose toolbar was used, as a single row at index + 1.
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // 添加文本容器到布局
        list.addView(panel, index + 1, layoutParams);

        // 隐藏所有工具栏
        closeToolbar();

        // 为新添加的工具栏绑定事件
        panel.findViewById(R.id.add).setOnClickListener(RichInputView.this);
        panel.findViewById(R.id.addImage).setOnClickListener(RichInputView.this);
        panel.findViewById(R.id.addVideo).setOnClickListener(RichInputView.this);
        panel.findViewById(R.id.addText).setOnClickListener(RichInputView.this);

        // 更新 UI
        HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... o) {
                // Focuses the new field so typing can start at once.
                scroll.scrollTo(0, (int) panel.getY());
                txt.requestFocus();
            }
        });
    }

    /** 关闭所有正在打开的工具栏 */
    private void closeToolbar(){
        // Shows the add button and hides the toolbar on every row in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            view.findViewById(R.id.add).setVisibility(VISIBLE);
            view.findViewById(R.id.toolbar).setVisibility(GONE);
        }
    }

    /** 获取文章内容 */
    public JSONArray getContent(){
        // Rows without a tag are skipped. A text, image and text sequence gives a three-element
        // array in that order, with each entry being the row's tag object.
        JSONArray arr = new JSONArray();
        for(int i = 0; i < list.getChildCount(); i++){
            View view = list.getChildAt(i);

            if(view.getTag() != null){
                arr.add(view.getTag());
            }
        }

        return arr;
    }

    /**
     * Reads the first view with the title id inside this layout.
     */
    public String getTitle(){
        EditText title = findViewById(R.id.title);
        return title.getText().toString();
    }
}
