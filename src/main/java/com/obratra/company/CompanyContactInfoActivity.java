/*
 * Shows a single company contact and offers edit, call, message and invite actions. onResume
 * fetches the contact with caching on every return to the foreground and builds a ViewModel from
 * the response. When the response has no contact, a toast is shown and the screen closes. The
 * action methods read the phone number or user id from that model, so they require a completed
 * load.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.MobileUtil;
import com.valretro.juicer.core.ViewModel;

public class CompanyContactInfoActivity extends BaseActivity {

    /**
     * Both ids are passed as extras and read back in onCreate, with 0 when an extra is missing.
     */
    public static void startActivity(Context context, long companyId, long contactId) {
        Intent intent = new Intent(context, CompanyContactInfoActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("contactId", contactId);
        context.startActivity(intent);
    }

    private long companyId;
    private long contactId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.company_contact_info);

        companyId = getIntent().getLongExtra("companyId", 0);
        contactId = getIntent().getLongExtra("contactId", 0);
    }

    /**
     * Stays null until the first successful load, and so also serves as the first-load flag for
     * the spinner and for cache use.
     */
    private ViewModel vm;

    @Override
    protected void onResume() {
        // Reloading on each resume means changes made on the edit screen appear when the user
        // returns.
        super.onResume();

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        if (vm == null) loadingLayout.showLoading();

        JSONObject request = new JSONObject();
        request.put("companyId", companyId);
        request.put("contactId", contactId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/company/contact/info/v1", request, config, new Response() {
            @Override
            public boolean onCached(JSONObject data) {
                // Cached data is accepted only before any model exists.
                return vm == null;
            }

            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONObject contact = data.getJSONObject("contact");
                // A missing contact is treated as deleted: a toast is shown and the screen closes.
                if (contact != null) {
                    contact.put("shortName", contact.getString("nickName").charAt(0));
                    // A new model is built from the whole response each time, replacing any
                    // earlier one.
                    vm = new ViewModel(CompanyContactInfoActivity.this, data);
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(CompanyContactInfoActivity.this, "通讯录已经被删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    public void edit(View view) {
        // Edits are picked up when this screen resumes and reloads.
        CompanyContactUpdateActivity.startActivity(this, companyId, contactId);
    }

    public void call(View view) {
        // Reads the phone field of the loaded contact, so vm must already be set.
        MobileUtil.openCall(this, vm.getViewdata().getJSONObject("contact").getString("phone"));
    }

    public void sendMsg(View view) {
        // The user id comes from the user object nested in the contact.
        UserCardActivity.startActivity(this, vm.getViewdata().getJSONObject("contact").getJSONObject("user").getLongValue("userId"));
    }

    public void invite(View view) {
        // Opens an SMS to the contact's phone with a fixed invitation text.
        MobileUtil.openSms(this, vm.getViewdata().getJSONObject("contact").getString("phone"), "工程派, 连接工程的一切, 我已在使用, 邀请你也加入 http://www.app.example");
    }
}
