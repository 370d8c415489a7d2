/*
 * Runs a three-mode calculation for a project's accumulated degree-days and shows the server's
 * answer. The chosen mode decides which date fields are visible, and it also decides how the
 * response is displayed. setMode is the single place that sets currMode, and it also clears the
 * old result. submit sends the form data with the project id to the count endpoint, and its
 * callback reads currMode to pick which response field to show.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.view.JFormView;

import java.util.Date;

public class ProjectWeatherCaculatorActivity extends BaseActivity {

    private long projectId;
    /**
     * Holds an index into modes, always 0 to 2 through setMode; submit's callback reads it when
     * the response arrives, not when the request was sent.
     */
    private int currMode;

    //0: 总时长 1: 开始日期     2: 结束日期
    private static final String[] modes = {"累计养护时间", "达到600°天的开始时间", "达到600°天的结束时间"};

    /**
     * Puts the project id under the "projectId" extra that onCreate reads back, defaulting to 0.
     */
    public static void startActivity(Context context, long projectId){
        Intent intent = new Intent(context, ProjectWeatherCaculatorActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_weather_caculator);
        projectId = getIntent().getLongExtra("projectId", 0);
        // The screen always opens in mode 0, which shows both date fields.
        setMode(0);
    }

    /**
     * The index must be 0 to 2, because it indexes modes directly. The result text is emptied so
     * that a value from another mode is not left on screen. Mode 1 hides the start date and mode 2
     * hides the end date, leaving only the input that mode needs.
     */
    private void setMode(int index){
        currMode = index;
        getView(R.id.mode, TextView.class).setText(modes[index]);
        getView(R.id.result, TextView.class).setText("");
        switch (index){
            case 0:
                getView(R.id.startDate).setVisibility(View.VISIBLE);
                getView(R.id.endDate).setVisibility(View.VISIBLE);
                getView(R.id.modeResult, TextView.class).setText("同养护时间");
                break;

            case 1:
                getView(R.id.startDate).setVisibility(View.GONE);
                getView(R.id.endDate).setVisibility(View.VISIBLE);
                getView(R.id.modeResult, TextView.class).setText("开始时间");
                break;

            case 2:
                getView(R.id.startDate).setVisibility(View.VISIBLE);
                getView(R.id.endDate).setVisibility(View.GONE);
                getView(R.id.modeResult, TextView.class).setText("结束时间");
                break;

        }
    }

    public void selectMode(View view){
        // The dialog lists modes in array order, so the selected index maps straight onto the same
        // case in setMode.
        DialogUtil.list(this, "选择计算模式", modes, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                setMode(index);
            }
        });
    }

    /**
     * The clicked view is the date field itself; it is cast to TextView in the callback and
     * receives the chosen date.
     */
    public void selectDate(View view){
        DialogUtil.datepicker(this, 7, "yyyy-MM-dd", 0, new DialogUtil.OnDateSelectedListener() {
            @Override
            public void onSelected(String date, long timestamp) {
                TextView tv = (TextView) view;
                // A timestamp later than the current time is rejected with a toast, and the field
                // is blanked so no future date can be submitted.
                if(timestamp > new Date().getTime()){
                    Toast.makeText(ProjectWeatherCaculatorActivity.this, "时间不能大于今天", Toast.LENGTH_SHORT).show();
                    tv.setText("");
                }else {
                    tv.setText(date);
                }
            }
        });
    }

    public void submit(View view){
        JSONObject jo = getView(R.id.form, JFormView.class).getFormData();
        // A null from getFormData sends nothing.
        if(jo != null){
            jo.put("projectId", projectId);
            RequestConfig config = new RequestConfig();
            config.mask = true;
            Http.request(this, "/project/weather/count/v1", jo, config, new Response() {
                @Override
                public void onSuccess(JSONObject object, String responseString) {

                    // If the mode changes while the request is in flight, the answer is shown in
                    // the format of the new mode.
                    switch (currMode){
                        case 0:
                            getView(R.id.result, TextView.class).setText(object.getDoubleValue("airCount") + "°天");
                            break;

                        case 1:
                            getView(R.id.result, TextView.class).setText(object.getString("startDate"));
                            break;

                        case 2:
                            float airCount = object.getFloatValue("airCount");
                            // Below 600 the end date is not shown. For example, an airCount of
                            // 450.5 displays a message that only 450.5 degree-days have built up
                            // so far.
                            if(airCount >= 600){
                                getView(R.id.result, TextView.class).setText(object.getString("endDate"));
                            }else {
                                getView(R.id.result, TextView.class).setText("未达到600°天, 截止今天为" + airCount + "°天");
                            }
                            break;
                    }
                }
            });
        }
    }
}
