/*
 * Shows a tabbed feed of short videos: the activity first requests the category list, then builds
 * a pager with one ViewPagerFrame per category, passing the category name as the fragment's type
 * argument. Each frame owns a swipe list that pages through its category with a nextIndex cursor,
 * and adds a user header and banner row for one fixed category when its list is empty. Rows carry
 * canPlay and isPlaying flags so that only one row is marked playable at a time. Playing videos
 * are released on tab change, pause and refresh. Row taps open creation, voting, sharing or a
 * user's video list.
 */
package com.obratra.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.ShareUtil;
import com.obratra.app.util.UserService;
import com.obratra.im.setting.NightActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JListView;
import com.viewpagerindicator.TabPageIndicator;

public class ShowActivity extends AppCompatActivity {

    public static void startActivity(Context c) {
        c.startActivity(new Intent(c, ShowActivity.class));
    }

    /**
     * Must run before setContentView, because a theme set with setTheme only affects views
     * inflated after it; it also prepares HandlerUtil and the system bar look for the chosen day
     * or night mode.
     */
    private void initRawActivity() {
        HandlerUtil.init();
        // 设置：全屏布局、浅色导航栏
        View rootView = getWindow().getDecorView();
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // 设置：导航背景色
        ScreenUtil.setNavigationBackgroundColor(this, Color.WHITE);
        // 设置：全局日夜间模式
        final boolean nightMode = NightActivity.isNightMode();
        if (nightMode) {
            setTheme(R.style.NightTheme);
        } else {
            setTheme(R.style.DayTheme);
        }
        // 设置：状态栏字体样式（亮、暗）
        ScreenUtil.setStatusFontStyle(this, nightMode);
    }

    /**
     * Set only when the category request succeeds; the pager callbacks read it by position, so the
     * pager is built only after it is assigned.
     */
    private JSONArray categoryArray;
    private JEasyViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRawActivity();
        setContentView(R.layout.show);
        // 第一步：加载分类
        final LoadingLayout loadingLayout = findViewById(R.id.loading);
        // The spinner is hidden only inside the success callback, after the tab indicator has been
        // shown.
        loadingLayout.showLoading();
        final RequestConfig rc = new RequestConfig();
        rc.cache = true;
        Http.request(this, "/act/show/category/v1", null, rc, new Response() {
            @Override
            public void onSuccess(JSONObject data, String requestSign) {
                categoryArray = data.getJSONArray("categoryArray");
                final ViewPager viewPager = findViewById(R.id.pager);
                // 第二步：加载页面适配器
                pager = new JEasyViewPager(viewPager, categoryArray.size()) {
                    @Override
                    public Fragment getFragment(int position) {
                        return ShowActivity.ViewPagerFrame.newInstance(categoryArray.getJSONObject(position).getString("name"));
                    }

                    @Override
                    public String getTitle(int position) {
                        return categoryArray.getJSONObject(position).getString("name");
                    }

                    @Override
                    public void onPageSelected(int position, Fragment fragment) {
                        final ViewPagerFrame frame = (ViewPagerFrame) fragment;
                        // A frame loads its first page only when it is selected with an empty
                        // list, so returning to a loaded tab keeps its items; any video still
                        // playing from the previous tab is then stopped.
                        if (frame.isEmpty()) {
                            frame.getData(true);
                        }
                        Jzvd.releaseAllVideos();
                    }
                };
                final TabPageIndicator indicator = findViewById(R.id.indicator);
                // Binding must follow pager creation because the indicator reads its titles from
                // the adapter built just above.
                indicator.setViewPager(pager.getPager());
                indicator.setVisibility(View.VISIBLE);
                loadingLayout.hideLoading();
            }
        });
    }

    public void back(View v) {
        finish();
    }

    public void openMyVideo(View v) {
        Webapp.openProjectShowVideoList(this, UserService.getUid(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every player when the activity leaves the foreground so playback does not continue
        // behind other screens.
        Jzvd.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first; if it consumes it, the activity is not
        // finished.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * One category page; its type is the category name from the arguments and is sent as the
     * category filter on every list request.
     */
    public static class ViewPagerFrame extends Fragment {

        private String type;
        private ViewModel vm;
        private JSwipeListView list;
        /**
         * Last first-visible position seen by the scroll listener; the initial -1 makes the first
         * scroll event retag the items.
         */
        private int currFirstItem = -1;
        /**
         * Paging cursor returned by the server; reset to 0 on refresh and replaced after each
         * successful page.
         */
        private long nextIndex;

        public static Fragment newInstance(String type) {
            ViewPagerFrame instance = new ViewPagerFrame();
            Bundle b = new Bundle();
            b.putString("type", type);
            instance.setArguments(b);
            return instance;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            type = getArguments().getString("type");
            // 第一步：设置列表布局
            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist_3type);
            // 第二步：设置标准下拉列表
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.getListView().setDividerHeight(0);
            list.getListView().setScrollOptimize(true);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onPullRefresh() {
                    // Stops players before the list is cleared and reloaded from the first page.
                    JzvdStd.releaseAllVideos();
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    getData(false);
                }

                @Override
                public void onItemClick(View view, JSONObject viewData, int index) {

                }

                @Override
                public void onItemPartClick(View v, final JSONObject viewData, int index) {
                    switch (v.getId()) {
                        case R.id.createShow://创建作品
                            ShowCreateActivity.startActivity(getActivity());
                            break;
                        case R.id.vote://投票
                            // Voting happens only while the row still allows it; on success the
                            // row is locked, its like count is replaced by the server's value, and
                            // the whole list redraws.
                            if (viewData.getBooleanValue("canVote")) {
                                final JSONObject param = new JSONObject();
                                param.put("showId", viewData.getLongValue("showId"));
                                final RequestConfig rc = new RequestConfig();
                                rc.mask = true;
                                Http.request(getActivity(), "/act/show/vote/v2", param, rc, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject data, String requestSign) {
                                        viewData.put("canVote", false);
                                        viewData.put("likeNum", data.getIntValue("likeNum"));
                                        list.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                            break;
                        case R.id.share://分享
                        {
                            final String title = viewData.getString("title");
                            final long showId = viewData.getLongValue("showId");
                            final String url = Constants.getShowShareUrl(showId);
                            ShareUtil.share(getActivity(), title, "更多的工程视频，等你来看", url);
                        }
                        break;
                        default://显示视频列表
                        {
                            // Rows with an owner object take that user's id; otherwise the tapped
                            // view is one of the header's user slots, and its position among its
                            // siblings minus one selects the matching userId key, e.g. child index
                            // 3 reads userId2.
                            long showUid;
                            if (viewData.getJSONObject("owner") != null) {
                                showUid = viewData.getJSONObject("owner").getLongValue("userId");
                            } else {
                                // 头部用户位置对应的下标
                                final ViewGroup parent = (ViewGroup) v.getParent();
                                final int i = parent.indexOfChild(v) - 1;
                                showUid = viewData.getLongValue("userId" + i);
                            }
                            Webapp.openProjectShowVideoList(getActivity(), showUid);
                        }
                        break;
                    }
                }
            });
            list.getListView().setOnListScrollListener(new JListView.OnListScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Work is skipped unless the first visible position changed, since onScroll
                    // fires many times during one scroll.
                    if (currFirstItem == firstVisibleItem) {
                        return;
                    }
                    currFirstItem = firstVisibleItem;
                    // Marks only the row just below the first visible one as playable and clears
                    // every playing flag, e.g. firstVisibleItem 2 makes item 3 the only canPlay
                    // row.
                    int i = 0;
                    for (JListView.ListItem item : list.getAdapter().getData()) {
                        item.viewData.put("canPlay", i == firstVisibleItem + 1);
                        item.viewData.put("isPlaying", false);
                        i++;
                    }
                }

                @Override
                public void onScrollBottom() {
                    getData(false);
                }
            });
            return vm.getRootView();
        }

        /**
         * Loads one page for this category; a refresh first empties the adapter and rewinds
         * nextIndex so the request starts from the beginning, while a bottom scroll reuses the
         * stored cursor to append.
         */
        private void getData(boolean isRefresh) {
            list.showLoading();
            if (isRefresh) {
                list.getAdapter().clear(true);
                nextIndex = 0;
            }
            final JSONObject param = new JSONObject();
            param.put("category", type);
            param.put("nextIndex", nextIndex);
            final RequestConfig c = new RequestConfig();
            c.cache = true;
            c.setLoadingView(list);
            Http.request(getActivity(), "/act/show/list/v2", param, c, new Response() {
                @Override
                public void onSuccess(JSONObject data, String requestSign) {
                    // Header
                    if ("推荐".equals(type) && list.getAdapter().isEmpty()) {
                        final JSONObject viewData = new JSONObject();
                        // Each header slot is a fifth of the screen width, e.g. 216 px on a 1080
                        // px wide screen.
                        final int width = ScreenUtil.getScreenSize(getContext())[0] / 5;
                        viewData.put("width", width);
                        final JSONArray userArray = data.getJSONArray("userArray");
                        if (userArray != null) {
                            for (int i = 0; i < userArray.size(); i++) {
                                final JSONObject user = userArray.getJSONObject(i);
                                // User fields are flattened into numbered keys such as has0,
                                // nickName0 and userId0 so a single row layout can bind several
                                // users; the click handler reads userId back by the same index.
                                viewData.put("has" + i, true);
                                viewData.put("smallHeadUrl" + i, user.getString("smallHeadUrl"));
                                viewData.put("nickName" + i, user.getString("nickName"));
                                viewData.put("showId" + i, user.getLongValue("showId"));
                                viewData.put("userId" + i, user.getLongValue("userId"));
                            }
                            final JListView.ListItem item = list.parse(viewData, R.layout.show_header);
                            list.getAdapter().addItem(item, false);
                        }
                        // Banner
                        final String bannerUrl = data.getString("bannerUrl");
                        if (!StringUtil.isEmpty(bannerUrl)) {
                            final JSONObject bannerData = new JSONObject();
                            bannerData.put("bannerUrl", bannerUrl);
                            final JListView.ListItem bannerItem = list.parse(bannerData, R.layout.show_list_banner);
                            list.getAdapter().addItem(bannerItem, false);
                        }
                    }

                    // List
                    final int screenWidth = ScreenUtil.getScreenSize(getContext())[0];
                    // Keeps a 16:9 frame with integer division, e.g. 1080 px wide gives 9720 / 16
                    // = 607 px high.
                    final int videoHeight = screenWidth * 9 / 16;
                    final JSONArray showArray = data.getJSONArray("showArray");
                    for (int i = 0; i < showArray.size(); i++) {
                        final JSONObject show = showArray.getJSONObject(i);
                        // VideoView
                        show.put("videoImageUrl", show.getString("previewUrl"));
                        show.put("videoUrl", show.getString("url"));
                        show.put("videoHeight", videoHeight);
                        // 首个视频是可播放状态
                        if (i == 0) {
                            show.put("canPlay", true);
                            show.put("isPlaying", false);
                        }
                        // add
                        final JListView.ListItem item = list.parse(show, R.layout.show_list_item);
                        list.getAdapter().addItem(item, false);
                    }
                    // refresh
                    list.getAdapter().notifyDataSetChanged();
                    // finish
                    list.hideLoading();
                    // The cursor is stored after the rows are added, so the next bottom scroll
                    // requests the following page.
                    nextIndex = data.getLongValue("nextIndex");
                }
            });
        }

        /**
         * Used by the activity to decide whether a newly selected tab still needs its first load.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }

    }

}
