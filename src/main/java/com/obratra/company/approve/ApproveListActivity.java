/*
 * Shows a company's approval forms in a paged, pull-to-refresh list: either the forms the user
 * started (type "owner") or, for any other type value, the ones copied to them. getData fetches
 * one page from the form list endpoint using nextIndex as a cursor. It adds display fields to each
 * form's JSON, which the item layout binds, and appends the form to the list adapter. Pull refresh
 * and ListRefresh events reset the cursor and clear the list, and scrolling to the bottom fetches
 * more only while nextIndex is nonzero.
 */
package com.obratra.company.approve;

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
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

public class ApproveListActivity extends BaseActivity {
    protected static final String tag = ApproveListActivity.class.getName();

    /**
     * Paging cursor sent as nextIndex. It is 0 before the first response and again whenever the
     * last page has been reached, and onScrollBottom loads nothing while it is 0.
     */
    private long nextIndex = 0;
    private long companyId;
    private String type;

    private JSwipeListView list;
    /**
     * Sent as nextSize and compared with the number of forms returned to decide whether another
     * page may exist.
     */
    private int pageSize = 20;

    public static void startActivity(Context fromActivity, long companyId, String type) {
        Intent intent = new Intent(fromActivity, ApproveListActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("type", type);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_approve_list);

        companyId = getIntent().getLongExtra("companyId", 0L);
        type = getIntent().getStringExtra("type");

        // Only the exact value "owner" gets the first title; any other type string gets the
        // second.
        if (type.equals("owner")) {
            getView(R.id.title, TextView.class).setText("我发起的审批");
        } else {
            getView(R.id.title, TextView.class).setText("抄送我的审批");
        }

        list = getView(R.id.list, JSwipeListView.class);
        // Removes the inner ListView's default pressed highlight and its dividers.
        list.getListView().setSelector(R.color.transparent);
        list.getListView().setDividerHeight(0);

        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // After opening the detail screen, clears the isUpdate flag that getData derived
                // from appState and redraws, so this row re-binds without it.
                ApproveInfoActivity.startActivity(ApproveListActivity.this, item.getLongValue("formId"), false);
                item.put("isUpdate", false);
                list.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPullRefresh() {
                getData(true);
            }

            @Override
            public void onScrollBottom() {
                // A zero cursor also blocks scroll loads before the first page has answered.
                if (nextIndex > 0) {
                    getData(false);
                }
            }
        });

        // First load does not clear the list, and nextIndex is still 0, so page one is requested.
        getData(false);

        // Any ListRefresh event reloads from the first page, discarding the rows already loaded.
        addEventHandler(EventSystem.ListRefresh.class, new EventHandler() {
            @Override
            public void onEventPost(Object obj) {
                getData(true);
            }
        });
    }

    /**
     * With refresh true, resets the cursor and empties the adapter before requesting. Otherwise it
     * requests the page at the current cursor and appends to the rows already shown.
     */
    private void getData(boolean refresh) {
        list.showLoading();

        if (refresh) {
            nextIndex = 0;
            list.getAdapter().clear(true);
        }

        JSONObject params = new JSONObject();
        params.put("companyId", companyId);
        params.put("type", type);
        params.put("nextIndex", nextIndex);
        params.put("nextSize", pageSize);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, "/company/user/form/list/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                // Each form is decorated in place: a type label, status flags, a title, formatted
                // time and delete/update flags are written into the same JSONObject.
                JSONArray formArray = data.getJSONArray("formArray");
                for (int i = 0; i < formArray.size(); i++) {
                    JSONObject form = formArray.getJSONObject(i);

                    String name = "";
                    // Types not listed leave name empty, so the title is just the owner's name and
                    // the fixed connector and suffix.
                    switch (form.getString("type")) {
                        case "common":
                            name = "通用";
                            break;
                        case "purchase":
                            name = "采购";
                            break;
                        case "reimburse":
                            name = "报销";
                            break;
                        case "reception":
                            name = "物品领用";
                            break;
                        case "leave":
                            name = "请假";
                            break;
                        case "travel":
                            name = "出差";
                            break;
                        case "goout":
                            name = "外出";
                            break;
                    }

                    // Finished forms get isPassed only when result is exactly "passed"; any other
                    // result sets isRefused. Unfinished forms get a "checking" line naming the
                    // current executors instead.
                    if (form.getBooleanValue("finished")) {
                        if (form.getString("result").equals("passed")) {
                            form.put("isPassed", true);
                        } else {
                            form.put("isRefused", true);
                        }
                    } else {
                        JSONArray executorArray = form.getJSONArray("executorArray");

                        String executors = "";
                        for (int e = 0; e < executorArray.size(); e++) {
                            JSONObject executor = executorArray.getJSONObject(e);
                            // Each nickname is followed by a comma, e.g. executors A and B give
                            // "A,B,", which the next step trims to "A,B".
                            executors += executor.getString("nickName") + ",";
                        }

                        // Drops the trailing comma. An empty executorArray leaves executors as "",
                        // which is kept as it is.
                        if (executors.length() > 0) {
                            executors = executors.substring(0, executors.length() - 1);
                        }
                        form.put("checking", executors + "正在审批");
                    }

                    // Title joins the owner's nickname, a connector, the type label and a fixed
                    // suffix.
                    form.put("title", form.getJSONObject("owner").getString("nickName") + "的" + name + "审批");
                    // Replaces the numeric createTime with formatted text, so this field changes
                    // from a number to a string in place.
                    form.put("createTime", TimeUtil.format(form.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // Written with the constant first, so a missing operateState just yields
                    // false.
                    form.put("isDelete", "delete".equals(form.getString("operateState")));
                    form.put("isUpdate", !StringUtil.isEmpty(form.getString("appState")));

                    // Items are added with false and the adapter is notified once after the loop
                    // rather than per item.
                    list.getAdapter().addItem(list.parse(form, R.layout.p_approve_list_item), false);
                }

                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                // A full page means more may follow, so the server's nextIndex is kept; a shorter
                // page ends paging. With pageSize 20, 20 forms and nextIndex 40 set the cursor to
                // 40, while 7 forms set it to 0.
                nextIndex = formArray.size() == pageSize ? data.getIntValue("nextIndex") : 0;
            }
        });
    }
}
