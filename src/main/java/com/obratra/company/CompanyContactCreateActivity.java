/*
 * Form screen for adding one contact to a company. onCreate fills the department selector from the
 * server. submit hides the keyboard, then sends the form data together with companyId. After a
 * successful add the screen stays open with the model reset for another entry. fromContact
 * switches to the phone-contacts import screen instead.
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

public class CompanyContactCreateActivity extends BaseActivity {

    private static final String tag = CompanyContactCreateActivity.class.getSimpleName();

    public static void startActivity(Context context, long companyId) {
        Intent intent = new Intent(context, CompanyContactCreateActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }

    private long companyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        companyId = getIntent().getLongExtra("companyId", 0);
        setContentView(R.layout.company_contact_create);
        // Model for this screen's views; a successful submit gives it an empty object.
        model = new ViewModel(this);

        JSONObject request = new JSONObject();
        request.put("companyId", companyId);

        RequestConfig config = new RequestConfig();
        config.mask = true;
        config.cache = true;
        // Department names come from the server, and cached data is allowed.
        Http.request(this, "/company/department/list/v1", request, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray departmentArray = data.getJSONArray("departmentArray");
                String[] items = new String[departmentArray.size()];
                for (int i = 0; i < items.length; i++) {
                    // Each element is turned into text with toString, so plain strings appear
                    // unchanged and any object appears as its JSON text; order is kept.
                    items[i] = departmentArray.get(i).toString();
                }
                getView(R.id.department, JSelectView.class).setItems(items);
            }
        });
    }

    private ViewModel model;

    public void fromContact(View view) {
        CompanyContactImportActivity.startActivity(this, companyId);
        // This form is closed as soon as the import screen is requested, so it does not stay in
        // the back stack.
        finish();
    }

    public void submit(View view) {
        KeyboardUtil.hide(CompanyContactCreateActivity.this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                // The form is read only after the keyboard has been hidden.
                JSONObject request = getView(R.id.form, JFormView.class).getFormData();
                // A null result from getFormData means nothing is sent.
                if (request != null) {
                    request.put("companyId", companyId);
                    Log.d(tag, JSON.toJSONString(request, true));

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CompanyContactCreateActivity.this, "/company/contact/add/v1", request, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String message) {
                            // The screen is not finished after a successful add; the model gets an
                            // empty object instead.
                            model.putAll(new JSONObject());
                            Toast.makeText(CompanyContactCreateActivity.this, "添加通讯录成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
