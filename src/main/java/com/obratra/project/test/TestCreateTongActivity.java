/*
 * Builds a concrete test form from a variable number of block rows and submits it to the
 * add-concrete endpoint. Each row has its own curing-type selector, expiry fields, attachment view
 * and delete button. onCreate adds the first row with addBlock(null), and later rows come from
 * addBlock calls made with a view. submit changes numeric text to integers in the top-level fields
 * and in every row. On success it posts a list refresh event, shows a toast and finishes the
 * screen.
 */
package com.obratra.project.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JPrivacyEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.app.jview.JSelectView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

/**
 * 发布混凝土试验
 */
public class TestCreateTongActivity extends BaseActivity {

    private static final String tag = "TestCreateTongActivity";
    private long projectId;

    public static void startActivity(Context c, long projectId) {
        Intent intent = new Intent(c, TestCreateTongActivity.class);
        intent.putExtra("projectId", projectId);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_test_create_tong);

        // The id is set before addBlock runs, so the first row's attachment view already gets the
        // real project id. It is 0 if the extra is absent.
        projectId = getIntent().getLongExtra("projectId", 0);

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        getView(R.id.tixingList, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);//提醒成员
        getView(R.id.privacy, JPrivacyEditView.class).setProjectId(projectId);

        // Passing null works because addBlock never reads its argument. This guarantees one row
        // exists before the user does anything.
        addBlock(null);
    }

    /**
     * Inflates one row, wires its delete button and curing-type selector, gives it its own
     * attachment view, and appends it to the blocks container. Each call adds exactly one row.
     */
    public void addBlock(View view) {
        final LinearLayout blocks = getView(R.id.blocks, LinearLayout.class);
        final View block = ViewUtil.inflate(this, R.layout.p_test_create_tong_item);

        View delete = block.findViewById(R.id.delete);
        // The delete button carries its own row as its tag, so the listener removes exactly the
        // row the button sits in.
        delete.setTag(block);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blocks.removeView((View) v.getTag());
            }
        });

        //第一个不显示删除按钮
        if (blocks.getChildCount() == 0) {
            // The count is checked before the new row is added, so only the very first row hides
            // its delete button. That row can never be removed, so at least one row always
            // remains.
            block.findViewById(R.id.delete).setVisibility(View.GONE);
        }

        //养护方式变化
        JSelectView blockType = block.findViewById(R.id.blockType);
        // When the value "同条件" is chosen, the row hides expireDay and shows expireAir. Any other
        // value does the reverse. After any change, exactly one of the two fields is visible in
        // that row.
        blockType.setOnChangeListener(new JSelectView.OnChangeListener() {
            @Override
            public void onChanged(int position, String value) {
                if ("同条件".equals(value)) {
                    block.findViewById(R.id.expireDay).setVisibility(View.GONE);
                    block.findViewById(R.id.expireAir).setVisibility(View.VISIBLE);
                } else {
                    block.findViewById(R.id.expireDay).setVisibility(View.VISIBLE);
                    block.findViewById(R.id.expireAir).setVisibility(View.GONE);
                }
            }
        });

        JAttachEditView attach = block.findViewById(R.id.attach);
        // Each row gets its own attachment view, tied to the project id read in onCreate.
        attach.setCloudFileInfo(false, projectId);

        // The row is appended at the end of the container, so rows keep the order in which they
        // were added.
        ViewUtil.addView(blocks, block, true, false, 14, 0, 0, 0);
    }

    public void submit(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject form = getView(R.id.form, JFormView.class).getFormData();
                if (form == null) {
                    return;
                }

                form.put("projectId", projectId);//项目ID

                if (!StringUtil.isEmpty(form.getString("remindDay"))) {
                    // remindDay is converted only when it is non-empty. For example, "3" becomes
                    // 3, and an empty value is sent unchanged.
                    form.put("remindDay", Integer.parseInt(form.getString("remindDay")));
                }

                JSONArray array = form.getJSONArray("blockArray");
                // Every row in blockArray is converted, and each field only when it is non-empty.
                // For example, expireDay "28" becomes 28 while an empty expireAir passes through
                // as it is. blockArray must be present in the form.
                for (int i = 0; i < array.size(); i++) {
                    JSONObject block = array.getJSONObject(i);

                    if (!StringUtil.isEmpty(block.getString("expireDay"))) {
                        block.put("expireDay", Integer.parseInt(block.getString("expireDay")));
                    }

                    if (!StringUtil.isEmpty(block.getString("expireAir"))) {
                        block.put("expireAir", Integer.parseInt(block.getString("expireAir")));
                    }
                }

                // Logs the final pretty-printed payload after all conversions, under this class's
                // tag.
                Log.d(tag, JSON.toJSONString(form, true));

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(TestCreateTongActivity.this, "/project/test/addConcrete/v1", form, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String requestId) {
                        //通知列表刷新
                        EventBus.getDefault().post(new EventSystem.ListRefresh());
                        Toast.makeText(TestCreateTongActivity.this, "试验发布成功", Toast.LENGTH_SHORT).show();
                        // finish is reached only on success, after the refresh event and the
                        // toast.
                        finish();
                    }
                });
            }
        });
    }

}
