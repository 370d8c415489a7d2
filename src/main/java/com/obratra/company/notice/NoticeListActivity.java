/*
 * Lists a company's notices on two swipeable tabs, "executor" and "owner". Each tab is a
 * ViewPagerFrame fragment that pages through the user's bulletin list for that type. A tab loads
 * its data the first time it is selected while its list is empty. An EventSystem.ListRefresh
 * event, posted for example after a notice is created, reloads every tab from the first page.
 * onResume refreshes the per-tab message counts each time the activity comes back.
 */
package com.obratra.company.notice;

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
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.viewpagerindicator.PageIndicator;

public class NoticeListActivity extends BaseActivity {
    protected static final String tag = com.obratra.project.notice.NoticeListActivity.class.getName();
    private JEasyViewPager pager;
    private long companyId;


    public static void startActivity(Context context, long companyId){
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_notice_list);

        companyId = getIntent().getLongExtra("companyId", 0);

        // The pager has two pages, and the page index selects the type: 0 maps to "executor" and 1
        // to "owner".
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {
            @Override
            public Fragment getFragment(int i) {
                String[] types = new String[]{"executor", "owner"};
                return ViewPagerFrame.newInstance(companyId, types[i]);
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                ViewPagerFrame frame = (ViewPagerFrame) fragment;
                // Data is loaded only while the tab's list is empty, so going back to a tab that
                // has already loaded keeps its items. Pull-to-refresh or a ListRefresh event
                // reloads it.
                if (frame.isEmpty()) {
                    frame.getData(true);
                }
            }
        };
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());


        this.addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                // Each page gets getData(true), which resets its cursor and clears its items
                // before fetching again.
                for (int i=0; i<pager.getAdapter().getCount(); i++) {
                    ViewPagerFrame frame = (ViewPagerFrame) pager.getAdapter().getItem(i);
                    frame.getData(true);
                }
            }
        });
    }


    /**
     * Opens the help tutorial page in WebActivity.
     */
    public void help(View view) {
        WebActivity.startActivity(this, "http://www.help.example/tutorial/index-app-notice.html");
    }


    public void create(View view) {
        NoticeCreateActivity.startActivity(this,companyId);
    }


    public void tab(View view) {
        // The clicked view's position among its parent's children is used as the page index. For
        // example, the second tab child gives 1, which is the "owner" page. The tab order in the
        // layout must therefore match the types array.
        int index = ((LinearLayout)view.getParent()).indexOfChild(view);
        // The false argument switches pages without a smooth scroll.
        pager.getPager().setCurrentItem(index, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the "bulletin" counts shown on the executor and owner
        // views update after returning from a detail or create screen.
        Util.showAppMsgCount(this, companyId, "bulletin", R.id.executor, R.id.owner);
    }


    /**
     * One tab's paged notice list. type and companyId come from the fragment arguments. nextIndex
     * is the paging cursor sent with each request.
     */
    public static class ViewPagerFrame extends Fragment {
        private String type;
        /**
         * A value of 0 asks for the first page. After a response, 0 also means no further page. If
         * 20 items come back, the server's nextIndex is kept; if 7 come back, it becomes 0 and
         * scrolling to the bottom stops loading.
         */
        private long nextIndex = 0;
        private int pageSize = 20;
        private ViewModel vm;
        private JSwipeListView list;
        private long companyId;


        public static Fragment newInstance(long companyId, String type) {
            ViewPagerFrame frame = new ViewPagerFrame();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putLong("companyId",companyId);
            frame.setArguments(bundle);
            return frame;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // getData and isEmpty use list, which is only assigned here, so they work only after
            // onCreateView has run.
            type = getArguments().getString("type");
            companyId = getArguments().getLong("companyId",0);

            vm = new ViewModel(inflater.getContext(), R.layout.tpl_swipelist);
            list = vm.getView(R.id.list, JSwipeListView.class);
            list.getListView().setSelector(R.color.transparent);
            list.getListView().setDividerHeight(0);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    // Opens the detail screen without jumping to feedback. It then clears the
                    // item's isUpdate flag locally and redraws; no request is sent for this.
                    NoticeInfoActivity.startActivity(vm.getContext(), item.getLongValue("bulletinId"),false);
                    item.put("isUpdate", false);
                    list.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    // More items load only when the last page was full, which left a non-zero
                    // cursor.
                    if (nextIndex > 0) getData(false);
                }
            });

            return vm.getRootView();
        }


        /**
         * With refresh true, the cursor is reset and the adapter cleared before the request, so
         * results replace the list. With refresh false, results are appended after the existing
         * items.
         */
        private void getData(boolean refresh) {
            list.showLoading();
            if (refresh) {
                nextIndex = 0;
                list.getAdapter().clear(true);
            }

            JSONObject jo = new JSONObject();
            jo.put("companyId", companyId);
            jo.put("type",type);
            jo.put("nextIndex", nextIndex);
            jo.put("nextSize", pageSize);

            RequestConfig conf = new RequestConfig();
            conf.cache = true;
            conf.setLoadingView(list);

            Http.request(getActivity(), "/company/user/bulletin/list/v1", jo, conf, new Response() {
                @Override
                public void onSuccess(JSONObject data, String originResponse) {
                    JSONArray array = data.getJSONArray("bulletinArray");

                    for (int i = 0; i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        // isUpdate is true when appState is non-empty, and onItemClick clears it
                        // again.
                        item.put("isUpdate",!StringUtil.isEmpty(item.getString("appState")));
                        // Items are added one at a time in the loop, and the single
                        // notifyDataSetChanged after the loop redraws the list.
                        list.getAdapter().addItem(list.parse(item, R.layout.p_notice_list_frame_item), false);
                    }

                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();
                    // a full page means more items may follow
                    nextIndex = array.size() == pageSize ? data.getIntValue("nextIndex") : 0;
                }
            });
        }


        private boolean isEmpty() {
            // onPageSelected uses this to decide whether a tab still needs its first load.
            return list.getAdapter().isEmpty();
        }
    }
}
