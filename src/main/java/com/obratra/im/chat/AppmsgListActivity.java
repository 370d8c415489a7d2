/*
 * Shows an organization's app messages on two swipeable pages: one lists actionable items (tasks,
 * checks, seals, notices, materials, approval forms), the other lists followed apps with their
 * feedback counts. The activity builds a two-page pager. Each page fragment posts the orgId to a
 * server endpoint, turns the returned JSON list into list rows, and passes operateCount and
 * followCount back through updateCount to the tab badges. Both pages reload on every resume, and a
 * page also loads when it is selected while empty. The feedback page has a multi-select mode,
 * toggled by the header edit button, a long press or the back key, with a bottom toolbar to mark
 * items read or unfollow them.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.App;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.core.ObratraMessageReceiver;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.juicer.view.JListView;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用消息列表
 */
public class AppmsgListActivity extends BaseActivity {

    /**
     * Badge for the number of messages that need an action; only updateCount writes it.
     */
    private TextView operateCount;

    /**
     * Badge for the number of unread follow feedback items; only updateCount writes it.
     */
    private TextView followCount;

    /**
     * Header edit button, shown only while page 1 (feedback) is selected;
     * FeedbackPagerFrame.setSelectMode switches its text between "编辑" and "取消".
     */
    private TextView edit;

    /**
     * Organization whose messages are listed; read from the "orgId" extra, 0 when absent, and
     * handed to both page fragments.
     */
    private long orgId;

    /**
     * Display name from the "orgName" extra; used only as the screen title.
     */
    private String orgName;

    /**
     * Two-page pager with TaskPagerFrame at index 0 and FeedbackPagerFrame at index 1; the casts
     * in onResume, onBackPressed and editFavorite rely on this order.
     */
    private JEasyViewPager pager;

    public static void startActivity(Context from, long orgId, String orgName, boolean clearTop) {
        // Launch helper; the "orgId" and "orgName" keys written here are the ones onCreate reads
        // back.
        Intent intent = new Intent(from, AppmsgListActivity.class);
        if (clearTop)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("orgId", orgId);
        intent.putExtra("orgName", orgName);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.appmsg_list);
        // A missing extra yields orgId 0, which is still sent to the server as is.
        orgId = getIntent().getLongExtra("orgId", 0);
        orgName = getIntent().getStringExtra("orgName");
        TextView title = getView(R.id.title, TextView.class);
        title.setText(orgName);
        operateCount = getView(R.id.operateCount, TextView.class);
        followCount = getView(R.id.followCount, TextView.class);
        edit = getView(R.id.edit, TextView.class);

        // Notifications are cancelled before the pages are built, so opening the list clears
        // pending app-message notices.
        ObratraMessageReceiver.cancelAppMsg(this);
        // 初始化ViewPager
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 2) {
            @Override
            public Fragment getFragment(int pageIndex) {
                // The index alone picks the fragment type, and each fragment carries its own copy
                // of orgId in its arguments; any other index yields null.
                switch (pageIndex) {
                    case 0:
                        return TaskPagerFrame.newInstance(orgId);
                    case 1:
                        return FeedbackPagerFrame.newInstance(orgId);
                }
                return null;
            }

            @Override
            public void onPageSelected(int index, Fragment fragment) {
                // Runs on every page change. The edit button only applies to the feedback page,
                // and data is requested only while the selected page's list is empty, so switching
                // tabs back and forth does not re-request once rows exist.
                switch (index) {
                    case 0:
                        edit.setVisibility(View.GONE);
                        TaskPagerFrame taskFrame = (TaskPagerFrame) fragment;
                        if (taskFrame.isEmpty())
                            taskFrame.getAppMsgList(false);
                        break;
                    case 1:
                        edit.setVisibility(View.VISIBLE);
                        FeedbackPagerFrame feedbackFrame = (FeedbackPagerFrame) fragment;
                        if (feedbackFrame.isEmpty()) {
                            feedbackFrame.getData(false);
                        }
                        break;
                }
            }
        };
        // Binds the indicator to the inner ViewPager so the tab highlight follows swipes and calls
        // to setCurrentItem.
        getView(R.id.indicator, PageIndicator.class).setViewPager(pager.getPager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both pages reload on each resume, so states changed on a detail screen show up on
        // return. Each loader returns at once while its fragment's view is not yet created (vm
        // still null).
        TaskPagerFrame taskFrame = (TaskPagerFrame) pager.getAdapter().getItem(0);
        FeedbackPagerFrame feedbackFrame = (FeedbackPagerFrame) pager.getAdapter().getItem(1);
        taskFrame.getAppMsgList(false);
        feedbackFrame.getData(false);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select on the feedback page. Only on page 0, or when no
        // selection mode is active, does it fall through and close the activity.
        if (pager.getPager().getCurrentItem() == 1) {
            FeedbackPagerFrame feedbackFrame = (FeedbackPagerFrame) pager.getAdapter().getItem(1);
            if (feedbackFrame.isMulMode()) {
                feedbackFrame.setSelectMode(false, -1);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * '编辑'
     *
     * @param view 按钮控件
     */
    public void editFavorite(View view) {
        // Called from the edit button, which is visible only on page 1; toggles the feedback page
        // between normal and multi-select mode with nothing preselected.
        FeedbackPagerFrame feedbackFrame = (FeedbackPagerFrame) pager.getAdapter().getItem(1);
        feedbackFrame.setEditMode();
    }

    public TextView getEditButton() {
        return edit;
    }

    /**
     * Tab
     *
     * @param view 按钮控件
     */
    public void tab(View view) {
        // Tab buttons share one LinearLayout parent, and the tapped child's position is used as
        // the page index, so the tab views must sit in the same order as the pages. Passing false
        // switches without a scroll animation.
        LinearLayout group = (LinearLayout) view.getParent();
        int index = group.indexOfChild(view);
        pager.getPager().setCurrentItem(index, false);
    }

    /**
     * 更新计数
     *
     * @param operateCount 操作提醒数
     * @param followCount  反馈推送数
     */
    public void updateCount(int operateCount, int followCount) {
        // The "" prefix turns the count into a String. TextView.setText(int) would instead treat
        // the number as a resource id.
        this.operateCount.setText("" + operateCount);
        this.followCount.setText("" + followCount);
        // A badge shows only for a positive count. For example updateCount(3, 0) shows "3" on the
        // operate badge and hides the follow badge.
        this.operateCount.setVisibility(operateCount > 0 ? View.VISIBLE : View.GONE);
        this.followCount.setVisibility(followCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Page 0. Loads the organization's app messages in a single request, adds display flags to
     * each JSON entry for its row layout, and handles the action buttons in each row. Each action
     * asks for confirmation, posts an update, then reloads the list.
     */
    public static class TaskPagerFrame extends Fragment {

        private long orgId;

        private ViewModel vm;

        private long nextIndex = 0;

        // 每页消息数
        private int pageSize = 20;

        /**
         * 定制独立的Fragment
         *
         * @param orgId 项目ID
         * @return Fragment实例
         */
        public static Fragment newInstance(long orgId) {
            // The orgId goes into the arguments bundle, which Android keeps when it recreates the
            // fragment, instead of being set on a field.
            Fragment fragment = new TaskPagerFrame();
            Bundle args = new Bundle();
            args.putLong("orgId", orgId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Re-read here because onCreateView runs again after recreation, when field values are
            // lost.
            orgId = getArguments().getLong("orgId", 0);
            vm = new ViewModel(inflater.getContext(), R.layout.appmsg_list_view_task);
            list = vm.getView(R.id.list, JSwipeListView.class);
            // No dividers and a transparent selector, so row spacing and tap feedback come only
            // from the row layouts.
            list.getListView().setDividerHeight(0);
            list.getListView().setSelector(R.drawable.shape_rect_transparent);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
                @Override
                public void onPullRefresh() {
                    // Pull-to-refresh clears the list before reloading; other callers pass false
                    // and keep current rows until the response replaces them.
                    getAppMsgList(true);
                }

                @Override
                public void onScrollBottom() {
                    // Adds nothing to the default behaviour: all messages arrive in one request
                    // (nextSize 128), so nothing more is fetched at the bottom.
                    super.onScrollBottom();
                }

                @Override
                public void onItemPartClick(View view, final JSONObject viewData, int position) {
                    // Actions are chosen by the visible text of the tapped TextView. These strings
                    // must match the "operateName" values set in getAppMsgList ("确认完成"/"完成" for
                    // tasks, "确认通过"/"整改完成" for checks) and the fixed labels in the row layouts.
                    // Taps on any other view are ignored.
                    if (view instanceof TextView) {
                        final String clickText = ((TextView) view).getText().toString();
                        String msg = null;
                        switch (clickText) {
                            // "确认完成" sets its own prompt and then falls through into "完成". Because
                            // msg is already non-null there, the owner's prompt is kept, while a
                            // plain "完成" tap gets the default text. Both paths post passed=true
                            // with the row's appId as taskId.
                            case "确认完成":
                                msg = "确认完成后将不可修改, 确定任务验收完成?";
                            case "完成":
                                if (msg == null)
                                    msg = "完成后将不可修改, 确定完成任务?";
                                // The listener receives true only when the user confirms; on
                                // cancel nothing is sent.
                                DialogUtil.confirm(getActivity(), msg, new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean which) {
                                        if (which) {
                                            JSONObject content = new JSONObject();
                                            content.put("passed", true);
                                            content.put("taskId", viewData.getLongValue("appId"));
                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;
                                            Http.request(getActivity(), "/project/task/update/v1", content, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject response, String message) {
                                                    // 更新列表数据
                                                    getAppMsgList(false);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            // Same fall-through pattern for checks: "整改完成" keeps its own prompt,
                            // "确认通过" gets its own, and both post the row's appId as checkId to the
                            // check update endpoint.
                            case "整改完成":
                                msg = "整改完成后将不能修改, 确定整改完成?";
                            case "确认通过":
                                if (msg == null)
                                    msg = "整改通过后将不能修改, 确定整改通过?";
                                DialogUtil.confirm(getActivity(), msg, new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean which) {
                                        if (which) {
                                            JSONObject content = new JSONObject();
                                            content.put("passed", true);
                                            content.put("checkId", viewData.getLongValue("appId"));
                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;
                                            Http.request(getActivity(), "/project/check/update/v1", content, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject response, String message) {
                                                    getAppMsgList(false);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            // Seal rows have a single approve action; it posts passed=true with
                            // the appId as sealId.
                            case "同意隐蔽":
                                DialogUtil.confirm(getActivity(), "同意隐蔽后将不能修改, 确定同意隐蔽?", new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean which) {
                                        if (which) {
                                            JSONObject content = new JSONObject();
                                            content.put("passed", true);
                                            content.put("sealId", viewData.getLongValue("appId"));
                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;
                                            Http.request(getActivity(), "/project/seal/update/v1", content, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject response, String message) {
                                                    getAppMsgList(false);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            // Approval forms share one endpoint for both answers. "同意" sends
                            // result "passed" and "拒绝" sends "failed", each with the appId as
                            // formId.
                            case "同意":
                                DialogUtil.confirm(getActivity(), "同意后将不能修改, 确定同意?", new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean which) {
                                        if (which) {
                                            JSONObject content = new JSONObject();
                                            content.put("formId", viewData.getLongValue("appId"));
                                            content.put("result", "passed");
                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;
                                            Http.request(getActivity(), "/project/form/operate/v1", content, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject response, String message) {
                                                    getAppMsgList(false);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            case "拒绝":
                                DialogUtil.confirm(getActivity(), "拒绝后将不能修改, 确定拒绝?", new DialogUtil.OnConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean which) {
                                        if (which) {
                                            JSONObject content = new JSONObject();
                                            content.put("formId", viewData.getLongValue("appId"));
                                            content.put("result", "failed");
                                            RequestConfig config = new RequestConfig();
                                            config.mask = true;
                                            Http.request(getActivity(), "/project/form/operate/v1", content, config, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject response, String message) {
                                                    getAppMsgList(false);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            // "详情" opens the item's detail screen directly from the row data, with
                            // no confirmation or request.
                            case "详情":
                                App.openAppDetail(getActivity(), viewData, false);
                                break;
                        }
                    }
                }
            });
            return vm.getRootView();
        }

        /**
         * 获取应用消息
         *
         * @param refresh 是否刷新
         */
        private void getAppMsgList(boolean refresh) {
            // Guards against calls from onResume or onPageSelected before onCreateView has created
            // vm and list.
            if (vm == null)
                return;
            list.showLoading();
            // Only a refresh empties the adapter up front. Otherwise the old rows stay visible
            // until onSuccess replaces them.
            if (refresh)
                list.getAdapter().clear(true);
            JSONObject content = new JSONObject();
            content.put("orgId", orgId);
            // Asks for up to 128 messages in one call; no later page is requested.
            content.put("nextSize", 128);
            RequestConfig config = new RequestConfig();
            // Caching is enabled with the list set as the loading view; onCached below returns
            // true only while the adapter holds no rows.
            config.cache = true;
            config.setLoadingView(list);
            Http.request(getActivity(), "/app/message/list/v1", content, config, new Response() {
                @Override
                public boolean onCached(JSONObject object) {
                    return list.getAdapter().isEmpty();
                }

                @Override
                public void onSuccess(JSONObject response, String message) {
                    // Each server entry is decorated in place and parsed into a row whose layout
                    // depends on appName and, for materials and forms, a subtype. An entry with an
                    // unlisted type or subtype produces no row.
                    JSONArray array = response.getJSONArray("list");
                    List<JListView.ListItem> listItems = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject act = array.getJSONObject(i);
                        String operateState = act.getString("operateState");
                        // The raw createTime long is replaced by its formatted text, so rows never
                        // see the timestamp itself.
                        act.put("isCreate", "create".equals(act.getString("appState")));
                        act.put("createTime", TimeUtil.formatListMsg(act.getLongValue("createTime")));
                        // hasStamp is true for any non-empty operateState, but only some states
                        // map to a drawable: "delete" for every type, "passed" for task, check,
                        // seal and form, and "failed" for form only.
                        act.put("hasStamp", !StringUtil.isEmpty(operateState));
                        if ("delete".equals(operateState))
                            act.put("stamp", R.drawable.appmsg_stamp_delete);
                        switch (act.getString("appName")) {
                            case "task": {
                                JSONObject obj = act.getJSONObject("task");
                                act.put("hasExpireTime", !StringUtil.isEmpty(obj.getString("expireTime")));
                                act.put("hasDegree", !StringUtil.isEmpty(obj.getString("degree")));
                                if ("passed".equals(operateState))
                                    act.put("stamp", R.drawable.appmsg_stamp_finish);
                                // The owner gets the confirm label and others get the complete
                                // label. For example, if ownerId equals the current uid the button
                                // reads "确认完成", and tapping it uses the task-acceptance prompt in
                                // onItemPartClick.
                                if (act.getLongValue("ownerId") == UserService.getUid(getActivity())) {
                                    act.put("operateName", "确认完成");
                                } else {
                                    act.put("operateName", "完成");
                                }
                                listItems.add(list.parse(act, R.layout.appmsg_list_task));
                                break;
                            }
                            case "check": {
                                JSONObject obj = act.getJSONObject("check");
                                act.put("hasExpireTime", !StringUtil.isEmpty(obj.getString("expireTime")));
                                act.put("hasPoint", !StringUtil.isEmpty(obj.getString("point")));
                                if ("passed".equals(operateState))
                                    act.put("stamp", R.drawable.appmsg_stamp_pass);
                                // For checks the owner confirms the rectification with "确认通过";
                                // anyone else reports it finished with "整改完成".
                                if (act.getLongValue("ownerId") == UserService.getUid(getActivity())) {
                                    act.put("operateName", "确认通过");
                                } else {
                                    act.put("operateName", "整改完成");
                                }
                                listItems.add(list.parse(act, R.layout.appmsg_list_check));
                                break;
                            }
                            case "seal": {
                                JSONObject obj = act.getJSONObject("seal");
                                act.put("hasSealTime", !StringUtil.isEmpty(obj.getString("sealTime")));
                                act.put("hasContent", !StringUtil.isEmpty(obj.getString("content")));
                                if ("passed".equals(operateState))
                                    act.put("stamp", R.drawable.appmsg_stamp_agree);
                                listItems.add(list.parse(act, R.layout.appmsg_list_seal));
                                break;
                            }
                            case "bulletin": {
                                JSONObject obj = act.getJSONObject("bulletin");
                                act.put("hasContent", !StringUtil.isEmpty(obj.getString("content")));
                                listItems.add(list.parse(act, R.layout.appmsg_list_notice));
                                break;
                            }
                            case "material": {
                                JSONObject obj = act.getJSONObject("material");
                                // Each material subtype has its own layout and its own "has" flags
                                // for optional fields.
                                switch (obj.getString("materialType")) {
                                    case "common":
                                        act.put("hasSupplyTime", !StringUtil.isEmpty(obj.getString("supplyTime")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_material_tongyong));
                                        break;
                                    case "concrete":
                                        act.put("hasStrength", !StringUtil.isEmpty(obj.getString("strength")));
                                        act.put("hasImperviable", !StringUtil.isEmpty(obj.getString("imperviable")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_material_shangtong));
                                        break;
                                    case "mortar":
                                        act.put("hasMortarType", !StringUtil.isEmpty(obj.getString("mortarType")));
                                        act.put("hasPurpose", !StringUtil.isEmpty(obj.getString("purpose")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_material_shajiang));
                                        break;
                                }
                                break;
                            }
                            case "form": {
                                // Form stamps are set before the subtype is read, so every
                                // approval layout shares the agree/reject stamp logic.
                                if ("passed".equals(operateState))
                                    act.put("stamp", R.drawable.appmsg_stamp_agree);
                                if ("failed".equals(operateState))
                                    act.put("stamp", R.drawable.appmsg_stamp_reject);
                                JSONObject obj = act.getJSONObject("form");
                                // Seven form subtypes each map to a layout. The flags only say
                                // whether optional text fields such as dates, counts or content
                                // are non-empty.
                                switch (obj.getString("formType")) {
                                    case "leave":
                                        act.put("hasStartDate", !StringUtil.isEmpty(obj.getString("startDate")));
                                        act.put("hasEndDate", !StringUtil.isEmpty(obj.getString("endDate")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_qingjia));
                                        break;
                                    case "purchase":
                                        act.put("hasNum", !StringUtil.isEmpty(obj.getString("num")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_caigou));
                                        break;
                                    case "common":
                                        act.put("hasContent", !StringUtil.isEmpty(obj.getString("content")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_tongyong));
                                        break;
                                    case "goout":
                                        act.put("hasContent", !StringUtil.isEmpty(obj.getString("content")));
                                        act.put("hasStartDate", !StringUtil.isEmpty(obj.getString("startDate")));
                                        act.put("hasEndDate", !StringUtil.isEmpty(obj.getString("endDate")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_waichu));
                                        break;
                                    case "reimburse":
                                        act.put("hasContent", !StringUtil.isEmpty(obj.getString("content")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_baoxiao));
                                        break;
                                    case "reception":
                                        act.put("hasItem", !StringUtil.isEmpty(obj.getString("item")));
                                        act.put("hasNum", !StringUtil.isEmpty(obj.getString("num")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_wupinlingyong));
                                        break;
                                    case "travel":
                                        act.put("hasStartDate", !StringUtil.isEmpty(obj.getString("startDate")));
                                        act.put("hasEndDate", !StringUtil.isEmpty(obj.getString("endDate")));
                                        listItems.add(list.parse(act, R.layout.appmsg_list_approve_chuchai));
                                        break;
                                }
                                break;
                            }
                        }
                    }
                    // The adapter is emptied only after all rows are built, so the whole list is
                    // swapped at once instead of being appended to cached or earlier rows.
                    list.getAdapter().clear(false);
                    list.getAdapter().addItems(listItems, true);
                    list.hideLoading();
                    // getActivity() is null if the fragment was detached while the request was in
                    // flight; then the badges are skipped.
                    AppmsgListActivity activity = (AppmsgListActivity) getActivity();
                    if (activity != null)
                        activity.updateCount(response.getIntValue("operateCount"), response.getIntValue("followCount"));
                }
            });
        }

        /**
         * 数据是否为空
         *
         * @return 是/否
         */
        private boolean isEmpty() {
            // Also used by the activity to decide whether selecting this page should trigger a
            // load.
            return list.getAdapter().isEmpty();
        }

        /**
         * Row container, assigned in onCreateView; everything that touches it assumes the view
         * exists.
         */
        private JSwipeListView list;

    }

    /**
     * Page 1. Lists followed apps with their unread feedback counts. Its selection mode marks rows
     * through "selected" and "mul" keys in each row's JSON, which the row layout and getSelectId
     * read. Toolbar actions send the selected appIds to mark them read or to unfollow.
     */
    public static class FeedbackPagerFrame extends Fragment implements View.OnClickListener {

        private long orgId;

        private ViewModel vm;

        /**
         * True while rows can be ticked; it decides the meaning of taps, the edit button text and
         * the toolbar's visibility.
         */
        private boolean mulMode = false;

        /**
         * Bottom bar with the read and delete actions, visible only in selection mode.
         */
        private View toolbar;

        private TextView toolbarRead;

        private TextView toolbarDelete;

        /**
         * followCount from the last successful load. Mark-read is greyed out and ignored while it
         * is zero or less.
         */
        private int followCount;

        private long nextIndex = 0;

        private int pageSize = 20;

        /**
         * 定制独立的Fragment
         *
         * @param orgId 项目ID
         * @return Fragment实例
         */
        public static Fragment newInstance(long orgId) {
            Fragment fragment = new FeedbackPagerFrame();
            Bundle args = new Bundle();
            args.putLong("orgId", orgId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            orgId = getArguments().getLong("orgId", 0);
            vm = new ViewModel(inflater.getContext(), R.layout.appmsg_list_view_feedback);
            toolbar = vm.getView(R.id.toolbar);
            toolbarRead = vm.getView(R.id.toolbar_read, TextView.class);
            toolbarDelete = vm.getView(R.id.toolbar_delete, TextView.class);
            list = vm.getView(R.id.list, JSwipeListView.class);
            // 去除ListView的分割线
            list.getListView().setDividerHeight(0);
            list.setJSwipeListListener(new JSwipeListView.JSwipeListListener() {
                @Override
                public void onPullRefresh() {
                    getData(true);
                }

                @Override
                public void onScrollBottom() {
                    super.onScrollBottom();
                }

                @Override
                public void onItemClick(View view, JSONObject viewData, int position) {
                    // In selection mode a tap flips the row's "selected" flag in place, redraws
                    // the list and updates the toolbar labels. Outside it, the tap opens the app's
                    // detail screen.
                    if (mulMode) {
                        viewData.put("selected", !viewData.getBooleanValue("selected"));
                        list.getAdapter().notifyDataSetChanged();
                        setToolbar();  // 设置底部按钮
                    } else {
                        App.openAppDetail(getContext(), viewData, false);
                    }
                }

                @Override
                public void onItemLongClick(View view, JSONObject viewData, int position) {
                    // A long press toggles the mode. Entering it preselects the pressed row, so
                    // the user starts with one item chosen.
                    setSelectMode(!mulMode, position);
                }
            });
            toolbarRead.setOnClickListener(this);
            toolbarDelete.setOnClickListener(this);
            return vm.getRootView();
        }

        private JSwipeListView list;

        /**
         * 获取订阅反馈消息
         *
         * @param refresh 是否刷新
         */
        private void getData(boolean refresh) {
            // Returns early before onCreateView, like getAppMsgList, since onResume can reach it
            // first.
            if (vm == null)
                return;
            list.showLoading();
            if (refresh)
                list.getAdapter().clear(true);
            JSONObject content = new JSONObject();
            content.put("orgId", orgId);
            RequestConfig config = new RequestConfig();
            config.cache = true;
            config.setLoadingView(list);
            // Sends only orgId and loads the whole follow list in one call. Cache handling matches
            // the task page: onCached returns true only while the list is empty.
            Http.request(getActivity(), "/user/app/followList/v1", content, config, new Response() {
                @Override
                public boolean onCached(JSONObject object) {
                    return list.getAdapter().isEmpty();
                }

                @Override
                public void onSuccess(JSONObject object, String message) {
                    // Rows are added without notifying and the adapter is notified once after the
                    // loop, so the list redraws a single time.
                    list.getAdapter().clear(false);
                    JSONArray array = object.getJSONArray("list");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject app = array.getJSONObject(i);
                        // hasCount hides the count badge for zero; appLabel is the display name
                        // looked up from appName; updateTime is replaced by its formatted text.
                        app.put("hasCount", app.getIntValue("count") > 0);
                        app.put("appLabel", App.getAppName(app.getString("appName")));
                        app.put("updateTime", TimeUtil.formatListMsg(app.getLongValue("updateTime")));
                        list.getAdapter().addItem(list.parse(app, R.layout.appmsg_list_view_feedback_item), false);
                    }
                    list.getAdapter().notifyDataSetChanged();
                    list.hideLoading();
                    // Stored for setToolbar and onClick, which use it to decide whether mark-read
                    // is allowed.
                    FeedbackPagerFrame.this.followCount = object.getIntValue("followCount");
                    // 更新统计数据
                    AppmsgListActivity activity = (AppmsgListActivity) getActivity();
                    if (activity != null)
                        activity.updateCount(object.getIntValue("operateCount"), object.getIntValue("followCount"));
                }
            });
        }

        /**
         * 数据是否为空
         *
         * @return 是/否
         */
        private boolean isEmpty() {
            return list.getAdapter().isEmpty();
        }

        /**
         * Clears "selected" on every row and sets "mul" to the new mode, then marks only the row
         * at selectIndex; -1 selects none. For example setSelectMode(true, 2) leaves rows 0, 1 and
         * 3 onward unticked and ticks row 2. It also rewrites the activity's edit button text, so
         * it needs the fragment to be attached.
         */
        public void setSelectMode(boolean mulMode, int selectIndex) {
            this.mulMode = mulMode;
            int i = 0;
            for (JListView.ListItem item : list.getAdapter().getData()) {
                item.viewData.put("selected", false);
                item.viewData.put("mul", mulMode);
                if (selectIndex > -1 && selectIndex == i)
                    item.viewData.put("selected", true);
                i++;
            }
            list.getAdapter().notifyDataSetChanged();
            // 切换编辑按钮文字
            AppmsgListActivity activity = (AppmsgListActivity) getActivity();
            if (mulMode) {
                activity.getEditButton().setText("取消");
            } else {
                activity.getEditButton().setText("编辑");
            }
            setToolbar();  // 设置底部按钮
        }

        /**
         * The toolbar mirrors the selection. With one or more rows ticked, read says "已读" and
         * delete turns dark. With none, read says "全部已读" and delete is grey, matching onClick,
         * which ignores delete when nothing is selected.
         */
        private void setToolbar() {
            toolbar.setVisibility(mulMode ? View.VISIBLE : View.GONE);
            if (followCount <= 0)
                toolbarRead.setTextColor(getContext().getResources().getColor(R.color.gray_2));
            if (getSelectId().size() > 0) {
                toolbarRead.setText("已读");
                toolbarDelete.setTextColor(getContext().getResources().getColor(R.color.text_black_1));
            } else {
                toolbarRead.setText("全部已读");
                toolbarDelete.setTextColor(getContext().getResources().getColor(R.color.gray_2));
            }
        }

        /**
         * 获取选中的应用ID
         *
         * @return 应用ID
         */
        public List<Long> getSelectId() {
            // Collects the appId of each ticked row, in list order; an empty result means nothing
            // is selected.
            List<Long> items = new LinkedList<>();
            for (JListView.ListItem item : list.getAdapter().getData()) {
                if (item.viewData.getBooleanValue("selected"))
                    items.add(item.viewData.getLongValue("appId"));
            }
            return items;
        }

        public void setEditMode() {
            // Toggling with -1 means entering from the edit button starts with no row ticked.
            setSelectMode(!mulMode, -1);
        }

        public boolean isMulMode() {
            return mulMode;
        }

        @Override
        public void onClick(View view) {
            // Mark-read does nothing when followCount is zero or less. With a selection it sends
            // the chosen appIds; with none it sends only orgId, matching the "全部已读" label. On
            // success it leaves selection mode and reloads with a cleared list.
            if (view == toolbarRead) {
                if (followCount <= 0)
                    return;
                // 标记订阅的应用已读
                final List<Long> idlist = getSelectId();
                JSONObject content = new JSONObject();
                content.put("orgId", orgId);
                if (!idlist.isEmpty())
                    content.put("appIdArray", idlist.toArray(new Long[idlist.size()]));
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(getActivity(), "/user/app/follow/read/v1", content, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject response, String message) {
                        setSelectMode(false, -1);
                        getData(true);
                    }
                });
                return;
            }
            // Unfollow needs at least one ticked row and a confirmation. Its request carries only
            // appIdArray, without orgId. On success the page leaves selection mode and reloads
            // from an empty list.
            if (view == toolbarDelete) {
                final List<Long> idlist = getSelectId();
                if (idlist.isEmpty())
                    return;
                DialogUtil.confirm(getActivity(),
                        "删除后将不会再接收反馈推送通知，确定要删除吗？",
                        new DialogUtil.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean which) {
                                if (which) {
                                    // 删除选中的推送
                                    JSONObject content = new JSONObject();
                                    content.put("appIdArray", idlist.toArray(new Long[idlist.size()]));
                                    RequestConfig config = new RequestConfig();
                                    config.mask = true;
                                    Http.request(getActivity(), "/user/app/unfollow/v1", content, config, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject response, String message) {
                                            setSelectMode(false, -1);
                                            getData(true);
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    }

}
