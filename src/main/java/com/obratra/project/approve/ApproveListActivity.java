/*
 * Shows a paged, pull-to-refresh list of approval forms for one project, filtered by the "type"
 * extra. "owner" titles the screen as approvals the user started, and any other value titles it as
 * approvals copied to the user. onCreate reads the extras, wires the swipe list, loads the first
 * page, and reloads from the start whenever a ListRefresh event is posted. getData sends the
 * shared nextIndex and pageSize to the form list endpoint, converts each returned item into
 * display fields and appends it. It then stores the next cursor, so scrolling to the bottom
 * requests more only after a full page came back.
 */
package com.obratra.project.approve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

public class ApproveListActivity extends BaseActivity {
    protected static final String tag = ApproveListActivity.class.getCanonicalName();
    private JSwipeListView list;
    private long projectId;
    private String type;
    /**
     * Paging cursor sent as "nextIndex". A refresh resets it to 0, and after each response it
     * becomes 0 when fewer than pageSize items arrived, which stops onScrollBottom from fetching
     * further.
     */
    private long nextIndex = 0;
    /**
     * Items requested per call; a response of exactly this many is taken to mean more pages may
     * follow.
     */
    private int pageSize = 20;

    /**
     * projectId and type become the list request filters; type must be non-null because onCreate
     * calls equals on it.
     */
    public static void startActivity(Context context, long projectId, String type){
        Intent intent = new Intent(context, ApproveListActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));
        setContentView(R.layout.p_approve_list);
        projectId = getIntent().getLongExtra("projectId", 0L);
        type = getIntent().getStringExtra("type");
        if (type.equals("owner"))
            getView(R.id.title, TextView.class).setText("我发起的审批");
        else
            getView(R.id.title, TextView.class).setText("抄送我的审批");
        list = getView(R.id.list, JSwipeListView.class);
        // A transparent selector and zero divider height leave all row styling to the item layout.
        list.getListView().setSelector(R.color.transparent);
        list.getListView().setDividerHeight(0);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener <JSONObject>(){
            @Override
            public void onPullRefresh() {
                getData(true);
            }
            @Override
            public void onScrollBottom() {
                // A zero cursor means the last response was short or nothing has loaded yet, so no
                // further page is requested.
                if (nextIndex > 0) getData(false);
            }
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // Opening a form clears its isUpdate flag in the local row data and redraws, so
                // the row's update marker goes away without a reload.
                ApproveInfoActivity.startActivity(ApproveListActivity.this, data.getLongValue("formId"), false);
                data.put("isUpdate", false);
                list.getAdapter().notifyDataSetChanged();
            }
        });
        // The first load appends to the still-empty adapter with nextIndex 0, which fetches page
        // one.
        getData(false);
        // Other screens post ListRefresh after changing data, for example CheckCreateActivity
        // after a successful submit; the list then reloads from its first page.
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object msgObject) {
                getData(true);
            }
        });
    }

    /**
     * With isRefresh the cursor is reset and the adapter emptied before the request, so the
     * response replaces the rows; without it, the response is appended after the existing rows.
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
        Http.request(this, "/project/user/form/list/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String message) {
                JSONArray array = result.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // This local shadows the type field and holds the display label for the form
                    // kind (leave, going out, business trip, item requisition, reimbursement,
                    // purchase, general). It stays empty for any kind not listed.
                    String type = "";
                    switch (item.getString("type")) {
                        case "leave" : type = "请假"; break;
                        case "goout" : type = "外出"; break;
                        case "travel" : type = "出差"; break;
                        case "reception" : type = "物品领用"; break;
                        case "reimburse" : type = "报销"; break;
                        case "purchase" : type = "采购"; break;
                        case "common" : type = "通用"; break;
                    }
                    // Finished forms get isPassed when result is "passed" and isRefused for any
                    // other result. Unfinished forms get a "checking" text naming their current
                    // approvers.
                    if (item.getBooleanValue("finished")) {
                        if (item.getString("result").equals("passed"))
                            item.put("isPassed", true);
                        else
                            item.put("isRefused", true);
                    } else {
                        JSONArray row = item.getJSONArray("executorArray");
                        String name = "";
                        for (int j = 0; j < row.size(); j++) {
                            name += row.getJSONObject(j).getString("nickName") + ",";
                        }
                        // Drops the trailing comma before the "is approving" suffix; executors A
                        // and B build "A,B," and end as "A,B" plus the suffix.
                        name = name.substring(0, name.length() - 1) + "正在审批";
                        item.put("checking", name);
                    }
                    // The title is the owner's nickname, the possessive particle, the kind label
                    // and the word for approval.
                    item.put("title", item.getJSONObject("owner").getString("nickName") + "的" + type + "审批");
                    item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // isDelete is true only for operateState "delete"; isUpdate is true whenever
                    // appState is non-empty.
                    item.put("isDelete", "delete".equals(item.getString("operateState")));
                    item.put("isUpdate", !StringUtil.isEmpty(item.getString("appState")));
                    // Passing false defers redrawing, so the single notifyDataSetChanged after the
                    // loop redraws all new rows at once.
                    list.getAdapter().addItem(list.parse(item,
                            R.layout.p_approve_list_item), false);
                }
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
                // With pageSize 20, a 20-item response stores the server's nextIndex for the next
                // scroll, while a 7-item response stores 0 and ends paging.
                nextIndex = array.size() == pageSize ? result.getIntValue("nextIndex") : 0;
            }
        });
    }

}
