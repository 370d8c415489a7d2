/*
 * Shows a record's attachments in three sections: a grid of image thumbnails, a grid of video
 * previews and a list of files. render clears the three containers, then passes each entry of
 * imgArray, fileArray and mediaArray to addImage, addFile and addVideo. Each of those inflates a
 * cell or row, stores in the view's tag what its click handler needs, and calls refreshUI so that
 * a section is shown only while its container has children. Clicks open the image viewer, video
 * player or file download screen. As a JuicerView it only displays: it adds nothing to form data
 * and returns no value or validation result.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.util.Util;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.net.URLDecoder;

public class JAttachView extends LinearLayout implements JuicerView{
    private LayoutInflater inflater;
    private GridLayout imageList;
    private GridLayout videoList;
    private LinearLayout fileList;
    private JuicerViewConfig cfg;
    private int top;
    private View bottomLine;
    private View topLine;

    public JAttachView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and then added with MATCH_PARENT width and
        // WRAP_CONTENT height, so these params replace whatever the layout root declared.
        View view = inflater.inflate(R.layout.jview_detail_attach_view,null);
        this.addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // In the layout editor preview only the inflated layout is shown. The config, child
        // lookups and refreshUI run only on a device, and every later method relies on the fields
        // set here being non-null.
        if(!this.isInEditMode()){
            this.cfg = JuicerViewManager.getJviewConfig(this,attrs,R.styleable.JAttachView);
            this.top = PixUtil.dip2px(getContext(), 8);
            this.imageList = (GridLayout) view.findViewById(R.id.imageList);
            this.fileList = (LinearLayout) view.findViewById(R.id.fileList);
            this.videoList = (GridLayout) view.findViewById(R.id.videoList);
            topLine = view.findViewById(R.id.topLine);
            bottomLine = view.findViewById(R.id.bottomLine);
            // Styleable index 1 is read as a boolean with default false; when it is true, both
            // separator lines are removed from the layout.
            boolean hidenLine = AttrUtil.getAttribute(context,attrs,R.styleable.JAttachView,1,false);
            if(hidenLine){
                topLine.setVisibility(GONE);
                bottomLine.setVisibility(GONE);
            }
            // No items have been added yet, so this call hides all three panels.
            this.refreshUI();
        }
    }

    /**
     * Checks all three containers on every call: GONE for zero children, VISIBLE otherwise.
     * Because of this, after render clears everything, adding a single item also re-hides the
     * panels whose containers stayed empty.
     */
    private void refreshUI() {
        if(imageList.getChildCount()<=0){
            this.findViewById(R.id.imagePanel).setVisibility(View.GONE);
        }else{
            this.findViewById(R.id.imagePanel).setVisibility(View.VISIBLE);
        }
        if(fileList.getChildCount()<=0){
            this.findViewById(R.id.filePanel).setVisibility(View.GONE);
        }else{
            this.findViewById(R.id.filePanel).setVisibility(View.VISIBLE);
        }
        if(videoList.getChildCount()<=0){
            this.findViewById(R.id.videoPanel).setVisibility(View.GONE);
        }else{
            this.findViewById(R.id.videoPanel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one thumbnail cell. smallUrl is only loaded into the cell, while url and audioUrl go
     * into an ImageItem kept as the view's tag for the full-screen viewer. The audio marker is
     * shown only when audioUrl is non-empty.
     */
    public void addImage(String smallUrl,String url,String audioUrl){
        ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
        item.imageUrl = url;
        item.audioUrl = audioUrl;

        View view = inflater.inflate(R.layout.jview_detail_attach_view_image,null);

        // Glide is given the application context, so the load is tied to the application rather
        // than to the hosting activity.
        Glide.with(getContext().getApplicationContext()).load(smallUrl).into((ImageView) view.findViewById(R.id.image));
        view.findViewById(R.id.audio).setVisibility(StringUtil.isEmpty(item.audioUrl)?GONE:VISIBLE);

        // The cell side is a third of the screen width after removing 24 dp. For a screen the
        // helpers map to 360 dp, (360 - 24) / 3 = 112 dp, which is converted back to pixels.
        // Integer division drops any remainder.
        int screenWidth = ScreenUtil.getScreenSize(getContext())[0];
        screenWidth = PixUtil.px2dip(getContext(), screenWidth);
        screenWidth -= 24;
        screenWidth = screenWidth/3;
        int imgSize = PixUtil.dip2px(getContext(), screenWidth);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize,imgSize);

        this.imageList.addView(view,param);
        view.setTag(item);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the list from the tags of all current cells in grid order, so the
                // viewer receives every image plus the index of the clicked one. currImage stays 0
                // if the clicked view is not found. Only addImage adds children to imageList, so
                // each tag is an ImageItem.
                ImageChooserActivity.ImageItem[] imageItems = new ImageChooserActivity.ImageItem[imageList.getChildCount()];
                int currImage = 0;
                for(int i=0;i<imageItems.length;i++){
                    imageItems[i] = (ImageChooserActivity.ImageItem) imageList.getChildAt(i).getTag();
                    if(v == imageList.getChildAt(i)){
                        currImage = i;
                    }
                }
                ImageViewActivity.startActivity(v.getContext(), v, imageItems,currImage);
            }
        });
        this.refreshUI();
    }

    /**
     * Adds one video cell, sized like the image cells. The preview and video URLs are kept in a
     * JSON tag and read back on click to start the player.
     */
    public void addVideo(String previewUrl,String url){

        View view = inflater.inflate(R.layout.jview_detail_attach_view_video,null);
        Glide.with(getContext().getApplicationContext()).load(previewUrl).into((ImageView) view.findViewById(R.id.image));

        int screenWidth = ScreenUtil.getScreenSize(getContext())[0];
        screenWidth = PixUtil.px2dip(getContext(), screenWidth);
        screenWidth -= 24;
        screenWidth = screenWidth/3;
        int imgSize = PixUtil.dip2px(getContext(), screenWidth);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize,imgSize);

        this.videoList.addView(view,param);
        JSONObject tag = new JSONObject();
        tag.put("thumbnailUrl",previewUrl);
        tag.put("videoUrl",url);
        view.setTag(tag);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject tag = (JSONObject) v.getTag();
                VideoPlayerActivity.startActivity(v.getContext(), v, tag.getString("thumbnailUrl"), tag.getString("videoUrl"));
            }
        });
        this.refreshUI();
    }

    /**
     * Adds one file row with an icon chosen from the URL, the decoded name and the formatted size.
     * The tag holds the URL and the decoded name for the download screen. URLDecoder turns
     * "a%20b.pdf" into "a b.pdf" and also turns "+" into a space; a malformed percent escape
     * throws IllegalArgumentException.
     */
    public void addFile(String fileName,long fileSize,String url){
        fileName = URLDecoder.decode(fileName);
        View view = inflater.inflate(R.layout.jview_detail_attach_view_file,null);
        int iconRID = Util.getFileIcon(url);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(iconRID);
        TextView filename = (TextView) view.findViewById(R.id.filename);
        filename.setText(fileName);
        TextView fileLength = (TextView) view.findViewById(R.id.fileLength);
        fileLength.setText(StringUtil.formatFileSize(fileSize));
        this.fileList.addView(view);
        JSONObject tag = new JSONObject();
        tag.put("fileUrl",url);
        tag.put("fileName",fileName);
        view.setTag(tag);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject tag = (JSONObject) v.getTag();
                FileDownActivity.startActivity(v.getContext(), tag.getString("fileUrl"), tag.getString("fileName"));
            }
        });

        this.refreshUI();
    }

    @Override
    public void render(JSONObject root, boolean isList) {
        // Clearing first means render can be called again on the same view without duplicating
        // items.
        imageList.removeAllViews();
        this.fileList.removeAllViews();
        this.videoList.removeAllViews();

        JSONArray imgJ = root.getJSONArray("imgArray");
        if(imgJ!=null){
            for(int i=0;i<imgJ.size();i++){
                JSONObject img = imgJ.getJSONObject(i);
                this.addImage(img.getString("smallUrl"),img.getString("url"),img.getString("imgAudioUrl"));
            }
        }
        JSONArray fileJ = root.getJSONArray("fileArray");
        if(fileJ!=null){
            for(int i=0;i<fileJ.size();i++){
                JSONObject file = fileJ.getJSONObject(i);
                // getLongValue yields 0 when size is absent, so the row then shows a zero size.
                this.addFile(file.getString("fileName"),file.getLongValue("size"),file.getString("url"));
            }
        }
        JSONArray videoJ = root.getJSONArray("mediaArray");
        if(videoJ!=null){
            for(int i=0;i<videoJ.size();i++){
                JSONObject video = videoJ.getJSONObject(i);
                this.addVideo(video.getString("previewUrl"),video.getString("url"));
            }
        }
        // The whole view is hidden when none of the three arrays has entries, including when all
        // of them are missing from root.
        if((imgJ==null || imgJ.isEmpty()) && (fileJ==null || fileJ.isEmpty()) && (videoJ==null || videoJ.isEmpty())){
            this.setVisibility(View.GONE);
        }else{
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    /**
     * Adds nothing, because this view holds no editable value.
     */
    @Override
    public void toFormData(JSONObject dataJ) {

    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

}
