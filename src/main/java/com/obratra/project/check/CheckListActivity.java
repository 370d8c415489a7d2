/*
 * Tabbed inspection list for one project: a three-page pager whose pages request the check list
 * with type executor, owner and copy. Each page is a ViewPagerFrame fragment that pages through
 * results with its own cursor, using the same scheme as the approval list. A page fetches data
 * when it is selected while it has no rows, and a ListRefresh event reloads every page from the
 * start. The activity also opens a help page, switches pages from tab clicks, launches
 * CheckCreateActivity and refreshes the per-tab message counts on every resume.
 */
package com.obratra.project.check;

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
import com.obratra.app.util.JListViewUtil;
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

public class CheckListActivity extends BaseActivity {
    private long projectId;
    /**
     * Built with 3 pages; the type array in getFragment must have an entry for each page index.
     */
    private JEasyViewPager pager;

    public static void startActivity(Context context, long projectId){
        Intent intent = new Intent(context, CheckListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.p_check_list);
        projectId = getIntent().getLongExtra("projectId", 0);
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {
            @Override
            public Fragment getFragment(int position) {
                // Positions 0, 1 and 2 map to executor, owner and copy, the same order as the view
                // ids passed in onResume.
                String [] items = {"executor", "owner", "copy"};
                return ViewPagerFrame.newInstance(projectId, items[position]);
            }
            @Override
            public void onPageSelected(int position, Fragment fragment) {
                ViewPagerFrame frame = (ViewPagerFrame)fragment;
                // Only a page with no rows fetches on selection, so returning to a filled tab
                // keeps its rows and cursor.
                if (frame.isEmpty()) frame.getData(true);
            }
        };
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object msgObject) {
                // Every page, not only the visible one, reloads from its first page.
                for (int i = 0; i < pager.getAdapter().getCount(); i++)
                    ((ViewPagerFrame)pager.getAdapter().getItem(i)).getData(true);
            }
        });
    }

    public void help(View view) {
        // Opens the inspection tutorial in the in-app web screen.
        WebActivity.startActivity(this, "http://www.vendor.example/tutorial/index-app-check.html");
    }

    public void tab(View view) {
        // The tab index is the clicked view's position in its parent, so tab views must sit in the
        // LinearLayout in pager order.
        int index = ((LinearLayout)view.getParent()).indexOfChild(view);
        // false switches pages without the smooth scroll animation.
        pager.getPager().setCurrentItem(index, false);
    }

    public void create(View view) {
        // After a successful create, that screen posts ListRefresh, which reloads all three pages
        // here.
        CheckCreateActivity.startActivity(this, projectId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the "check" message counts for the three tab views each time the screen
        // resumes, including after returning from a detail or create screen.
        Util.showAppMsgCount(this, projectId, "check", R.id.executor, R.id.owner, R.id.copy);
    }

    /**
     * page fragment
     */
    public static class ViewPagerFrame extends Fragment {
        /**
         * type and projectId are read from the arguments bundle in onCreateView, not set directly
         * by the creator.
         */
        private String type;
        private JSwipeListView list;
        private long projectId;
        /**
         * Same cursor rule as in ApproveListActivity: 0 after a short response, which stops
         * bottom-scroll loading.
         */
        private long nextIndex = 0;
        private int pageSize = 20;
        private ViewModel vm;

        /**
         * Both values go into the arguments bundle so onCreateView can read them back each time
         * the view is created.
         */
        public static Fragment newInstance(long projectId, String type) {
            ViewPagerFrame fragment = new ViewPagerFrame();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putLong("projectId", projectId);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            type = getArguments().getString("type");
            projectId = getArguments().getLong("projectId", 0);
            // The list view comes from a fresh tpl_swipelist layout held by the ViewModel, whose
            // root view is returned as this page.
            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.getListView().setSelector(R.color.transparent);
            list.getListView().setDividerHeight(0);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener <JSONObject>(){
                @Override
                public void onPullRefresh() {
                    getData(true);
                }
                @Override
                public void onScrollBottom() {
                    // Only fetches further while the last response was a full page.
                    if (nextIndex > 0) getData(false);
                }
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    // Opening a check clears isNew and isUpdate in the local row data and redraws,
                    // so the row's markers go away without a reload.
                    CheckInfoActivity.startActivity(vm.getContext(), data.getLongValue("checkId"), false);
                    data.put("isNew", false);
                    data.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }
            });
            return vm.getRootView();
        }

        /**
         * A refresh resets the cursor and empties the adapter before requesting; otherwise the
         * response is appended after the current rows.
         */
        private void getData(boolean isRefresh) {
            list.showLoading();
            if (isRefresh) {
                nextIndex = 0;
                list.getAdapter().clear(true);
            }
            JSONObject params = new JSONObject();
            params.put("projectId", projectId);
            params.put("type", type);
            params.put("nextIndex", nextIndex);
            params.put("nextSize", pageSize);
            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);
            Http.request(getActivity(), "/project/user/check/list/v1", params, config, new Response() {
                @Override
                public void onSuccess(JSONObject result, String message) {
                    JSONArray array = result.getJSONArray("list");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // The shared helper fills further fields on the item before the local
                        // display fields below are added.
                        JListViewUtil.fillAssignData(item);
                        item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        // operateState "passed" sets isPassed and "delete" sets isDelete; any
                        // other state leaves both false.
                        item.put("isPassed", "passed".equals(item.getString("operateState")));
                        item.put("isDelete", "delete".equals(item.getString("operateState")));
                        item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState")));
                        list.getAdapter().addItem(list.parse(item,
                                R.layout.p_check_list_frame_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();
                    // With pageSize 20, a 20-item response keeps the server's nextIndex, while a
                    // 12-item response sets 0 and ends paging.
                    nextIndex = array.size() == pageSize ? result.getIntValue("nextIndex") : 0;
                }
            });
        }

        /**
         * Used by onPageSelected; a page whose last load returned no rows also counts as empty and
         * fetches again when next selected.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }
}
