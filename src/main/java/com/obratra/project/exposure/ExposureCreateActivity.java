/*
 * Builds a new exposure from a rich-text title and content plus optional fields, checks it, then
 * asks the user to choose who can see it before sending it to "/project/problem/add/v1". submit
 * hides the keyboard first, and all form reading happens in that callback. Each failed check shows
 * a toast and returns early. The request is only sent from the privacy picker's onSelected
 * callback, which adds the visibility fields to the same captured JSONObject. On success a
 * ListRefresh event is posted, which ExposureListActivity handles by reloading each of its pages,
 * and the screen finishes.
 */
package com.obratra.project.exposure;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.comp.JPrivacyListActivity;
import com.obratra.app.comp.RichInputView;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExposureCreateActivity extends BaseActivity {

    /**
     * Used only as the log tag for the pretty-printed form dump just before the request is sent.
     */
    private static final String tag = ExposureCreateActivity.class.getSimpleName();

    /**
     * Read from the "projectId" extra in onCreate and 0 when the extra is absent; sent in the form
     * and also passed to the privacy picker.
     */
    private long projectId;

    /**
     * Sets the "projectId" extra under the same key that onCreate reads, so the two strings must
     * stay in step.
     */
    public static void startActivity(Context ctx, long projectId) {
        Intent intent = new Intent(ctx, ExposureCreateActivity.class);
        intent.putExtra("projectId", projectId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_exposure_create);

        projectId = getIntent().getLongExtra("projectId", 0);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, is switched to VISIBLE, so repeated calls
     * alternate between VISIBLE and GONE.
     */
    public void openMenu(View view) {
        View menu = getView(R.id.menu);
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
        } else {
            menu.setVisibility(View.VISIBLE);
        }
    }

    public void submit(View view) {
        // Reading and checking the form only start once KeyboardUtil reports the keyboard hidden,
        // so nothing here runs synchronously with the tap.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                final RichInputView richInput = getView(R.id.content, RichInputView.class);
                // Final so both nested listeners can capture it; the privacy callback keeps adding
                // keys to this same object after submit's callback has returned.
                final JSONObject formdata = new JSONObject();

                formdata.put("projectId", projectId);
                formdata.put("title", richInput.getTitle());
                formdata.put("contentArray", richInput.getContent());

                // Checks run in order, title first and then content, and the first failure returns
                // before the privacy picker opens, so no request is made.
                if (StringUtil.isEmpty(formdata.getString("title"))) {
                    Toast.makeText(ExposureCreateActivity.this, "请添加标题", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (formdata.getJSONArray("contentArray").isEmpty()) {
                    Toast.makeText(ExposureCreateActivity.this, "请添加曝光内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // "anonymous" and "other" are only added after both checks pass, and "other" is
                // sent even when it is an empty string.
                formdata.put("anonymous", getView(R.id.anonymous, Switch.class).isChecked());
                formdata.put("other", getView(R.id.other, EditText.class).getText().toString());

                String fine = getView(R.id.fine, EditText.class).getText().toString();
                if (!StringUtil.isEmpty(fine)) {
                    // Any non-empty text goes through Integer.parseInt, so a value that is not a
                    // plain int, such as "1e3" or one over 2147483647, stops the submit with a
                    // message; an empty field leaves "fine" out of the request entirely.
                    try {
                        formdata.put("fine", Integer.parseInt(fine));
                    } catch (NumberFormatException e) {
                        Toast.makeText(ExposureCreateActivity.this, "请输入正确的罚款金额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The privacy picker gets projectId and 0; if its onSelected callback never fires,
                // the form is never sent.
                JPrivacyListActivity.startActivity(ExposureCreateActivity.this, projectId, 0, new JPrivacyListActivity.Listener() {
                    @Override
                    public void onSelected(String visibleType, List<SelectPeopleActivity.PeopleItem> selected) {
                        formdata.put("visibleType", visibleType);
                        // "userInfoArray" is added only when at least one person is selected; for
                        // a null or empty selection the key is left out. For two selected people
                        // it holds their two selectInfo strings in list order.
                        if (selected != null && !selected.isEmpty()) {
                            final String[] selectInfoArray = new String[selected.size()];
                            int i = 0;
                            for (SelectPeopleActivity.PeopleItem item : selected) selectInfoArray[i++] = item.selectInfo;
                            formdata.put("userInfoArray", selectInfoArray);
                        }
                        Log.d(tag, JSON.toJSONString(formdata, true));
                        RequestConfig config = new RequestConfig();
                        config.mask = true;
                        Http.request(ExposureCreateActivity.this, "/project/problem/add/v1", formdata, config, new Response() {
                            @Override
                            public void onSuccess(JSONObject obj, String msg) {
                                // Posted before finish so the list screen reloads each page with
                                // refresh and shows the new entry.
                                EventBus.getDefault().post(new EventSystem.ListRefresh());

                                Toast.makeText(ExposureCreateActivity.this, "曝光成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        });
    }
}
