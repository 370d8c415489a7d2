/*
 * Lets the user split an organisation's apps between a "used" list and an "other" list, then save
 * the used set. onCreate reads the orgId extra and loads both lists from the server in getAppList.
 * It also wires tap handlers that move an item from one JRecyclerView to the other and flip its
 * isDelete flag. submit sends only the app names left in the used list, in their on-screen order,
 * and closes the screen once the server accepts them.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.view.JRecyclerView;

/**
 * 应用编辑
 */

public class AppEditActivity extends BaseActivity {

    /**
     * Passes the organisation id as the "orgId" extra; onCreate reads it back with 0 as the
     * default when it is absent.
     */
    public static void startActivity(Context context, long orgId) {
        Intent intent = new Intent(context, AppEditActivity.class);
        intent.putExtra("orgId", orgId);
        context.startActivity(intent);
    }


    private long orgId;
    private JRecyclerView used, other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置NavigationBar颜色
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));

        setContentView(R.layout.app_edit);

        orgId = getIntent().getLongExtra("orgId", 0);

        used = getView(R.id.used, JRecyclerView.class);
        other = getView(R.id.other, JRecyclerView.class);

        getAppList();

        // Tapping a used app moves it to the end of the other list with isDelete false. The size
        // check keeps at least one app in the used list, so tapping the last one only shows a
        // toast.
        used.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            public void onItemClick(View member, JSONObject data, int position) {
                if (used.getAdapter().getItemCount() <= 1) {
                    Toast.makeText(AppEditActivity.this, "最少留一个应用", Toast.LENGTH_SHORT).show();
                } else {
                    used.getAdapter().removeItem(position, true);
                    data.put("isDelete", false);
                    other.getAdapter().addItem(other.parse(data, R.layout.app_edit_item), true);
                }
            }
        });

        // The reverse move has no size limit: tapping an app in the other list appends it to the
        // used list with isDelete set back to true.
        other.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            public void onItemClick(View member, JSONObject data, int position) {
                other.getAdapter().removeItem(position, true);
                data.put("isDelete", true);
                used.getAdapter().addItem(other.parse(data, R.layout.app_edit_item), true);
            }
        });
    }

    /**
     * 应用列表
     */
    private void getAppList() {
        final LoadingLayout loading = getView(R.id.loading, LoadingLayout.class);

        loading.showLoading();

        JSONObject content = new JSONObject();
        content.put("orgId", orgId);

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/org/app/editList/v1", content, config, new Response() {
            public void onSuccess(JSONObject object, String tip) {

                // Items are added with notify false and each adapter is refreshed once after its
                // loop, so n apps cause one redraw instead of n. isDelete true marks every app the
                // server lists as used, matching the value the tap handler gives items moved into
                // the used list.
                JSONArray array1 = object.getJSONArray("usedAppArray");
                for (int i=0; i<array1.size(); i++) {
                    JSONObject obj = array1.getJSONObject(i);
                    obj.put("isDelete", true);
                    used.getAdapter().addItem(used.parse(obj, R.layout.app_edit_item), false);
                }
                used.getAdapter().notifyDataSetChanged();

                JSONArray array2 = object.getJSONArray("moreAppArray");
                for (int i=0; i<array2.size(); i++) {
                    JSONObject obj = array2.getJSONObject(i);
                    obj.put("isDelete", false);
                    other.getAdapter().addItem(other.parse(obj, R.layout.app_edit_item), false);
                }
                other.getAdapter().notifyDataSetChanged();

                // The loading overlay is hidden only after both lists have been filled.
                loading.hideLoading();
            }
        });
    }

    public void submit(View view) {
        JSONObject content = new JSONObject();
        content.put("orgId", orgId);

        // Only each item's appName is sent, read from the adapter's current data. For two used
        // apps A then B, the body carries usedAppArray [{"appName":A},{"appName":B}], keeping the
        // order the user left.
        JSONArray array1 = new JSONArray();
        for (int i=0; i<used.getAdapter().getItemCount(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("appName", used.getAdapter().getData().get(i).viewData.getString("appName"));
            array1.add(obj);
        }
        content.put("usedAppArray", array1);

        RequestConfig config = new RequestConfig();
        config.mask = true;

        Http.request(this, "/org/app/update/v1", content, config, new Response() {
            public void onSuccess(JSONObject object, String tip) {
                finish();
            }
        });
    }
}
