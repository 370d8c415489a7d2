/*
 * Loads one certificate by id and binds it into the loading layout through a ViewModel, then wires
 * the delete button with the same id. The layout shows its loading state until a response arrives.
 * A response without a certificate produces a toast and closes the screen.
 */
package com.obratra.company.cert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.core.ViewModel;

public class CertInfoActivity extends BaseActivity {
    private long certId;

    public static void startActivity(Context fromActivity, long certId) {
        Intent intent = new Intent(fromActivity, CertInfoActivity.class);
        intent.putExtra("certId", certId);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_cert_info);

        // Falls back to 0 when the extra is missing; that id is still sent.
        certId = getIntent().getLongExtra("certId", 0);

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        JSONObject params = new JSONObject();
        params.put("certificateId", certId);

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/company/certificate/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONObject certificate = data.getJSONObject("certificate");
                if (certificate != null) {
                    // The ViewModel is built over the layout and the certificate and is not kept
                    // in a field.
                    new ViewModel(loadingLayout, certificate);
                    loadingLayout.hideLoading();

                    // Delete uses the same certificateId key as the info request, in its own
                    // params object.
                    JSONObject delParams = new JSONObject();
                    delParams.put("certificateId", certId);

                    Util.initDelete(getView(R.id.delete), certificate, "/company/certificate/delete/v1", delParams);
                } else {
                    Toast.makeText(CertInfoActivity.this, "证书已被发布人删除", Toast.LENGTH_SHORT).show();
                    CertInfoActivity.this.finish();
                }
            }
        });
    }
}
