/*
 * Shows a project's showcases as a paged list with a header row, an action bar that fades in on
 * scroll, and links to the detail, video and image views. getData sends projectId, nextIndex and
 * pageSize. On success it adds a header when the adapter is empty, turns each showcase into
 * display fields (formatted time, update flag, five image slots, video preview) and sets nextIndex
 * only when a full page came back. nextIndex also acts as a lock: it is zeroed when a request goes
 * out, so onScrollBottom asks for nothing more until the answer restores it, and onFailed restores
 * the offset that was sent. A ListRefresh event, which the create screen posts after a successful
 * publish, reloads from the first page.
 */
package com.obratra.project.exhibit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JListViewAdapter;

public class ExhibitListActivity extends BaseActivity {

    /**
     * From the "projectId" extra, 0 if absent; sent with every page request and handed to the
     * create screen.
     */
    private long projectId;
    private JListView list;
    /**
     * Hidden at the top of the list and faded in by onScroll once the header has scrolled past.
     */
    private View actionbar;
    /**
     * Taken from list once in onCreate; getData uses it to clear the list and to test for
     * emptiness.
     */
    private JListViewAdapter adapter;

    /**
     * A value of 0 means the first page, no further pages, or a page request that has not yet
     * answered. onScrollBottom loads more only
     * while this is above 0.
     */
    private long nextIndex = 0; // 下次请求的偏移量
    /**
     * Sent as nextSize; a reply with exactly this many items is what signals that another page may
     * exist.
     */
    private int pageSize = 20; // 一页分页尺寸


    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ExhibitListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_exhibit_list);

        this.projectId = getIntent().getLongExtra("projectId", 0);
        this.actionbar = getView(R.id.actionbar);

        // 加载项目展示列表
        this.list = getView(R.id.list, JListView.class);
        this.list.setScrollOptimize(true);
        this.adapter = list.getAdapter();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // Opens the detail screen with the item's showId, which that screen sends as
                // showId.
                ExhibitInfoActivity.startActivity(ExhibitListActivity.this, item.getLongValue("showId"));
            }

            @Override
            public void onItemPartClick(View view, JSONObject item, int position) {
                // A part bound with jvisible "hasVideo" is the video slot; any other part is taken
                // as an image slot.
                boolean hasVideo = ((JuicerView)view).getConfig().jvisible.equals("hasVideo");
                if (hasVideo) {
                    // 播放视频
                    JSONObject video = item.getJSONArray("mediaArray").getJSONObject(0);
                    VideoPlayerActivity.startActivity(ExhibitListActivity.this, video.getString("previewUrl"), video.getString("url"));

                } else {
                    // 大图预览
                    FrameLayout frameLayout = (FrameLayout) view;
                    JuicerView juicerView = (JuicerView)frameLayout.getChildAt(0);
                    JSONArray images = item.getJSONArray("imgArray");
                    // The image slot's first child is bound to "imageN"; removing "image" leaves
                    // N, so "image3" opens the gallery at index 3.
                    int startIndex = Integer.parseInt(juicerView.getConfig().jbind.replace("image", ""));

                    // The gallery gets the full imgArray, not only the five slots; slots 0 to 4
                    // are its first five entries, so N indexes it directly.
                    ImageChooserActivity.ImageItem[] imagesArray = new ImageChooserActivity.ImageItem[images.size()];
                    for (int i=0; i<imagesArray.length; i++) {
                        JSONObject image = images.getJSONObject(i);
                        imagesArray[i] = new ImageChooserActivity.ImageItem();
                        imagesArray[i].imageUrl = image.getString("url");
                        imagesArray[i].audioUrl = image.getString("imgAudioUrl");
                    }
                    ImageViewActivity.startActivity(ExhibitListActivity.this, imagesArray, startIndex);
                }
            }
        });
        this.list.setOnListScrollListener(new JListView.OnListScrollListener() {
            @Override
            public void onScrollTop() {
            }

            @Override
            public void onScrollBottom() {
                // Skips loading while a request is pending or the last page was short, both of
                // which leave nextIndex at 0.
                if (nextIndex > 0)
                    getData(false);
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int i1, int i2) {
                int scrollHeight = list.getScrollHeight();
                if (scrollHeight <= 0) {
                    actionbar.setVisibility(View.GONE);
                } else {
                    // The fade starts 160dp down and runs over 50 pixels; at 480 pixels for 160dp,
                    // a scroll of 505 gives alpha 0.5 and 530 gives 1.0.
                    final int dividerHeight = PixUtil.dip2px(ExhibitListActivity.this, 160);
                    // Between 1 and the threshold nothing changes, so the bar keeps whatever alpha
                    // and visibility it had last.
                    if (scrollHeight > dividerHeight) {
                        final int differ = 50; // 滑动差量
                        float alpha = (float) (scrollHeight - dividerHeight) / differ;
                        actionbar.setAlpha(alpha);
                        if (alpha <= 0) {
                            actionbar.setVisibility(View.GONE);
                        } else {
                            actionbar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // 加载项目展示列表
        getData(true);

        // 注册事件，当项目展示发布成功后，添加此项目展示
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            // Reloads from the first page, so a newly created showcase shows up.
            @Override
            public void onEventPost(Object o) {
                // 重新加载列表
                getData(true);
            }
        });

    }

    /**
     * A refresh resets the offset and empties the adapter before the request goes out, which also
     * lets the header be added again.
     */
    private void getData(boolean refresh) {
        if (refresh) {
            nextIndex = 0;
            adapter.clear(true);
        }

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        // The offset being requested is kept in params, and onFailed reads it back from there.
        params.put("nextIndex", nextIndex);
        params.put("nextSize", pageSize);
        // getData(true) ignores this lock, so a refresh can start even while a page request is
        // still pending.
        nextIndex = 0; // 请求返回前不再加载下一页

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        Http.request(this, "/project/user/show/list/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                // True on the first load or after a refresh cleared the list, so exactly one
                // header row comes first.
                if (adapter.isEmpty()) {
                    list.getAdapter().addItem(list.parse(new JSONObject(), R.layout.p_exhibit_list_header), false);
                }

                JSONArray exhibitArray = response.getJSONArray("list");
                for (int i=0; i<exhibitArray.size(); i++) {
                    JSONObject exhibit = exhibitArray.getJSONObject(i);
                    exhibit.put("createTime", TimeUtil.format(exhibit.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // isUpdate is true when appState is a non-empty string.
                    exhibit.put("isUpdate", !StringUtil.isEmpty(exhibit.getString("appState")));

                    JSONArray videoArray = exhibit.getJSONArray("mediaArray");
                    JSONArray imageArray = exhibit.getJSONArray("imgArray");
                    if (videoArray.isEmpty() && imageArray.isEmpty()) {
                        exhibit.put("hasMedias", false);
                    } else {
                        exhibit.put("hasMedias", true);
                    }

                    // Fills fixed slots image0 to image4 from middleUrl; with two images, slots 0
                    // and 1 are set and slots 2 to 4 are null with hasImage false.
                    for (int j=0; j<5; j++) {
                        if (imageArray.size() > j) {
                            JSONObject image = imageArray.getJSONObject(j);
                            exhibit.put("image" + j, image.getString("middleUrl"));
                            exhibit.put("hasImage" + j, true);
                        } else {
                            exhibit.put("image" + j, null);
                            exhibit.put("hasImage" + j, false);
                        }
                    }

                    // Only the first video's preview is shown, matching what onItemPartClick
                    // plays.
                    if (videoArray.isEmpty()) {
                        exhibit.put("hasVideo", false);
                    } else {
                        JSONObject video = videoArray.getJSONObject(0);
                        exhibit.put("videoUrl", video.getString("previewUrl"));
                        exhibit.put("hasVideo", true);
                    }

                    list.getAdapter().addItem(list.parse(exhibit, R.layout.p_exhibit_list_item), false);
                }
                list.getAdapter().notifyDataSetChanged();

                int count = exhibitArray.size();
                // A full page takes the server's next offset, and a short page ends paging; 20
                // items keep paging, 13 stop it. When the total is an exact multiple of 20, one
                // extra request returns an empty page, and that sets 0.
                if (count == pageSize) {
                    nextIndex = response.getIntValue("nextIndex");
                } else {
                    nextIndex = 0;
                }
            }

            @Override
            public boolean onFailed() {
                // 请求失败后可再次加载这一页
                nextIndex = params.getLongValue("nextIndex");
                return true;
            }
        });

    }

    /**
     * Opens the create screen for this project; the new showcase appears here through the
     * ListRefresh event, not through a result.
     */
    public void create(View view) {
        // 创建项目展示
        ExhibitCreateActivity.startActivity(this, projectId);
    }
}
