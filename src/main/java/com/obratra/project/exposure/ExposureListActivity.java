/*
 * Shows a project's exposures in a two-page pager. Page 0 requests type null and page 1 requests
 * type "owner". Each page is a ViewPagerFrame fragment that pages through
 * "/project/user/problem/list/v1" by nextIndex and a page size of 20. A page loads when it is
 * selected and still empty, on pull-to-refresh, and at the bottom while more data remains. A
 * ListRefresh event, which ExposureCreateActivity posts after a successful create, reloads every
 * page from the start. Tab clicks choose a page by the clicked view's child index, and onResume
 * refreshes the message counts for both tabs.
 */
package com.obratra.project.exposure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.WebActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.Util;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class ExposureListActivity extends BaseActivity {

    protected static final String tag = ExposureListActivity.class.getPackage().getName() + "." + ExposureListActivity.class.getSimpleName();

    /**
     * Read from the "projectId" extra, 0 when absent; passed to each page fragment, to the create
     * screen and to the message-count call.
     */
    private long projectId;
    private JEasyViewPager pager;

    public static void startActivity(Context ctx, long projectId) {
        Intent intent = new Intent(ctx, ExposureListActivity.class);
        intent.putExtra("projectId", projectId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));

        setContentView(R.layout.p_exposure_list);

        projectId = getIntent().getLongExtra("projectId", 0);

        // The page count 2 must match the length of the types array in getFragment.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {
            @Override
            public Fragment getFragment(int pos) {
                // Page 0's null type is put into the request's "type" as it is.
                final String[] types = new String[] { null, "owner" };
                return ViewPagerFrame.newInstance(projectId, types[pos]);
            }

            @Override
            public void onPageSelected(int pos, Fragment fragment) {
                final ViewPagerFrame f = (ViewPagerFrame)fragment;
                // An already filled page is not fetched again when reselected; after the first
                // load it only reloads through pull-to-refresh or the ListRefresh event.
                if (f.isEmpty()) f.getData(true);
            }
        };

        final PageIndicator indicator = getView(R.id.indicator, PageIndicator.class);
        indicator.setViewPager(pager.getPager());

        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                // Casts each adapter item to ViewPagerFrame and calls its private getData(true),
                // which the outer class can reach because the fragment is nested.
                for (int index=0; index<pager.getAdapter().getCount(); index++) {
                    ((ViewPagerFrame)pager.getAdapter().getItem(index)).getData(true);
                }
            }
        });
    }

    public void help(View view) {
        WebActivity.startActivity(this, "http://www.tutorial-site.example/tutorial/index-app-exposure.html");
    }

    public void create(View view) {
        ExposureCreateActivity.startActivity(this, projectId);
    }

    public void tab(View view) {
        // The tab views must be direct children of one LinearLayout, in page order, because the
        // child index is used as the page index. Passing false switches pages without smooth
        // scrolling.
        final LinearLayout tab = (LinearLayout)view.getParent();
        int pos = tab.indexOfChild(view);
        pager.getPager().setCurrentItem(pos, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume so the counts on the two tabs, ids all and owner, are refreshed for
        // the "problem" category.
        Util.showAppMsgCount(this, projectId, "problem", R.id.all, R.id.owner);
    }




    /**
     * Each page keeps its own cursor and list. The type and projectId come from the fragment
     * arguments and are read back in onCreateView.
     */
    public static class ViewPagerFrame extends Fragment {

        private JSwipeListView list;
        private ViewModel vm;
        private long projectId;
        private String type;
        /**
         * The server's cursor. 0 means both start from the beginning and no further page, so
         * onScrollBottom makes no request while it is 0.
         */
        private long nextIndex = 0L;
        private int pageSize = 20;

        public static Fragment newInstance(long projectId, String type) {
            final ViewPagerFrame f = new ViewPagerFrame();
            final Bundle args = new Bundle();
            args.putString("type", type);
            args.putLong("projectId", projectId);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            projectId = getArguments().getLong("projectId", 0);
            type = getArguments().getString("type");
            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.getListView().setSelector(R.color.transparent);
            list.getListView().setDividerHeight(0);

            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject obj, int position) {
                    // Opening the detail also clears the item's local isUpdate flag and redraws
                    // the list. No request is made here to record that.
                    ExposureInfoActivity.startActivity(vm.getContext(), obj.getLongValue("problemId"));
                    obj.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    // Loading more only happens after a full page set a non-zero cursor.
                    if (nextIndex > 0) getData(false);
                }
            });

            return vm.getRootView();
        }

        /**
         * A refresh resets the cursor and clears the adapter before the request. Without refresh,
         * the results are appended after the existing rows.
         */
        private void getData(final boolean refresh) {
            list.showLoading();
            if (refresh) {
                nextIndex = 0;
                list.getAdapter().clear(true);
            }

            final JSONObject formdata = new JSONObject();
            formdata.put("projectId", projectId);
            formdata.put("type", type);
            formdata.put("nextIndex", nextIndex);
            formdata.put("nextSize", pageSize);

            final RequestConfig config = new RequestConfig();
            config.cache = true;

            config.setLoadingView(list);
            Http.request(getActivity(), "/project/user/problem/list/v1", formdata, config, new Response() {
                @Override
                public void onSuccess(JSONObject obj, String msg) {
                    JSONArray array = obj.getJSONArray("list");
                    for (int i=0; i<array.size(); i++) {
                        JSONObject one = array.getJSONObject(i);
                        one.put("createTime", TimeUtil.format(one.getLongValue("createTime"), "yyyy-MM-dd"));
                        // A non-empty appState marks the row as updated until it is clicked.
                        one.put("isUpdate", !StringUtil.isEmpty(one.getString("appState")));
                        // Anonymous rows get a fixed display name. Other rows take the owner's
                        // nickName, so those rows need an "owner" object.
                        if (one.getBooleanValue("anonymous")) {
                            one.put("name", "匿名");
                        } else {
                            one.put("name", one.getJSONObject("owner").getString("nickName"));
                        }
                        list.getAdapter().addItem(list.parse(one, R.layout.p_exposure_list_frame_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();

                    // Only a full page of 20 rows keeps paging. For example, 20 rows with
                    // nextIndex 40 make the next scroll request 40, while 7 rows set the cursor to
                    // 0 and stop. If the last page is exactly 20 rows, one more request returns
                    // nothing and sets the cursor to 0.
                    if (array.size() == pageSize) {
                        nextIndex = obj.getIntValue("nextIndex");
                    } else {
                        nextIndex = 0;
                    }
                }
            });
        }

        /**
         * Used by the pager to decide whether a newly selected page needs its first load.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }
}
