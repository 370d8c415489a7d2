/*
 * Collects a company name and type on a form and hands them back to the screen that opened this
 * one, through a listener held in a static field. Callers must open it through startActivity so
 * the listener is set before the screen shows. On submit the form is read only after the keyboard
 * is hidden; then the listener is called and the screen closes.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.util.StaticDataUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

public class ProjectCompanyAddActivity extends BaseActivity {

    /**
     * Static because an Intent cannot carry a callback object; one listener is held at a time, and
     * each startActivity call replaces it.
     */
    private static Listener listener;

    public static void startActivity(Context context, Listener l) {
        listener = l;
        context.startActivity(new Intent(context, ProjectCompanyAddActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_company_add);

        // The type picker is filled from a fixed list of company types for joining a project.
        getView(R.id.companyType, JSelectView.class).setItems(StaticDataUtil.getCompanyTypeInJoinProject(this));
    }

    public void submit(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject formdata = getView(R.id.form, JFormView.class).getFormData();
                // When getFormData returns null, nothing is sent and the screen stays open.
                if (formdata != null) {
                    listener.onSubmit(formdata.getString("companyName"), formdata.getString("companyType"));
                    finish();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Cleared once the screen finishes so the static field does not keep the caller's activity
            // alive; a recreated screen keeps it.
            listener = null;
        }
    }

    public interface Listener {

        void onSubmit(String companyName, String companyType);
    }
}
