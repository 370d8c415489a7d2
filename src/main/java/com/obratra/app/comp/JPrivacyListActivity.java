/*
 * Lets the user pick who can see something: everyone, only themselves, or an included or excluded
 * list of people chosen on a people-selection screen. The caller's callback is held in a static
 * field set by startActivity and cleared when the activity finishes, and it gets one of the four
 * type constants, with a people list for the include and exclude types only. The project or
 * company id from the Intent picks the server list used for choosing people.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity.PeopleItem;
import com.obratra.app.core.BaseActivity;

import java.util.List;

public class JPrivacyListActivity extends BaseActivity {

	protected static final String tag = JPrivacyListActivity.class.getName();

    /**
     * Static hand-off from startActivity. It is null once this activity has finished, so it is
     * only valid while the activity is alive.
     */
    private static Listener listener;

    private long companyId;
    private long projectId;

    /**
     * Values handed to Listener.onSelected as the type; Type_Allow and Type_Denied come with a
     * people list, the other two with null.
     */
    public static final String Type_Public = "public";
    public static final String Type_Private = "private";
    public static final String Type_Allow = "include";
    public static final String Type_Denied = "exclude";

    public static void startActivity(Context context, long projectId, long companyId, Listener listener) {
        JPrivacyListActivity.listener = listener;
        Intent intent = new Intent(context, JPrivacyListActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jview_form_privacy_list);

        // A missing extra reads as 0, which submit treats as no id.
        companyId = getIntent().getLongExtra("companyId", 0);
        projectId = getIntent().getLongExtra("projectId", 0);
    }

    /**
     * Called for each of the four choice buttons; the button's id selects the result type.
     */
    public void submit(View view) {

        int id = view.getId();

        JSONObject params = new JSONObject();
        String url = null;
        // When both ids are positive, both go into the params but the company list URL wins
        // because it is assigned last; when neither is, the URL stays null.
        if ( projectId > 0) {
            params.put("projectId", projectId);
            url = "/project/user/list/v1";
        }
        if ( companyId > 0) {
            params.put("companyId", companyId);
            url = "/company/user/list/v1";
        }

        switch (id) {
            case R.id._private:
                listener.onSelected(Type_Private, null);
                finish();
                break;
            case R.id._public:
                listener.onSelected(Type_Public, null);
                finish();
                break;
            case R.id.allow:
                // The fifth argument is the only difference between the include and exclude
                // launches: true for include, false for exclude.
                SelectPeopleActivity.startActivity(JPrivacyListActivity.this, url, params, false,
                        true, null, true, new SelectPeopleActivity.Listener() {
                            @Override
                            public void onSelected(List<PeopleItem> items) {
                                // The selected people are passed on with the include type, and
                                // this screen then closes.
                                listener.onSelected(Type_Allow, items);
                                finish();
                            }
                        });
                break;
            case R.id.denied:
                SelectPeopleActivity.startActivity(JPrivacyListActivity.this, url, params, false,
                        false, null, true, new SelectPeopleActivity.Listener() {
                            @Override
                            public void onSelected(List<PeopleItem> items) {
                                listener.onSelected(Type_Denied, items);
                                finish();
                            }
                        });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Cleared only on a real finish, so a recreated instance still reaches the caller's
            // callback.
            listener = null;
        }
    }

    public interface Listener {
        void onSelected(String type, List<PeopleItem> items);
    }
}
