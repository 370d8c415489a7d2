/*
 * News screen that fetches the category list and builds one pager page per category. A top dialog
 * lets the user jump between categories, and a pop menu opens history, favourites and
 * subscriptions. The category named "订阅" gets a SubscriptViewPagerFrame; every other name gets a
 * ViewPagerFrame that sends that name as its query category. Pages do not load when created:
 * onPageSelected asks an empty page to load its first batch. After that, pull-to-refresh reloads
 * from the start, and reaching the bottom fetches the next batch using the nextIndex the server
 * returned last.
 */
package com.obratra.news;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.PopMenuView;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JGridLayout;
import com.valretro.juicer.view.JListView;
import com.viewpagerindicator.PageIndicator;

public class NewsActivity extends BaseActivity {
    /**
     * Null until the category request succeeds.
     */
    private JEasyViewPager pager;
    /**
     * Category objects in pager order; index i is both page i's title and the position picked
     * through label i in the switch dialog.
     */
    private JSONArray categoryArray;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);

        // The loading view stays up until the category response has been handled.
        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        // 获取新闻分类
        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/news/category/v1", null, config, new Response() {
            @Override
            public void onSuccess(JSONObject json, String timestamp) {
                // Kept in a field so the pager callbacks and openDownMenu can index into it later.
                categoryArray = json.getJSONArray("categoryArray");

                // 初始化新闻列表
                pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), categoryArray.size()) {
                    @Override
                    public Fragment getFragment(int position) {
                        String category = categoryArray.getJSONObject(position).getString("name");
                        // Matched by exact display name; any other name, including a variant of
                        // this one, gets an ordinary category list.
                        if (category.equals("订阅")) {
                            return SubscriptViewPagerFrame.newInstance();
                        } else {
                            return ViewPagerFrame.newInstance(category);
                        }
                    }

                    @Override
                    public String getTitle(int position) {
                        return categoryArray.getJSONObject(position).getString("name");
                    }

                    @Override
                    public void onPageSelected(int position, Fragment fragment) {
                        String category = categoryArray.getJSONObject(position).getString("name");
                        if (category.equals("订阅")) {
                            // The cast relies on getFragment having created this type for the same
                            // name at this position.
                            SubscriptViewPagerFrame subscriptViewPagerFrame = (SubscriptViewPagerFrame) fragment;
                            // 当前显示的缓存界面是否为空
                            if (subscriptViewPagerFrame.isEmpty()) subscriptViewPagerFrame.getData(true);
                        } else {
                            ViewPagerFrame viewPagerFrame = (ViewPagerFrame) fragment;
                            // 当前显示的缓存界面是否为空
                            if (viewPagerFrame.isEmpty()) viewPagerFrame.getData(true);
                        }
                    }
                };

                // 绑定标题
                getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
                // The indicator is shown only once it is bound to the pager.
                getView(R.id.indicator).setVisibility(View.VISIBLE);

                // 更多菜单
                String[] menuItems = new String[] {"阅读历史", "收藏文章", "订阅号"};
                PopMenuView menuView = getView(R.id.menu, PopMenuView.class);
                menuView.addMenuItem(menuItems);
                // Icons follow the same order as menuItems.
                menuView.addMenuIcon(new int[] {R.drawable.news_history, R.drawable.news_favorite, R.drawable.news_author});
                menuView.setOnMenuItemClickListener(new PopMenuView.OnMenuItemClickListener() {
                    @Override
                    public void onItemClick(String text) {
                        // Dispatches on the item text, so these cases must match the menuItems
                        // strings exactly.
                        switch (text) {
                            case "阅读历史":
                                Webapp.openNewsHistory(NewsActivity.this);
                                break;
                            case "收藏文章":
                                Webapp.openNewsFavorite(NewsActivity.this);
                                break;
                            case "订阅号":
                                Webapp.openNewsSubscript(NewsActivity.this);
                                break;
                        }
                    }
                });

                // 隐藏加载
                loadingLayout.hideLoading();
            }
        });
    }

    /**
     * Does nothing until the categories have arrived. Otherwise it fills the dialog grid with one
     * 64×28 dp label per category, each with a 6 dp margin on every side, and stores the category
     * index as the label's tag.
     */
    public void openDownMenu(View from) {
        if (categoryArray != null) {
            Dialog dialog = DialogUtil.createTopDialog(this, R.layout.news_switch, ViewGroup.LayoutParams.WRAP_CONTENT);
            JGridLayout grid = dialog.getWindow().getDecorView().findViewById(R.id.grid);
            for (int i = 0; i < categoryArray.size(); i++) {
                TextView category = new TextView(this);
                category.setText(categoryArray.getJSONObject(i).getString("name"));
                category.setTextSize(12);
                category.setGravity(Gravity.CENTER);
                category.setBackgroundResource(R.drawable.bubble_receiver_selector);
                category.setTag(i);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = PixUtil.dip2px(this, 64);
                params.height = PixUtil.dip2px(this, 28);
                int pad = PixUtil.dip2px(this, 6);
                params.setMargins(pad, pad, pad, pad);
                grid.addView(category, params);

                category.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The tag is the loop index, which is also the pager position.
                        int position = (int) v.getTag();
                        // false switches pages without the scroll animation.
                        pager.getPager().setCurrentItem(position, false);   // 跳转到指定分类
                    }
                });
            }
            dialog.show();
        }
    }

    /**
     * List page for one ordinary category; type holds the category name sent with each request.
     */
    public static class ViewPagerFrame extends Fragment {
        private String type;
        private ViewModel vm;
        private JSwipeListView list;
        /**
         * Paging cursor: 0 for the first batch, then whatever value the server returned last.
         */
        private long nextIndex;
        private boolean loadData;

        public static Fragment newInstance(String category) {
            Fragment fragment = new ViewPagerFrame();
            Bundle bundle = new Bundle();
            bundle.putString("type", category);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            type = getArguments().getString("type");
            loadData = getArguments().getBoolean("loadData", false);
            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    // 打开新闻页面
                    String newsId = data.getString("newsId");
                    Webapp.openNews(getActivity(), newsId);
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    getData(false);
                }
            });
            return vm.getRootView();
        }

        /**
         * clear true empties the list and restarts paging from index 0; false appends the next
         * batch after the current rows.
         */
        private void getData(final boolean clear) {
            // Shown before the request; onSuccess hides it after the rows are added.
            list.showLoading();

            // 加入到列表前进行清空数据
            if (clear) {
                list.getAdapter().clear(true);
                nextIndex = 0;
            }

            JSONObject params = new JSONObject();
            params.put("category", type);
            params.put("nextIndex", nextIndex);

            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);

            // The response carries newsArray, a batch of items, and nextIndex for the following
            // page.
            Http.request(getActivity(), "/news/list/v1", params, config, new Response() {
                @Override
                public void onSuccess(JSONObject json, String timestamp) {
                    // 追加新闻数据
                    JSONArray newsArray = json.getJSONArray("newsArray");
                    for (int i = 0; i < newsArray.size(); i++) {
                        JSONObject news = newsArray.getJSONObject(i);

                        // 如果阅读数达到10万就为10万+
                        long readNum = news.getLongValue("readNum");
                        // Counts of 100000 and above are replaced by the text "10万+", e.g. 123456;
                        // a count of 99999 stays a number.
                        if (readNum >= 100000) {
                            news.put("readNum", "10万+");
                        }

                        // 如果存在原文就显示原文
                        String infoUrl = news.getString("infoUrl");
                        // hasInfoUrl is added only when infoUrl is non-empty, so other items have
                        // no such key.
                        if (!StringUtil.isEmpty(infoUrl)) news.put("hasInfoUrl", true);

                        JListView.ListItem item = list.parse(news, R.layout.news_list_item);
                        // Items are added without notifying; the single notifyDataSetChanged after
                        // the loop refreshes the list once per batch.
                        list.getAdapter().addItem(item, false);
                    }
                    list.getAdapter().notifyDataSetChanged();

                    // 隐藏加载视图
                    list.hideLoading();

                    // Saved for the next onScrollBottom call.
                    nextIndex = json.getLongValue("nextIndex");
                }
            });
        }

        /**
         * onPageSelected uses this to decide whether the page still needs its first load.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }

    /**
     * Subscription page with the same paging as ViewPagerFrame but no category. It also has a
     * header row of accounts, rebuilt on every fresh load.
     */
    public static class SubscriptViewPagerFrame extends Fragment {
        private ViewModel vm;
        private JSwipeListView list;
        private long nextIndex;
        private boolean loadData;
        private JEachView header;

        public static Fragment newInstance() {
            Fragment fragment = new SubscriptViewPagerFrame();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            loadData = getArguments().getBoolean("loadData", false);
            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    // 打开新闻页面
                    String newsId = data.getString("newsId");
                    Webapp.openNews(getActivity(), newsId);
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    getData(false);
                }
            });
            return vm.getRootView();
        }

        private void getData(final boolean clear) {
            list.showLoading();

            // 加入到列表前进行清空数据
            if (clear) {
                list.getAdapter().clear(true);
                nextIndex = 0;
            }

            JSONObject params = new JSONObject();
            params.put("nextIndex", nextIndex);

            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);

            Http.request(getActivity(), "/news/subscribe/v1", params, config, new Response() {
                @Override
                public void onSuccess(JSONObject json, String timestamp) {
                    // The header is rebuilt only when the list was cleared; appending a later page
                    // leaves it as it is.
                    if (clear) {
                        if (header != null) {
                            // The old header is removed first, so repeated refreshes do not stack
                            // headers.
                            list.getListView().removeHeaderView(header);
                            header = null;
                        }

                        // Adds a final entry with no accountId, which opens the account list; its
                        // logoUrl holds a drawable resource id rather than a URL.
                        JSONObject addAuthor = new JSONObject();
                        addAuthor.put("name", "订阅号");
                        addAuthor.put("logoUrl", R.drawable.news_subscript_add);
                        json.getJSONArray("accountArray").add(addAuthor);

                        // The header is bound to the whole response, including the account list
                        // with the added entry.
                        ViewModel vm = new ViewModel(getContext(), R.layout.news_subscript_header, json);
                        header = ((JEachView) vm.getRootView());
                        header.setOnItemClickListener(new JEachView.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position, JSONObject itemData) {
                                String accountId = itemData.getString("accountId");
                                // An empty accountId marks the added entry.
                                if (StringUtil.isEmpty(accountId)) {
                                    Webapp.openNewsAuthorList(getActivity());
                                } else {
                                    Webapp.openNewsAuthor(getActivity(), accountId);
                                }
                            }
                        });

                        // 每项宽度为屏幕宽度的五分之一
                        for (int i = 0; i < header.getChildCount(); i++) {
                            // Each item gets one fifth of the screen width, e.g. 1080 px gives 216
                            // px, so five items fill a row.
                            header.getChildAt(i).getLayoutParams().width = ScreenUtil.getScreenSize(getContext())[0] / 5;
                        }

                        // Added as a list header, so it scrolls together with the news rows below
                        // it.
                        list.getListView().addHeaderView(header);
                    }

                    // 追加新闻数据
                    JSONArray newsArray = json.getJSONArray("newsArray");
                    for (int i = 0; i < newsArray.size(); i++) {
                        JSONObject news = newsArray.getJSONObject(i);

                        // 如果阅读数达到10万就为10万+
                        long readNum = news.getLongValue("readNum");
                        if (readNum >= 100000) {
                            news.put("readNum", "10万+");
                        }

                        // 如果存在原文就显示原文
                        String infoUrl = news.getString("infoUrl");
                        if (!StringUtil.isEmpty(infoUrl)) {
                            news.put("hasInfoUrl", true);
                        }

                        JListView.ListItem item = list.parse(news, R.layout.news_list_item);
                        list.getAdapter().addItem(item, false);
                    }
                    list.getAdapter().notifyDataSetChanged();

                    // 隐藏加载视图
                    list.hideLoading();

                    // Same cursor rule as the category pages: the next onScrollBottom continues
                    // from this value.
                    nextIndex = json.getLongValue("nextIndex");
                }
            });
        }

        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }
}
