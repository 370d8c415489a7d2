/*
 * Edit form for an existing company contact. onCreate loads the department names and then the
 * contact's current data into the model, in that order. submit hides the keyboard, then sends the
 * form data with both ids, and finishes the screen once the update succeeds.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSelectView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JFormView;

public class CompanyContactUpdateActivity extends BaseActivity {

    private static final String tag = CompanyContactUpdateActivity.class.getSimpleName();

    public static void startActivity(Context context, long companyId, long contactId) {
        Intent intent = new Intent(context, CompanyContactUpdateActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("contactId", contactId);
        context.startActivity(intent);
    }

    private long companyId;
    private long contactId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        companyId = getIntent().getLongExtra("companyId", 0);
        contactId = getIntent().getLongExtra("contactId", 0);

        setContentView(R.layout.company_contact_update);

        // Model for this screen's views; it is filled from the contact once loaded.
        model = new ViewModel(this);

        // The same request body is used for both the department and contact calls, so the
        // department list request also carries contactId.
        final JSONObject request = new JSONObject();
        request.put("companyId", companyId);
        request.put("contactId", contactId);

        // The config is shared by both requests as well, so both may use cached data.
        final RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/company/department/list/v1", request, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray departmentArray = data.getJSONArray("departmentArray");
                String[] items = new String[departmentArray.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = departmentArray.get(i).toString();
                }
                getView(R.id.department, JSelectView.class).setItems(items);

                // The contact is requested only after the selector has its items, so the stored
                // department is filled in after the options exist.
                Http.request(CompanyContactUpdateActivity.this, "/company/contact/info/v1", request, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        JSONObject contact = data.getJSONObject("contact");
                        if (contact != null) {
                            // When the response has no contact, the form is left unfilled.
                            model.putAll(contact);
                        }
                    }
                });
            }
        });
    }

    private ViewModel model;

    public void submit(View view) {
        KeyboardUtil.hide(CompanyContactUpdateActivity.this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                final JSONObject request = getView(R.id.form, JFormView.class).getFormData();
                // A null result from getFormData means nothing is sent.
                if (request != null) {
                    request.put("contactId", contactId);
                    // The ids are added after reading the form, so they override any form fields
                    // with the same names.
                    request.put("companyId", companyId);
                    Log.d(tag, JSON.toJSONString(request, true));

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CompanyContactUpdateActivity.this, "/company/contact/update/v1", request, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            Toast.makeText(CompanyContactUpdateActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            // The screen closes after a successful update, and the detail screen
                            // reloads when it resumes.
                            finish();
                        }
                    });
                }
            }
        });
    }
}
