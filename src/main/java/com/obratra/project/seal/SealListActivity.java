/*
 * Lists a project's seal records in three tabs, one each for the owner, executor and copy roles.
 * Each tab is a ViewPagerFrame fragment that pages through the server list using nextIndex and
 * pageSize. A tab loads when it is selected while its list is empty. A ListRefresh event clears
 * and reloads all three tabs. onResume refreshes the per-tab message counts, and the buttons open
 * help, the create form or a chosen tab.
 */
package com.obratra.project.seal;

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

/**
 * 隐蔽记录
 */
public class SealListActivity extends BaseActivity {
    protected static final String tag = SealListActivity.class.getName();

    /**
     * The project id travels as the "projectId" extra read in onCreate.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, SealListActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private JEasyViewPager pager;
    private long projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.p_seal_list);

        projectId = getIntent().getLongExtra("projectId", 0);

        // Three pages; getFragment maps positions 0, 1 and 2 to a role.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {  // 懒加载
            @Override
            public Fragment getFragment(int pos) {
                // The array order matches the page order, and with a count of 3 the position
                // always falls inside it.
                String[] role = new String[] {"owner", "executor", "copy"};
                return ViewPagerFrame.newInstance(projectId, role[pos]);
            }

            @Override
            public void onPageSelected(int position, Fragment frag) {
                ViewPagerFrame f = (ViewPagerFrame) frag;
                // This is the lazy load: a tab fetches data only while its list is empty, so going
                // back to a loaded tab keeps its items.
                if (f.isEmpty()) {
                    f.getData(true);
                }
            }
        };

        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());

        // 注册监听器
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                // Every tab reloads with clear=true, which resets its page cursor and empties its
                // list before fetching.
                for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                    ((ViewPagerFrame) pager.getAdapter().getItem(i)).getData(true);
                }
            }
        });
    }

    public void help(View v) {
        WebActivity.startActivity(this, "http://www.tutorials.example/tutorial/index-app-seal.html");
    }

    public void create(View v) {
        SealCreateActivity.startActivity(this, projectId);
    }

    public void tab(View view) {
        // The tab index is the view's position among its siblings, so the tab views must be direct
        // children of one LinearLayout, in page order.
        int pos = ((LinearLayout) view.getParent()).indexOfChild(view);
        // false switches the page without a smooth scroll.
        pager.getPager().setCurrentItem(pos, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts for "seal" go to the owner, executor and copy views, passed in tab order.
        Util.showAppMsgCount(this, projectId, "seal", R.id.owner, R.id.executor, R.id.copy);
    }

    public static class ViewPagerFrame extends Fragment {
        /**
         * type and projectId are kept in the fragment arguments and read back in onCreateView.
         */
        public static Fragment newInstance(long projectId, String type) {
            Fragment fragment = new ViewPagerFrame();

            Bundle args = new Bundle();
            args.putString("type", type);
            args.putLong("projectId", projectId);
            fragment.setArguments(args);

            return fragment;
        }

        private String type;
        private long projectId;
        private JSwipeListView list;
        private ViewModel vm;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            type = getArguments().getString("type");
            projectId = getArguments().getLong("projectId", 0);

            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);

            list = vm.getView(R.id.list, JSwipeListView.class);
            list.getListView().setSelector(R.color.transparent);
            list.getListView().setDividerHeight(0);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    // A nextIndex of 0 means no further page, so reaching the bottom does nothing.
                    if (nextIndex > 0) {
                        getData(false);
                    }
                }

                @Override
                public void onItemClick(View view, JSONObject item, int pos) {
                    SealInfoActivity.startActivity(vm.getContext(), item.getLongValue("sealId"), false);
                    // The new and updated flags are cleared on the local item so it redraws
                    // without those markers after being opened.
                    item.put("isNew", false);
                    item.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }
            });

            return vm.getRootView();
        }

        /**
         * Server cursor for the next page; 0 both at the start and once the last page has arrived.
         */
        private long nextIndex = 0;
        private int pageSize = 20;

        private void getData(boolean clear) {
            list.showLoading();

            // A clearing load restarts from the first page with an empty adapter before the
            // request is sent.
            if (clear) {
                nextIndex = 0;
                list.getAdapter().clear(true);
            }

            JSONObject meta = new JSONObject();
            meta.put("projectId", projectId);
            meta.put("type", type);
            meta.put("nextIndex", nextIndex);
            // pageSize is sent as nextSize and is also used below to tell whether more pages
            // exist.
            meta.put("nextSize", pageSize);

            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);
            Http.request(getActivity(), "/project/user/seal/list/v1", meta, config, new Response() {
                @Override
                public void onSuccess(JSONObject response, String message) {
                    JSONArray elements = response.getJSONArray("list");
                    for (int i = 0; i < elements.size(); i++) {
                        JSONObject seal = elements.getJSONObject(i);
                        JListViewUtil.fillAssignData(seal);

                        seal.put("createTime", TimeUtil.format(seal.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        // Turns the operateState and appState strings into boolean flags for the
                        // item layout; isUpdate is true for any non-empty appState.
                        seal.put("isPassed", "passed".equals(seal.getString("operateState")));
                        seal.put("isDelete", "delete".equals(seal.getString("operateState")));
                        seal.put("isUpdate", !StringUtil.isEmpty(seal.getString("appState")));
                        // Items are added without a notify; one notifyDataSetChanged after the
                        // loop refreshes the whole batch.
                        list.getAdapter().addItem(list.parse(seal, R.layout.p_seal_list_frame_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();

                    // A full page means more may follow: 20 items with pageSize 20 keep the
                    // server's nextIndex, while 7 items set it to 0 and stop paging.
                    nextIndex = elements.size() == pageSize ? response.getIntValue("nextIndex") : 0;
                }
            });
        }

        /**
         * onPageSelected uses this to decide whether a tab still needs its first load.
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }
    }
}
