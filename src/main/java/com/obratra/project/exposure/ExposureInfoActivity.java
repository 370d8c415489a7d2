/*
 * Shows one exposure fetched by id from "/project/problem/info/v1" with caching on. On success the
 * record gets derived flags, is bound to the loading layout through a ViewModel, and its delete
 * button is wired. A single list is then filled with a title row, followed by one row for each
 * contentArray entry, picked by its "type". Clicking an image row opens every image of the record
 * in a viewer, starting at the one clicked. Clicking a media row opens the video player. When the
 * response has no "object", a toast is shown and the screen finishes.
 */
package com.obratra.project.exposure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

public class ExposureInfoActivity extends BaseActivity {

    /**
     * Read from the "exposureId" extra, 0 when absent; sent as "problemId" both to the info
     * request and to the delete call.
     */
    private long exposureId;
    /**
     * Only assigned inside the success callback, so it stays null until the info response arrives.
     */
    private JListView list;

    public static void startActivity(Context ctx, long exposureId) {
        Intent intent = new Intent(ctx, ExposureInfoActivity.class);
        intent.putExtra("exposureId", exposureId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_exposure_info);

        exposureId = getIntent().getLongExtra("exposureId", 0);

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        final JSONObject formdata = new JSONObject();
        formdata.put("problemId", exposureId);

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/project/problem/info/v1", formdata, config, new Response() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                // A null "object" is taken as the record no longer existing and leads to the else
                // branch.
                final JSONObject exposure = obj.getJSONObject("object");
                if (exposure != null) {
                    // Both flags are added before the ViewModel binds the object so its bindings
                    // can read them. A missing or zero "fine" gives getIntValue 0, so hasFine is
                    // false.
                    exposure.put("hasOther", !StringUtil.isEmpty(exposure.getString("other")));
                    exposure.put("hasFine", exposure.getIntValue("fine") > 0);

                    new ViewModel(loadingLayout, exposure);

                    // Delete gets its own object holding only problemId rather than the whole
                    // record.
                    final JSONObject params = new JSONObject();
                    params.put("problemId", exposureId);
                    Util.initDelete(getView(R.id.delete), exposure, "/project/problem/delete/v1", params);

                    list = getView(R.id.list, JListView.class);
                    list.setDividerHeight(0);
                    list.setOnListClickListener(new JListView.OnListClickListener() {
                        @Override
                        public void onItemClick(View parentView, JSONObject item, int position) {
                            // Only "img" and "media" rows react; "text" rows and the title row,
                            // whose type is set to "title" below, do nothing on click.
                            switch (item.getString("type")) {
                                case "text":
                                    break;
                                case "img": {
                                    // The selected index is the clicked image's position among
                                    // image entries only. Before each add, urls.size() is that
                                    // image's position. For contentArray [text, img A, media, img
                                    // B], clicking B gives urls [A, B] and selected 1. If one url
                                    // appears twice, the last match wins.
                                    final String currentImage = item.getString("url");
                                    final List<ImageChooserActivity.ImageItem> urls = new LinkedList<>();
                                    final JSONArray contentArray = exposure.getJSONArray("contentArray");
                                    int selected = 0;
                                    for (int index=0; index<contentArray.size(); index++) {
                                        final JSONObject content = contentArray.getJSONObject(index);
                                        if ("img".equals(content.getString("type"))) {
                                            final ImageChooserActivity.ImageItem image = new ImageChooserActivity.ImageItem();
                                            image.imageUrl = content.getString("url");

                                            if (image.imageUrl.equals(currentImage)) selected = urls.size();
                                            urls.add(image);
                                        }
                                    }
                                    ImageViewActivity.startActivity(ExposureInfoActivity.this, urls.toArray(new ImageChooserActivity.ImageItem[urls.size()]), selected);
                                } break;
                                case "media":
                                    VideoPlayerActivity.startActivity(ExposureInfoActivity.this, item.getString("previewUrl"), item.getString("url"));
                                    break;
                            }
                        }
                    });

                    // These changes happen after the ViewModel was created and modify the record
                    // in place. "type" is overwritten so the title row is dispatched like the
                    // content rows, and createTime becomes a formatted date string.
                    exposure.put("type", "title");
                    exposure.put("createTime", TimeUtil.format(exposure.getLongValue("createTime"), "yyyy-MM-dd"));
                    // Every addItem passes false, and a single notifyDataSetChanged runs once the
                    // loop ends.
                    list.getAdapter().addItem(list.parse(exposure, R.layout.p_exposure_info_title), false);

                    JSONArray content = exposure.getJSONArray("contentArray");
                    for (int i=0; i<content.size(); i++) {
                        JSONObject contentItem = content.getJSONObject(i);
                        switch (contentItem.getString("type")) {
                            case "text": {
                                list.getAdapter().addItem(list.parse(contentItem, R.layout.p_exposure_info_text), false);
                            } break;
                            case "img": {
                                // Height scales the image to the screen width, keeping its aspect
                                // ratio. With middleWidth 540 on a 1080 screen, rate is 0.5, so a
                                // middleHeight of 300 gives height 600. The screen width is read
                                // again for each image.
                                int screenWidth = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
                                float rate = contentItem.getFloatValue("middleWidth") / screenWidth;
                                contentItem.put("height", contentItem.getIntValue("middleHeight") / rate);
                                list.getAdapter().addItem(list.parse(contentItem, R.layout.p_exposure_info_img), false);
                            } break;
                            case "media": {
                                list.getAdapter().addItem(list.parse(contentItem, R.layout.p_exposure_info_video), false);
                            } break;
                        }
                    }
                    list.getAdapter().notifyDataSetChanged();

                    // Loading is hidden only once the list is filled; in the null branch the
                    // activity finishes instead.
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(ExposureInfoActivity.this, "曝光信息已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
