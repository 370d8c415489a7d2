/*
 * Shows the signed-in user's conversation list as a tab of MainActivity, built from a JSON list
 * fetched from the server and mirrored in a per-user key-value cache. Once the view exists and the
 * activity is created, the cached copy is rendered at once and a floating image is set up from a
 * config request. refresh, called from onResume when this page is current, fetches the server
 * list, prepares each entry for display, stores it and re-renders only when something changed.
 * Taps open the chat, app message, blog or broadcast screen by entry type, and long presses offer
 * pinning and deletion, both of which reload the list after the server accepts them.
 */
package com.obratra.im.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.AppmsgListActivity;
import com.obratra.im.chat.BlogListActivity;
import com.obratra.im.chat.BroadcastActivity;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.common.util.VersionUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements MainTabListener so the host screen can ask this tab to reload; the ViewModel field is
 * the state shared by lifecycle callbacks, click handlers and network callbacks.
 */
public class ChatListActivity extends Fragment implements MainTabListener {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Null until onCreateView runs; refresh treats null as a sign the view was never built and
     * restarts at WelcomeActivity instead of loading.
     */
    private ViewModel vm;

    public static Fragment newInstance() {
        ChatListActivity fragment = new ChatListActivity();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates main_chat; every later lookup of the list or the floating-image views goes
        // through this ViewModel, so it must exist before render, showFloat or getChatingList run.
        vm = new ViewModel(inflater.getContext(), R.layout.main_chat);
        final JListView list = vm.getView(R.id.list, JListView.class);
        list.setVerticalScrollBarEnabled(false);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(final View v, final JSONObject viewdata, int position) {
                switch (viewdata.getString("type")) {
                    case "user": {
                        long targetId = viewdata.getLongValue("targetId");
                        String targetName = viewdata.getString("targetName");
                        ChatActivity.startFriendActivity(getContext(), targetId, targetName, false, 0L);
                        // The unread count is cleared locally so the badge disappears at once;
                        // because count is already 0, the next line stores msgCount as false.
                        viewdata.put("count", 0);
                        viewdata.put("msgCount", viewdata.getIntValue("count") > 0);
                        list.getAdapter().notifyDataSetChanged();
                        break;
                    }
                    case "group": {
                        long targetId = viewdata.getLongValue("targetId");
                        String targetName = viewdata.getString("targetName");
                        // The group chat receives the unread count before it is zeroed below, so
                        // the chat screen still gets the value the row showed.
                        ChatActivity.startGroupActivity(getContext(), targetId, targetName, false, 0L, viewdata.getIntValue("count"));
                        viewdata.put("count", 0);
                        viewdata.put("msgCount", viewdata.getIntValue("count") > 0);
                        list.getAdapter().notifyDataSetChanged();
                        break;
                    }

                    // App, blog and broadcast taps leave count untouched, so their badges stay
                    // until the list is reloaded.
                    case "app": {
                        long targetId = viewdata.getLongValue("targetId");
                        String targetName = viewdata.getString("targetName");
                        AppmsgListActivity.startActivity(getContext(), targetId, targetName, false);
                        break;
                    }

                    case "blog": {
                        long targetId = viewdata.getLongValue("targetId");
                        String targetName = viewdata.getString("targetName");
                        BlogListActivity.startActivity(getContext(), targetName, targetId);
                        break;
                    }

                    case "msgGroup": {
                        BroadcastActivity.startActivity(getContext());
                        break;
                    }

                }

            }

            @Override
            public void onItemLongClick(View v, final JSONObject viewdata, int position) {
                // The first option toggles: a pinned entry offers unpin, any other entry offers
                // pin; the second option deletes the conversation.
                String[] items = viewdata.getBooleanValue("top") ? new String[]{"取消置顶", "删除对话"} : new String[]{"置顶", "删除对话"};
                DialogUtil.list(getActivity(), "选择操作", items, new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        // Matches on the label text, so these strings must stay identical to those
                        // in the items array above.
                        switch (text) {
                            case "取消置顶":
                            case "置顶":
                                fixtop(viewdata);
                                break;

                            case "删除对话":
                                delete(viewdata);
                                break;
                        }
                    }
                });
            }
        });

        return vm.getRootView();
    }

    /**
     * Key template for the cached list; the ${userId} placeholder is replaced with the current uid
     * so each account keeps its own copy.
     */
    private static final String UserCacheKey_ChatList = ChatListActivity.class.getName() + "_ChatList_${userId}";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Renders the last cached list before any network request so the tab is not blank; an
        // unparsable cache is only printed, and the list stays empty until a fetch succeeds.
        try {
            long uid = UserService.getUid(getContext());
            String text = KeyValueUtil.getString(UserCacheKey_ChatList.replace("${userId}", "" + uid), null);
            if (!StringUtil.isEmpty(text)) {
                render(JSON.parseArray(text));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showFloat();
    }

    /**
     * Asks the config endpoint, sending client android and the version code, whether a floating
     * image should appear; without a floatActivity object nothing is changed.
     */
    private void showFloat() {
        JSONObject post = new JSONObject();
        post.put("client", "android");
        post.put("version", VersionUtil.getVersionCode(getContext()));

        RequestConfig config = new RequestConfig();
        config.mask = false;

        Http.request(getActivity(), "/config/info/v1", post, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String message) {
                JSONObject res = response.getJSONObject("object");
                JSONObject object = res.getJSONObject("floatActivity");

                if (object != null) {

                    final String url = object.getString("url");
                    // interval is passed straight to Thread.sleep, so it is the pause between
                    // slides in milliseconds; a missing value reads as 0.
                    final int interval = object.getIntValue("interval");
                    final JSONArray urlArray = object.getJSONArray("urlArray");
                    final String clickUrl = object.getString("clickUrl");
                    final boolean canClose = object.getBooleanValue("canClose");

                    final View wrapper = vm.getView(R.id.floatAd);
                    final ImageView image = vm.getView(R.id.floatAdImage, ImageView.class);
                    ImageView close = vm.getView(R.id.floatAdClose, ImageView.class);

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Webapp.openWebapp(getActivity(), clickUrl);
                        }
                    });
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wrapper.setVisibility(View.GONE);
                        }
                    });

                    // The close button is shown only when canClose is true; clicking it just hides
                    // the wrapper.
                    wrapper.setVisibility(View.VISIBLE);
                    close.setVisibility(canClose ? View.VISIBLE : View.GONE);

                    if (urlArray != null && !urlArray.isEmpty()) {

                        // 轮播多张浮窗图片，直到页面脱离上下文
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int index = 0;
                                // Runs until the fragment is detached and getContext returns null;
                                // each pass shows one image and then waits interval ms.
                                while (getContext() != null) {
                                    // Wraps the index, so with three URLs the order is 0, 1, 2, 0,
                                    // 1 and so on.
                                    if (index >= urlArray.size()) {
                                        index = 0;
                                    }
                                    final String image_ = urlArray.getString(index);
                                    // Glide loads into a view on the UI thread, so the work is
                                    // handed over; the context is checked again there because the
                                    // fragment may detach between posting and running.
                                    HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                                        @Override
                                        public void updateUI(Object... params) {
                                            if (getContext() != null) {
                                                // Uses the current picture as placeholder so the
                                                // view does not go blank while the next one loads.
                                                Glide.with(getContext().getApplicationContext()).load(image_).dontAnimate()
                                                        .placeholder(image.getDrawable()).into(image);
                                            }
                                        }
                                    });
                                    index++;
                                    try {
                                        Thread.sleep(interval);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();


                    } else {
                        // With no urlArray, the single url is loaded once and never rotated.
                        Glide.with(getContext().getApplicationContext()).load(url).dontAnimate()
                                .into(image);
                    }

                }
            }
        });

    }


    /**
     * Sends the inverse of the entry's top flag, so one call both pins and unpins; on success the
     * whole list is fetched again, so order and background come from the server.
     */
    private void fixtop(final JSONObject viewdata) {
        JSONObject post = new JSONObject();
        post.put("targetId", viewdata.getLongValue("targetId"));
        post.put("type", viewdata.getString("type"));
        post.put("top", !viewdata.getBooleanValue("top"));

        RequestConfig config = new RequestConfig();
        config.mask = true;

        Http.request(getActivity(), "/user/message/config/update/v1", post, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String message) {
                getChatingList(getActivity());
            }
        });

    }

    /**
     * Local messages are removed only inside onSuccess, after the server has deleted the
     * conversation, and the list is then reloaded.
     */
    private void delete(final JSONObject viewdata) {
        final String type = viewdata.getString("type");
        JSONObject post = new JSONObject();
        post.put("targetId", viewdata.getLongValue("targetId"));
        post.put("type", type);

        RequestConfig config = new RequestConfig();
        config.mask = true;

        Http.request(getActivity(), "/user/message/delete/v1", post, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String message) {

                TaskUtil.execute(getActivity(), new TaskUtil.TaskListener() {


                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {

                        final long uid = UserService.getUid(getContext());

                        // User chats pass 1 and group chats pass 2 to ChatMsg.deleteMsg, a
                        // broadcast entry clears all broadcast messages of the user, and app or
                        // blog entries remove nothing locally.
                        switch (type) {
                            case "user": {
                                ChatMsg.deleteMsg(uid, viewdata.getLongValue("targetId"), 1);
                                break;
                            }
                            case "group": {
                                ChatMsg.deleteMsg(uid, viewdata.getLongValue("targetId"), 2);
                                break;
                            }

                            case "msgGroup": {
                                BroadcastMsg.deleteAllMsg(uid);
                                break;
                            }

                        }

                        return null;
                    }

                });

                // Only a conversation that still had unread messages changes the total, so
                // MainActivity recounts only then; the cast requires the host to be MainActivity.
                if (viewdata.getIntValue("count") > 0) {
                    ((MainActivity) getActivity()).getCountMsg();
                }

                getChatingList(getActivity());
            }
        });

    }

    /**
     * Fetches the list with no request body and caching enabled, prepares each entry off the main
     * thread, and renders only when the result differs from the stored copy or the list is empty.
     */
    private void getChatingList(final Activity activity) {

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(activity, "/user/message/list/v1", null, config, new Response() {
            @Override
            public void onSuccess(final JSONObject data, String message) {

                Log.d("aa", "错误监控: getChatingList请求数据响应");

                TaskUtil.execute(activity, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        Log.d("aa", "错误监控: getChatingList执行doInBackground");

                        JListView list = vm.getView(R.id.list, JListView.class);

                        JSONArray array = data.getJSONArray("list");
                        for (int i = 0; i < array.size(); i++) {
                            // Each entry is changed in place, so the cache written below holds the
                            // display-ready form that onActivityCreated renders without redoing
                            // this work.
                            JSONObject object = array.getJSONObject(i);
                            // 置顶
                            if (object.getBooleanValue("top")) {
                                // Pinned rows get the gray selector as background; others keep
                                // what main_chat_item sets.
                                object.put("background", R.drawable.item_gray_selector);
                            }

                            // 免打扰标记
                            object.put("blockNotify", !object.getBooleanValue("notify"));
                            // 显示消息数量
                            object.put("msgCount", object.getIntValue("count") > 0);

                            // 添加工程/公司群标记
                            if ("group".equals(object.getString("type"))) {
                                // targetType chooses the project or company badge; non-group
                                // entries get neither flag.
                                object.put("isProjectGroup", "project".equals(object.getString("targetType")));
                                object.put("isCompanyGroup", "company".equals(object.getString("targetType")));
                            }

                            // 格式化时间
                            object.put("lastUpdateTime", TimeUtil.formatListMsg(object.getLongValue("lastUpdateTime")));

                            //更新message中未提交的草稿
                            String key = ChatActivity.CacheKey_ChatText + "_"
                                    + object.getLongValue("targetId") + "_"
                                    + object.getString("type").equals("group");
                            // The draft key joins ChatActivity.CacheKey_ChatText, targetId and the
                            // group test with underscores, so targetId 42 in a group reads
                            // CacheKey_ChatText_42_true; a non-empty draft replaces the preview
                            // text with a draft prefix.
                            String bm = KeyValueUtil.getString(key, null);
                            if (!StringUtil.isEmpty(bm)) {
                                object.put("text", "[草稿] " + bm);
                            }
                        }

                        final long uid = UserService.getUid(getContext());
                        final String key = UserCacheKey_ChatList.replace("${userId}", "" + uid);
                        String text = KeyValueUtil.getString(key, null);

                        String text_ = array.toJSONString();

                        // A changed list is stored and returned for rendering; an unchanged one is
                        // returned only while the adapter is empty, and null tells onPostExecute
                        // to leave the list as it is.
                        if (!text_.equals(text)) {
                            KeyValueUtil.put(key, text_);
                            return array;

                        } else {
                            // 如果 缓存数据和服务器数据一样但是 mList为空，再渲染一次
                            return list.getAdapter().isEmpty() ? array : null;

                        }
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (result != null) {
                            render((JSONArray) result);
                            Log.d("aa", "错误监控: getChatingList执行render");
                        }
                    }
                });

            }
        });

    }

    /**
     * 渲染会话列表
     */
    private void render(JSONArray array) {

        // Each object becomes a row with the main_chat_item layout, and the adapter is cleared
        // first, so the shown list is replaced, not appended to.
        JListView list = vm.getView(R.id.list, JListView.class);
        List<JListView.ListItem> items = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            items.add(list.parse(array.getJSONObject(i), R.layout.main_chat_item));
        }

        list.getAdapter().clear(false);
        list.getAdapter().addItems(items, true);
    }

    @Override
    public void refresh(Activity activity) {
        // vm is null when refresh arrives before this fragment built its view; the app then
        // restarts at WelcomeActivity in a new task that clears the back stack.
        if (vm == null) {
            Intent intent = new Intent(activity, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();

        } else {
            getChatingList(activity);
        }
    }


    @Override
    public void onRunningStatusChange(boolean running) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Reloads only when the main pager is on page 0, so resuming on another tab does not fetch
        // this list; the cast assumes the host is MainActivity.
        if (activity.pager.getPager().getCurrentItem() == 0) {
            refresh(activity);
        }
    }
}
