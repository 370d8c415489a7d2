/*
 * Uploads a document into a folder owned by a project or a company. The launcher passes the trunk
 * type, parent type, parent id and folder id. onCreate maps the parent type and trunk type to the
 * form key for the parent id and to an add endpoint. submit sends the form data with the parent id
 * and folder id added. Any parent type other than project is treated as a company, and on the
 * company side only the document type maps to an endpoint. On success a list refresh event goes to
 * the default EventBus and the screen closes.
 */
package com.obratra.project.doc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JPrivacyEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

/**
 * 上传文档
 */
public class DocCreateActivity extends BaseActivity {

    private String type;            // 主干类型
    private String orgType;         // 父类型
    private long orgId;              // 父ID
    private long dirId;              // 父文件夹dirId
    private String orgIdApi;
    private String addApi;


    public static void startActivity(Context context, String typeId, String parentType, long parentId, long parentDirId){
        Intent intent = new Intent(context, DocCreateActivity.class);
        intent.putExtra("type", typeId);
        intent.putExtra("orgType", parentType);
        intent.putExtra("orgId", parentId);
        intent.putExtra("dirId", parentDirId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_doc_create);
        type = getIntent().getStringExtra("type");
        orgType = getIntent().getStringExtra("orgType");
        orgId = getIntent().getLongExtra("orgId", 0);
        dirId = getIntent().getLongExtra("dirId", 0);

        // Both the id key and the endpoint are chosen once here, so submit depends on onCreate
        // having run.
        if("project".equals(orgType)){
            // 类型
            orgIdApi = "projectId";
            // A type string that matches no case leaves addApi unassigned, for example drawing or
            // report under a company parent.
            switch(type){
                case "document":
                    addApi = "/project/document/add/v1";
                    break;
                case "drawing":
                    addApi = "/project/drawing/add/v1";
                    break;
                case "report":
                    addApi = "/project/report/add/v1";
                    break;
            }
        }else{
            // 类型
            orgIdApi = "companyId";
            switch(type){
                case "document":
                    addApi = "/company/document/add/v1";
                    break;
            }
        }

        // 附件
        JAttachEditView jAttachEditView = getView(R.id.attach, JAttachEditView.class);
        jAttachEditView.setFunction(true, false, true);

        // 隐私
        if("project".equals(orgType)){
            getView(R.id.privacy, JPrivacyEditView.class).setProjectId(orgId);
        }else{
            getView(R.id.privacy, JPrivacyEditView.class).setCompanyId(orgId);
        }
    }


    /**
     * 提交
     */
    public void submit(View view){
        JFormView jFormView = getView(R.id.form, JFormView.class);
        JSONObject jsonInput = jFormView.getFormData();
        // When getFormData returns null, no request is made and nothing is shown here.
        if(jsonInput != null){
            // For a project parent with id 12 and folder 3, the form gains projectId=12 and
            // dirId=3.
            jsonInput.put(orgIdApi, orgId);
            jsonInput.put("dirId", dirId);
            RequestConfig config = new RequestConfig();
            config.mask = true;
            Http.request(this, addApi, jsonInput, config, new Response() {
                @Override
                public void onSuccess(JSONObject jsonOutput, String jsonStr) {
                    // The refresh event is posted before finish so that any ListRefresh subscriber
                    // can reload and include the new upload.
                    EventBus.getDefault().post(new EventSystem.ListRefresh());
                    Toast.makeText(DocCreateActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }


}
