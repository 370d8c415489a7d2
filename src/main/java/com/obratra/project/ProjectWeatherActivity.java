/*
 * Shows the current weather details for one project and lets the user switch projects from a side
 * drawer. The project id comes from the launching intent, is sent to the weather info endpoint,
 * and the returned object is pushed into the ViewModel that renders the layout. Picking a project
 * from the drawer list replaces the project id, closes the drawer and repeats the same request.
 * The calculator and history buttons pass whichever project id is current at that moment to their
 * screens.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;

public class ProjectWeatherActivity extends BaseActivity {


    /**
     * Callers open this screen only through this helper, which stores the project id under the
     * same "projectId" extra that onCreate reads.
     */
    public static void startActivity(Context mContext, long projectId){
        Intent intent = new Intent(mContext, ProjectWeatherActivity.class);
        intent.putExtra("projectId", projectId);
        mContext.startActivity(intent);
    }

    private long projectId;
    private ViewModel vm;
    private DrawerLayout drawLayout;
    private JListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves the id at 0, and that 0 is still sent in the first request.
        projectId = getIntent().getLongExtra("projectId", 0);

        ScreenUtil.setStatusFontStyle(this, true);
        // The ViewModel starts with an empty JSONObject; the fields appear only after
        // getWeatherInfo calls vm.putAll on a successful response.
        vm = new ViewModel(this, R.layout.project_weather, new JSONObject());
        setContentView(vm.getRootView());

        drawLayout = (DrawerLayout) findViewById(R.id.drawLayout);
        list = getView(R.id.projectList, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int index) {
                // Overwriting the field matters beyond this reload, because caculator and history
                // read projectId later and so follow the project last chosen here.
                projectId = data.getLongValue("projectId");
                drawLayout.closeDrawers();
                getWeatherInfo();
            }
        });

        getWeatherInfo();
    }

    private void getWeatherInfo(){
        JSONObject req = new JSONObject();
        req.put("projectId", projectId);
        RequestConfig config = new RequestConfig();
        config.mask = true;
        config.cache = true;

        Http.request(this, "/project/weather/info/v1", req, config, new Response() {
            @Override
            public void onSuccess(JSONObject jo, String responseString) {
                JSONObject object = jo.getJSONObject("object");
                if(object != null){
                    // The server sends the date as an integer in yyyyMMdd form; it is turned into
                    // a string, parsed with that pattern and written back as yyyy-MM-dd before
                    // binding.
                    object.put("date", TimeUtil.format(TimeUtil.fromString(String.valueOf(object.getIntValue("date")), "yyyyMMdd").getTime(), "yyyy-MM-dd"));
                    vm.putAll(object);
                }else {
                    // A response without an "object" field closes the screen instead of showing
                    // empty values.
                    finish();
                }
            }


        });
    }

    private void getProjectList(){
        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/user/projectWeather/list/v1", null, config, new Response() {
            @Override
            public void onSuccess(JSONObject jo, String responseString) {
                // Rows are cleared and added without refreshing the list, then
                // notifyDataSetChanged redraws it once after the whole array is in.
                list.getAdapter().clear(false);
                JSONArray array = jo.getJSONArray("list");
                for(int i = 0; i < array.size(); i++){
                    JSONObject object = array.getJSONObject(i);
                    list.getAdapter().addItem(list.parse(object, R.layout.project_weather_project), false);
                }
                list.getAdapter().notifyDataSetChanged();

            }
        });
    }

    /**
     * The project list is requested again every time the drawer opens, so it is rebuilt rather
     * than kept from an earlier opening.
     */
    public void openMenu(View view){
        getProjectList();
        drawLayout.openDrawer(Gravity.LEFT);
    }

    public void caculator(View view){
        ProjectWeatherCaculatorActivity.startActivity(this, projectId);
    }

    public void history(View view){
        ProjectWeatherHistoryActivity.startActivity(this, projectId);
    }
}
