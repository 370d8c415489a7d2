/*
 * Imports phone contacts from the device into a company. startActivity asks for contacts
 * permission and opens the screen only once it is granted. onCreate first loads the department
 * names, then reads the device's phone entries in a background task and turns them into list items
 * grouped by first letter. Taps toggle selection. ok sends the data of every selected row,
 * together with the chosen department, and closes the screen on success.
 */
package com.obratra.company;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSelectView;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.FirstLetterUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

public class CompanyContactImportActivity extends BaseActivity {

    /**
     * Takes a BaseActivity because the permission request is made through it; when permission is
     * denied, a short toast is shown and no screen opens.
     */
    public static void startActivity(final BaseActivity activity, final long companyId) {
        PermissionUtil.requestContact(activity, new PermissionListener() {
            @Override
            public void onPermissionSuccess() {
                Intent intent = new Intent(activity, CompanyContactImportActivity.class);
                intent.putExtra("companyId", companyId);
                activity.startActivity(intent);
            }

            @Override
            public void onPermissionFail() {
                Toast.makeText(activity, "读取通讯录需要系统权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private long companyId;
    private JIndexListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        companyId = getIntent().getLongExtra("companyId", 0);
        setContentView(R.layout.company_contact_import);
        list = getView(R.id.list, JIndexListView.class);

        list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, JListView.ListItem item) {
                // Every tap toggles the selected flag; unlike the main list, this screen has no
                // separate mode.
                item.viewData.put("selected", !item.viewData.getBooleanValue("selected"));
                list.getAdapter().notifyDataSetChanged();
            }
        });

        JSONObject request = new JSONObject();
        request.put("companyId", companyId);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.mask = true;
        requestConfig.cache = true;
        // Device contacts are read only after the department list arrives, so the selector is
        // filled before the list appears.
        Http.request(this, "/company/department/list/v1", request, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONArray departmentArray = data.getJSONArray("departmentArray");
                String[] items = new String[departmentArray.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = departmentArray.get(i).toString();
                }
                getView(R.id.department, JSelectView.class).setItems(items);

                TaskUtil.Config config = new TaskUtil.Config();
                config.mask = true;
                // doInBackground builds the items and returns them; onPostExecute receives that
                // same list and hands it to the view.
                TaskUtil.execute(CompanyContactImportActivity.this, config, new TaskUtil.TaskListener() {
                    @Override
                    public Object doInBackground(TaskUtil.CommonTask task) {
                        List<JListView.ListItem> listItems = new LinkedList<>();

                        ContentResolver cr = getContentResolver();
                        // The phone-data table gives one row per phone number, so a contact with
                        // two numbers appears twice, once per number.
                        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                        while (cursor.moveToNext()) {
                            JSONObject contact = new JSONObject();
                            contact.put("contactName", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                            contact.put("mobile", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            // shortName is the first character of the display name, and letter is
                            // derived from the name so the list can be indexed by it.
                            contact.put("shortName", contact.getString("contactName").charAt(0));
                            contact.put("letter", FirstLetterUtil.getFirstLetter(contact.getString("contactName")));

                            listItems.add(list.parse(contact, R.layout.company_contact_import_item));
                        }

                        return listItems;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // The cast matches the list of items returned from doInBackground, and the
                        // list is grouped by the letter field computed above.
                        list.setListData((List<JListView.ListItem>) result, "letter");
                    }
                });
            }
        });
    }

    public void ok(View view) {
        JSONArray contactArray = new JSONArray();

        for (JListView.ListItem listItem: list.getSourceItems()) {
            JSONObject viewData = listItem.viewData;
            if (viewData.getBooleanValue("selected")) {
                // The whole view data object is sent, including the locally added shortName,
                // letter and selected fields, not only the name and mobile.
                contactArray.add(viewData);
            }
        }

        // With nothing selected, no request is sent.
        if (!contactArray.isEmpty()) {
            JSONObject request = new JSONObject();
            request.put("companyId", companyId);
            // The department is whatever text the selector currently shows.
            request.put("department", getView(R.id.department, JSelectView.class).getText());
            request.put("contactArray", contactArray);

            RequestConfig config = new RequestConfig();
            config.mask = true;

            Http.request(this, "/company/contact/import/v1", request, config, new Response() {
                @Override
                public void onSuccess(JSONObject data, String message) {
                    Toast.makeText(CompanyContactImportActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
                    // On success the screen closes, returning to the screen below it.
                    finish();
                }
            });
        }
    }
}
