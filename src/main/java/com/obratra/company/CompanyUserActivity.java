/*
 * Lists the members of one company and starts invitations to join it. getData loads the list from
 * the server on every resume and on pull-to-refresh, and tapping a member opens
 * CompanyUserInfoActivity for that company and user. addUser offers two ways to invite: send a
 * company card message to people picked in SelectPeopleActivity, or create an invite link and
 * share it. When started with guide set, the invite chooser opens by itself after the first
 * successful load.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.ShareUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

import java.util.List;

public class CompanyUserActivity extends BaseActivity {

    protected final static String tag = CompanyUserActivity.class.getName();

    /**
     * Read from the Intent, defaulting to 0 when absent, and sent as is in every request.
     */
    private long companyId;

    /**
     * Cleared after it first triggers the invite chooser, but only in memory; onCreate reads it
     * again from the Intent.
     */
    private boolean guide;

    private JSwipeListView list;

    public static void startActivity(Context context, long companyId, boolean guide) {
        Intent intent = new Intent(context, CompanyUserActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("guide", guide);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_user);

        companyId = getIntent().getLongExtra("companyId", 0);
        guide = getIntent().getBooleanExtra("guide", false);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View view, JSONObject data, int type) {
                long userId = data.getLongValue("userId");
                CompanyUserInfoActivity.startActivity(CompanyUserActivity.this, companyId, userId);
            }

            @Override
            public void onPullRefresh() {
                getData(true);
            }
        });
    }

    /**
     * A true argument (pull-to-refresh) empties the list before the request is sent. A false
     * argument (onResume) keeps the old rows on screen until the response arrives. Either way the
     * rows are replaced, never appended.
     */
    private void getData(final boolean immediatelyClear) {
        list.showLoading();

        if (immediatelyClear)
            list.getAdapter().clear(true);

        JSONObject obj = new JSONObject();
        obj.put("companyId", companyId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.setLoadingView(list);

        Http.request(CompanyUserActivity.this, "/company/user/list/v1", obj, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String account) {

                // The deferred clear for the onResume path, so the previous rows stay visible
                // while the request is pending.
                if (!immediatelyClear)
                    list.getAdapter().clear(false);

                JSONArray array = data.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Builds the row's display name, for example nickName "Li" and department
                    // "Sales" give "Li - Sales".
                    obj.put("name", obj.getString("nickName") + " - " + obj.getString("department"));
                    list.getAdapter().addItem(list.parse(obj, R.layout.company_user_item), false);
                }

                // Rows are added with false inside the loop, and the adapter is notified once
                // after all of them are in.
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                if (guide) {
                    guide = false;
                    // Passing null is fine because addUser never reads its View.
                    addUser(null);
                }
            }
        });
    }

    public void addUser(View view) {
        String[] items = {"好友邀请", "第三方平台邀请"};
        DialogUtil.list(this, "选择邀请方式", items, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int which, String value) {
                // Index 0 is the in-app invite and 1 is the share link; no other index does
                // anything.
                if (which == 0)
                    invite();
                else if (which == 1)
                    share();
            }
        });
    }

    private void invite() {
        SelectPeopleActivity.startActivity(CompanyUserActivity.this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> items) {

                // Each chosen person becomes one non-group target {group:false, toId}; an empty
                // selection still sends an empty toArray.
                JSONArray array = new JSONArray();
                for (SelectPeopleActivity.PeopleItem item : items) {
                    JSONObject jo = new JSONObject();
                    jo.put("group", false);
                    jo.put("toId", item.userId);
                    array.add(jo);
                }

                JSONObject obj = new JSONObject();
                // The company's id goes out as cardId, so the message carries the company as its
                // card.
                obj.put("cardId", CompanyUserActivity.this.companyId);
                obj.put("toArray", array);

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(CompanyUserActivity.this, "/message/sendCompanyCard/v1", obj, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String account) {
                        // Sending the card does not add anyone; the toast says members join only
                        // once they confirm.
                        Toast.makeText(CompanyUserActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void share() {
        JSONObject obj = new JSONObject();
        obj.put("companyId", companyId);

        RequestConfig config = new RequestConfig();
        config.mask = true;

        // The server creates an invite record; its id is turned into the shared URL through
        // Constants.getCompanyInviteUrl.
        Http.request(CompanyUserActivity.this, "/company/invite/add/v1", obj, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String account) {

                JSONObject invite = data.getJSONObject("invite");
                // If the response has no invite object, nothing is shared and nothing is shown.
                if (invite != null) {
                    String title = invite.getString("title");
                    String content = invite.getString("content");
                    String url = Constants.getCompanyInviteUrl(invite.getLongValue("inviteId"));
                    ShareUtil.share(CompanyUserActivity.this, title, content, url);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate never calls getData, so this is where the first load happens. It also reloads
        // after returning from a member's screen, where that member may have been removed or
        // changed.
        getData(false);
    }
}
