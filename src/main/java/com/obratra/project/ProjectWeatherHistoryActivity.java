/*
 * Lists a project's daily weather records for one month and lets the user change the year and
 * month. The year and month start at the current calendar values; each pick from a dialog updates
 * one of them and reloads the list through getData. getData first writes both values into their
 * labels, then sends them with the project id to the history endpoint. It then rebuilds the list
 * from the returned array, reformatting each date.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.view.JListView;

import java.util.Calendar;

public class ProjectWeatherHistoryActivity extends BaseActivity {

    public static void startActivity(Context context, long projectId){
        Intent intent = new Intent(context, ProjectWeatherHistoryActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private long projectId;
    private JListView list;
    /**
     * month is kept 1-based, from 1 to 12, in the form the labels and the request use.
     */
    private int year, month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.setStatusFontStyle(this, true);
        setContentView(R.layout.project_weather_history);
        projectId = getIntent().getLongExtra("projectId", 0);
        list = getView(R.id.list, JListView.class);
        year = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month.
        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        getData();
    }

    public void selectYear(View view){
        int this_year = Calendar.getInstance().get(Calendar.YEAR);
        // Offers only the current year and the two before it. With a length of 3, index i gives
        // this_year - 3 + i + 1, so the choices are this_year - 2, this_year - 1 and this_year.
        String[] years = new String[3];
        for(int i = 0; i < years.length; i++){
            years[i] = ((this_year - years.length) + i + 1) + "年";
        }

        DialogUtil.list(this, "选择年份", years, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                // The number is read back from the label by stripping the year suffix, so the
                // label format and this parse must stay in step.
                year = Integer.parseInt(item.replace("年", ""));
                getData();
            }
        });
    }

    public void selectMonth(View view){
        String[] months = new String[12];
        for(int i = 0; i < months.length; i++){
            months[i] = (i+1) + "月";
        }

        DialogUtil.list(this, "选择月份", months, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String item) {
                // The month comes from the label text rather than the index; both give the same
                // number here, since label i is i+1.
                month = Integer.parseInt(item.replace("月", ""));
                getData();
            }
        });
    }

    private void getData(){
        // The labels are refreshed before the request, so they show the new choice even while
        // loading.
        getView(R.id.year, TextView.class).setText(year + "年");
        getView(R.id.month, TextView.class).setText(month + "月");
        JSONObject json = new JSONObject();
        json.put("projectId", projectId);
        json.put("year", year);
        json.put("month", month);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.mask = true;
        Http.request(this, "/project/weather/history/v1", json, config, new Response() {
            @Override
            public void onSuccess(JSONObject object, String responseString) {
                list.getAdapter().clear(false);
                JSONArray array = object.getJSONArray("weatherArray");
                for(int i = 0; i < array.size(); i++){
                    JSONObject jo = array.getJSONObject(i);
                    // Each day's date arrives as yyyyMMdd and is rewritten in place as MM/dd
                    // before the row is built from it.
                    jo.put("date", TimeUtil.format(TimeUtil.fromString(jo.getString("date"), "yyyyMMdd").getTime(), "MM/dd"));
                    list.getAdapter().addItem(list.parse(jo, R.layout.project_weather_history_item), false);
                }
                // The items are added without refreshing, and this single call redraws the list
                // once the whole month is in.
                list.getAdapter().notifyDataSetChanged();
            }
        });
    }
}
