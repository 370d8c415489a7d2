package com.obratra.project.material;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JSelectPeopleEditView;

/**
 * Shared setup for the material order forms. Subclasses must call setContentView with a layout
 * holding fuzeren, chaosong and attach views before init.
 */
public abstract class MaterialCreate extends BaseActivity {

    /**
     * Both people pickers list the users of this project; the attachment picker is bound to the
     * same project.
     */
    protected void init(long projectId) {
        JSONObject query = new JSONObject();
        query.put("projectId", projectId);
        getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", query);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", query);
        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
    }

}
