/*
 * Loads one showcase by id and shows it as a list with a title row, followed by one row for each
 * text, image or video entry. onCreate shows the loading layout and requests
 * /project/show/info/v1. In the success callback it either closes with a toast when "object" is
 * null, or sets up the delete button, fills the list and hides the loading layout. A click on a
 * row opens an image gallery, a video player or the owner's user card, chosen by the row's "type".
 * The callback changes the response object in place: it adds type "title", replaces createTime
 * with a formatted string and adds a computed "height" to image entries.
 */
package com.obratra.project.exhibit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

public class ExhibitInfoActivity extends BaseActivity {

    /**
     * From the "exhibitId" extra, 0 if absent; sent as showId both to load the detail and to
     * delete it.
     */
    private long exhibitId;
    /**
     * Assigned only inside the success callback, so it stays null until the response arrives.
     */
    private JListView list;


    public static void startActivity(Context context, long exhibitId) {
        Intent intent = new Intent(context, ExhibitInfoActivity.class);
        intent.putExtra("exhibitId", exhibitId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_exhibit_info);

        this.exhibitId = getIntent().getLongExtra("exhibitId", 0);

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        final JSONObject formdata = new JSONObject();
        formdata.put("showId", exhibitId);

        final RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        Http.request(this, "/project/show/info/v1", formdata, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                // 加载项目展示详情
                final JSONObject data = response.getJSONObject("object");
                // A null "object" is taken to mean the showcase was removed; the return keeps the
                // rest of the callback from reading null data.
                if (data == null) {
                    Toast.makeText(ExhibitInfoActivity.this, "项目展示已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                new ViewModel(loadingLayout, data);
                // 初始化删除按钮
                JSONObject params = new JSONObject();
                params.put("showId", exhibitId);
                // The delete button gets the whole detail object and the same showId params as the
                // load request.
                Util.initDelete(getView(R.id.delete), data, "/project/show/delete/v1", params);

                // 初始化列表
                list = getView(R.id.list, JListView.class);
                list.setOnListClickListener(new JListView.OnListClickListener() {

                    @Override
                    public void onItemClick(View view, JSONObject item, int position) {
                        // The title row is the detail object itself, tagged "title" below; content
                        // rows keep their own "text", "img" or "media" type, and "text" has no
                        // case, so clicking text does nothing.
                        String type = item.getString("type");
                        switch (type) {
                            case "img": {
                                // 显示大图预览
                                String url = item.getString("url");
                                // Rebuilds the gallery from image entries only, so index counts
                                // among images and not among list rows; with content [text, img A,
                                // media, img B], clicking B gives images [A, B] and index 1.
                                JSONArray contentArray = data.getJSONArray("contentArray");
                                int index = 0;
                                List<ImageChooserActivity.ImageItem> images = new LinkedList<>();
                                for (int i=0; i<contentArray.size(); i++) {
                                    JSONObject content = contentArray.getJSONObject(i);
                                    if ("img".equals(content.getString("type"))) {
                                        ImageChooserActivity.ImageItem image = new ImageChooserActivity.ImageItem();
                                        image.imageUrl = content.getString("url");
                                        if (image.imageUrl.equals(url)) {
                                            // If two images share a URL, the later match
                                            // overwrites index, so the gallery opens on the last
                                            // one.
                                            index = images.size();
                                        }
                                        images.add(image);
                                    }
                                }
                                ImageViewActivity.startActivity(ExhibitInfoActivity.this,
                                        images.toArray(new ImageChooserActivity.ImageItem[images.size()]), index);
                                break;
                            }
                            case "media": {
                                // 播放视频
                                String previewUrl = item.getString("previewUrl");
                                String videoUrl = item.getString("url");
                                VideoPlayerActivity.startActivity(ExhibitInfoActivity.this, previewUrl, videoUrl);
                                break;
                            }

                            // Only the title row carries "owner", whose userId opens that user's
                            // card.
                            case "title": {
                                // 用户头像
                                JSONObject owner = item.getJSONObject("owner");
                                long userId = owner.getLongValue("userId");
                                UserCardActivity.startActivity(ExhibitInfoActivity.this, userId);
                                break;
                            }
                        }
                    }
                });

                // Must be set before parse so the click listener sees "title" for this row.
                data.put("type", "title");
                // After this, createTime holds a "yyyy-MM-dd" string instead of the numeric value.
                data.put("createTime", TimeUtil.format(data.getLongValue("createTime"), "yyyy-MM-dd"));
                // Every addItem in this callback passes false, and the adapter is notified once
                // after all rows are added.
                list.getAdapter().addItem(list.parse(data, R.layout.p_exhibit_info_title), false);
                list.setDividerHeight(0);

                // 添加内容
                JSONArray contentArray = data.getJSONArray("contentArray");
                for (int j=0; j<contentArray.size(); j++) {
                    JSONObject content = contentArray.getJSONObject(j);
                    // Entries whose type is not text, img or media are skipped and get no row.
                    switch (content.getString("type")) {
                        case "text": {
                            list.getAdapter().addItem(list.parse(content, R.layout.p_exhibit_info_text), false);
                            break;
                        }
                        case "img": {
                            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
                            Display display = manager.getDefaultDisplay();
                            // Screen width in pixels, used to scale each image to full width.
                            int width = display.getWidth();
                            float middleWidth = content.getFloatValue("middleWidth");
                            int middleHeight = content.getIntValue("middleHeight");
                            // Keeps the aspect ratio at screen width: width 1080, middleWidth 540
                            // and middleHeight 300 give ratio 0.5 and height 600.
                            float ratio = middleWidth / (float) width; // 图片较屏幕的缩放比
                            float height = (float)middleHeight / ratio;
                            // Stored on the content entry so the image row layout can read
                            // "height".
                            content.put("height", height);
                            list.getAdapter().addItem(list.parse(content, R.layout.p_exhibit_info_img), false);
                            break;
                        }
                        case "media": {
                            // 视频
                            list.getAdapter().addItem(list.parse(content, R.layout.p_exhibit_info_video), false);
                            break;
                        }
                    }
                }
                list.getAdapter().notifyDataSetChanged();
                // Hidden only after every row is in place; if "object" is null, the screen
                // finishes instead.
                loadingLayout.hideLoading();
            }
        });

    }
}
