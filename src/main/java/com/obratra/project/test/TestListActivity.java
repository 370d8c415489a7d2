/*
 * Shows a project's test records in two swipeable tabs, each a paged, pull-to-refresh list
 * fragment. The first tab requests with no type and the second with type "owner". The activity
 * reads the project id from its launch intent and passes it to each fragment through arguments. A
 * fragment loads its first page when its tab is selected while still empty, and loads later pages
 * when scrolled to the bottom. A list refresh event makes the activity ask every page to reload
 * from the start. The create action lets the user pick a test kind and opens the matching creation
 * screen, checking the project location first for concrete blocks.
 */
package com.obratra.project.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.Util;
import com.obratra.project.ProjectInfoActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class TestListActivity extends BaseActivity {
    protected static final String tag = TestListActivity.class.getName();
    private long projectId;
    private JEasyViewPager pager;

    /**
     * Starts the list for a project; onCreate reads the id back under the same "projectId" key and
     * falls back to 0 when it is absent.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, TestListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.p_test_list);

        this.projectId = getIntent().getLongExtra("projectId", 0L);
        // The pager holds two pages, and getFragment picks each page's type from the two-element
        // array by position, so the page count and the array length must stay equal.
        this.pager = new JEasyViewPager(this.getView(R.id.pager, ViewPager.class), 2) {
            @Override
            public Fragment getFragment(int position) {
                String[] types = new String[]{null, "owner"};
                return ViewPagerFrame.newInstance(projectId, types[position]);
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                // Loads lazily: a tab requests data only when selected while its list is empty, so
                // going back to a loaded tab keeps its rows and paging position.
                ViewPagerFrame frame = (ViewPagerFrame) fragment;
                if (frame.isEmpty()) {
                    frame.getData(true);
                }
            }
        };

        // Binds the tab indicator to the same ViewPager so that swipes and the indicator stay in
        // step.
        this.getView(R.id.indicator, PageIndicator.class).setViewPager(this.pager.getPager());
        this.addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                // On a list refresh event, each page's data is requested again with reset,
                // clearing its rows and cursor.
                for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                    ((ViewPagerFrame) pager.getAdapter().getItem(i)).getData(true);
                }
            }
        });
    }

    public void tab(View view) {
        // The clicked view's position among its parent LinearLayout's children is used as the page
        // index, so tab views must sit in page order (0 for all, 1 for owner); the switch has no
        // animation.
        int index = ((LinearLayout) view.getParent()).indexOfChild(view);
        pager.getPager().setCurrentItem(index, false);
    }

    public void help(View view) {
        WebActivity.startActivity(this, "http://www.tutorial-site.example/tutorial/index-app-test.html");
    }

    public void create(View view) {
        // The selection is dispatched by label text, so the strings in the switch must match the
        // array entries exactly.
        DialogUtil.list(this, "选择试验类型", new String[]{"通用", "砼试块", "砂浆试块"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int position, final String label) {
                switch (label) {
                    case "通用":
                        TestCreateGeneralActivity.startActivity(TestListActivity.this, projectId);
                        break;
                    case "砂浆试块":
                        TestCreateShajiangActivity.startActivity(TestListActivity.this, projectId);
                        break;
                    case "砼试块": {
                        // concrete tests need the project location, so check it first
                        JSONObject req = new JSONObject();
                        req.put("projectId", projectId);
                        // The project info request is cached and masks the screen while it is in
                        // flight.
                        RequestConfig cfg = new RequestConfig();
                        cfg.cache = true;
                        cfg.mask = true;
                        Http.request(TestListActivity.this, "/project/info/v1", req, cfg, new Response() {
                            @Override
                            public void onSuccess(JSONObject rsp, String msg) {
                                JSONObject project = rsp.getJSONObject("project");
                                // With no location set, the user either goes to the project info
                                // screen, which also closes this list, or gets a short toast; in
                                // both cases the concrete creation screen is not opened.
                                if (StringUtil.isEmpty(project.getString("location"))) {
                                    DialogUtil.confirm(TestListActivity.this, "需要定位项目地点才可使用该功能, 是否前往设置?", new DialogUtil.OnConfirmListener() {
                                        @Override
                                        public void onConfirm(boolean confirmed) {
                                            if (confirmed) {
                                                ProjectInfoActivity.startActivity(TestListActivity.this, projectId);
                                                TestListActivity.this.finish();
                                            } else {
                                                Toast.makeText(TestListActivity.this, "请先设置项目地点", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    return;
                                }
                                TestCreateTongActivity.startActivity(TestListActivity.this, projectId);
                            }
                        });
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the unread message counts for the "test" category, shown in the views with ids
        // all and owner, each time the screen comes back.
        Util.showAppMsgCount(this, projectId, "test", R.id.all, R.id.owner);
    }

    /**
     * One tab's list. Paging state lives in nextIndex: 0 means either start from the first page or
     * no further pages, and a positive value is the cursor sent for the next page.
     */
    public static class ViewPagerFrame extends Fragment {
        private ViewModel vm;
        private JSwipeListView list;
        private long projectId;
        private String type;
        private long nextIndex = 0L;
        private int pageSize = 20;

        public static Fragment newInstance(long projectId, String type) {
            Fragment fragment = new ViewPagerFrame();
            Bundle args = new Bundle();
            args.putString("type", type);
            // The id and type travel in the fragment arguments, which onCreateView reads back; a
            // null type is stored and sent as null.
            args.putLong("projectId", projectId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            this.type = this.getArguments().getString("type");
            this.projectId = this.getArguments().getLong("projectId", 0L);
            this.vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            this.list = this.vm.getView(R.id.list, JSwipeListView.class);
            this.list.getListView().setSelector(R.color.transparent);
            this.list.getListView().setDividerHeight(0);
            this.list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    // Opens the detail screen for the item's testType; other values open nothing,
                    // yet the item is still marked as seen below.
                    switch (item.getString("testType")) {
                        case "concrete":
                            TestInfoTongActivity.startActivity(getContext(), item.getLongValue("testId"));
                            break;
                        case "mortar":
                            TestInfoShajiangActivity.startActivity(getContext(), item.getLongValue("testId"));
                            break;
                        case "common":
                            TestInfoGeneralActivity.startActivity(getContext(), item.getLongValue("testId"));
                            break;
                    }
                    // Clearing isNew and isUpdate and notifying the adapter only updates the row's
                    // badges locally; no request is sent.
                    item.put("isNew", false);
                    item.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onScrollBottom() {
                    // Fetches more only when the last page was full, so scrolling at the end of
                    // the list sends no further requests.
                    if (nextIndex > 0L) {
                        getData(false);
                    }
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }
            });
            return this.vm.getRootView();
        }

        private void getData(boolean reset) {
            list.showLoading();
            // With reset the cursor goes back to 0 and the rows are cleared; without it the next
            // page is appended to the rows already shown.
            if (reset) {
                this.nextIndex = 0L;
                list.getAdapter().clear(true);
            }
            JSONObject req = new JSONObject();
            req.put("projectId", this.projectId);
            req.put("type", this.type);
            req.put("nextIndex", this.nextIndex);
            req.put("nextSize", this.pageSize);
            RequestConfig cfg = new RequestConfig();
            cfg.cache = true;
            cfg.setLoadingView(list);
            // The request is cached and uses the list itself as its loading view.
            Http.request(getActivity(), "/project/user/test/list/v1", req, cfg, new Response() {
                @Override
                public void onSuccess(JSONObject rsp, String msg) {
                    JSONArray testArray = rsp.getJSONArray("list");
                    for (int i = 0; i < testArray.size(); i++) {
                        JSONObject item = testArray.getJSONObject(i);
                        // Each row is converted before it is added: createTime from epoch millis
                        // to "yyyy-MM-dd HH:mm", isDelete true only for operateState "delete",
                        // isUpdate true when appState has text, and a display label for concrete
                        // and mortar; other kinds get no type field here.
                        item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        item.put("isDelete", "delete".equals(item.getString("operateState")));
                        item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState")));
                        switch (item.getString("testType")) {
                            case "concrete":
                                item.put("type", "砼试块");
                                break;
                            case "mortar":
                                item.put("type", "砂浆试块");
                                break;
                        }
                        // Items are added without a notify for each one, and the single notify
                        // after the loop redraws the list once.
                        list.getAdapter().addItem(list.parse(item, R.layout.p_test_list_frame_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    // For example, with pageSize 20, a reply of 20 rows keeps the server's
                    // nextIndex, while 13 rows sets the cursor to 0 and stops onScrollBottom from
                    // fetching.
                    list.hideLoading();
                    // a full page means more items may follow
                    nextIndex = testArray.size() == pageSize ? rsp.getIntValue("nextIndex") : 0L;
                }
            });
        }

        /**
         * The activity uses this to decide whether selecting the tab should trigger its first
         * load.
         */
        private boolean isEmpty() {
            return this.list.getAdapter().isEmpty();
        }
    }
}
