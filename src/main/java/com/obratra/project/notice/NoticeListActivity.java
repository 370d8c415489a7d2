/*
 * Shows a project's bulletins in a two-page pager, one page per type ("executor" and "owner").
 * Each page is a ViewPagerFrame fragment that loads and pages its own list. Selecting a page loads
 * it only while its list is empty. A ListRefresh event reloads every page. tab() maps a tapped tab
 * view to a page by its position in its parent. onResume refreshes the per-tab message counts for
 * the same project.
 */
package com.obratra.project.notice;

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

public class NoticeListActivity extends BaseActivity {

    protected static final String tag = NoticeListActivity.class.getName();

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private long projectId;

    private JEasyViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the navigation bar color before the layout is set.
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.p_notice_list);

        projectId = getIntent().getLongExtra("projectId", 0);

        // The page count 2 matches the two entries in types; getFragment indexes that array by
        // position, so a higher count would throw ArrayIndexOutOfBoundsException.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {

            @Override
            public Fragment getFragment(int position) {
                // Position 0 maps to "executor" and position 1 to "owner", and the string is sent
                // as the request's type.
                String[] types = {"executor", "owner"};
                return ViewPagerFrame.newInstance(projectId, types[position]);
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                ViewPagerFrame frag = (ViewPagerFrame) fragment;
                // A page that already has rows keeps them and its cursor when reselected; only an
                // empty one is fetched from the start.
                if (frag.isEmpty()) {
                    frag.getData(true);
                }
            }
        };

        PageIndicator indicator = getView(R.id.indicator, PageIndicator.class);
        indicator.setViewPager(pager.getPager());

        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object object) {
                // Reloads each fragment the adapter returns for every position; the cast requires
                // every page to be a ViewPagerFrame.
                for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                    ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
                    frame.getData(true);
                }
            }
        });
    }

    public void help(View view) {
        WebActivity.startActivity(this, "http://www.help-docs.example/tutorial/index-app-notice.html");
    }

    public void create(View view) {
        NoticeCreateActivity.startActivity(this, projectId);
    }

    /**
     * The page is the tapped view's index in its parent, so the tab views must be children of a
     * LinearLayout in the same order as types. false switches without smooth scrolling.
     */
    public void tab(View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        int index = parent.indexOfChild(view);
        pager.getPager().setCurrentItem(index, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts for the "bulletin" app are shown on the executor and owner views each time the
        // screen resumes.
        Util.showAppMsgCount(this, projectId, "bulletin", R.id.executor, R.id.owner);
    }

    /**
     * Per-type bulletin list page. Its type and project arrive through the arguments bundle, and
     * it keeps its own cursor and list.
     */
    public static class ViewPagerFrame extends Fragment {

        /**
         * Values travel in setArguments rather than the constructor, so they are read back from
         * getArguments in onCreateView.
         */
        public static Fragment newInstance(long projectId, String type) {
            ViewPagerFrame frame = new ViewPagerFrame();

            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putLong("projectId", projectId);
            frame.setArguments(bundle);

            return frame;
        }

        private ViewModel vm;
        private JSwipeListView list;

        private long projectId;
        private String type;

        /**
         * Same cursor rule as the note list: the server's next index after a full page, 0 after a
         * short page or before any load.
         */
        private long nextIndex = 0;
        private int pageSize = 20;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // list is only assigned in this method, so getData and isEmpty need the fragment's
            // view to have been created.
            type = getArguments().getString("type");
            projectId = getArguments().getLong("projectId", 0);

            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            // Transparent selector and zero divider height for the list rows.
            list.getListView().setSelector(R.color.transparent);
            list.getListView().setDividerHeight(0);

            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    // Opens the bulletin on its main view, not on feedback, then sets isUpdate to
                    // false on the tapped row's data and notifies the adapter.
                    NoticeInfoActivity.startActivity(vm.getContext(), data.getLongValue("bulletinId"), false);
                    data.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    if (nextIndex > 0) {
                        getData(false);
                    }
                }
            });

            return vm.getRootView();
        }

        private void getData(final boolean clear) {
            list.showLoading();
            // clear true resets the cursor and empties the adapter, so refresh and the ListRefresh
            // handler start from the first page.
            if (clear) {
                nextIndex = 0;
                list.getAdapter().clear(true);
            }

            JSONObject data = new JSONObject();
            data.put("projectId", projectId);
            // type keeps each page's request separate from the other page's.
            data.put("type", type);
            data.put("nextIndex", nextIndex);
            data.put("nextSize", pageSize);


            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);

            Http.request(getActivity(), "/project/user/bulletin/list/v1", data, config, new Response() {
                @Override
                public void onSuccess(JSONObject object, String url) {
                    JSONArray array = object.getJSONArray("list");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        // isUpdate is true only when appState is a non-empty string.
                        item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState")));
                        // Every row uses the same layout, unlike the note list.
                        list.getAdapter().addItem(list.parse(item, R.layout.p_notice_list_frame_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();

                    // E.g. 20 rows with a server nextIndex of 20 continue paging from 20; fewer
                    // than 20 set 0 and stop onScrollBottom.
                    nextIndex = array.size() == pageSize ? nextIndex = object.getIntValue("nextIndex") : 0;
                }
            });
        }

        /**
         * Used by onPageSelected to decide whether a page needs its first fetch.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }
}
