/*
 * Base class for the test detail screens. onCreate reads testId and then calls initDetail.
 * Subclasses supply the layout through getLayout and load the content.
 */
package com.obratra.project.test;

import android.os.Bundle;

import com.obratra.R;
import com.obratra.app.core.DetailActivity;

/**
 * 试验详情抽象父类
 */
public abstract class TestInfo extends DetailActivity {

    protected long testId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_test_info);

        // This is read before initDetail and is 0 if the extra is absent.
        testId = getIntent().getLongExtra("testId", 0);

        initDetail();
    }

    @Override
    public void setDetailData(DetailData data) {
        data.layout = getLayout();

        // Feedback is keyed by the app name "test" plus this test's id.
        data.feedbackParams.put("appName", "test");
        data.feedbackParams.put("appId", testId);
        data.feedbackListApi = "/project/test/feedbackList/v1";
        data.feedbackListParams.put("testId", testId);
    }

    public abstract int getLayout();

}
