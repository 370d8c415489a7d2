/*
 * Base for the material detail screens. It reads the id from the orderId extra, sets up the detail
 * view, and calls setCurrView(false) when the jumpToFeedback extra is true.
 */
package com.obratra.project.material;

import android.os.Bundle;

import com.obratra.R;
import com.obratra.app.core.DetailActivity;

public abstract class MaterialInfo extends DetailActivity {

    protected long materialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_material_info);

        // Read before initDetail() so the id is in place for whatever that call sets up; defaults
        // to 0 when the extra is missing.
        materialId = this.getIntent().getLongExtra("orderId", 0L);

        initDetail();

        if(this.getIntent().getBooleanExtra("jumpToFeedback", false)){
            setCurrView(false);
        }
    }

    public abstract int getLayout();

    @Override
    public void setDetailData(DetailData data) {
        // The layout comes from the subclass, and feedback is keyed by appName material and this
        // materialId.
        data.layout = getLayout();

        data.feedbackParams.put("appName", "material");
        data.feedbackParams.put("appId", materialId);
        data.feedbackListApi = "/project/material/feedbackList/v1";
        data.feedbackListParams.put("materialId", materialId);
    }

}
