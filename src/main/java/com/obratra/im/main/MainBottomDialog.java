/*
 * Builds a bottom panel of shortcuts from two JSON arrays kept in the key-value store, one shown
 * in a recycler list and one in a grid, and animates its parts in when the view is first inflated.
 * Clicks from either source go through one handler that opens a web app URL or one of two built-in
 * screens. dismiss plays the exit animations and, when the panel's animation ends, pops the
 * fragment back stack and hides MainActivity's fragment container, so the fragment must be hosted
 * by MainActivity.
 */
package com.obratra.im.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.news.NewsActivity;
import com.obratra.show.ShowActivity;
import com.obratra.webapp.Webapp;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JRecyclerView;

public class MainBottomDialog extends Fragment {

    /**
     * Kept in a field so a later onCreateView reuses the inflated view and the entry animations
     * play only on first inflation.
     */
    private View view;
    private View close;
    private View panel;
    private JRecyclerView service;
    private GridLayout module;

    public static MainBottomDialog getInstance() {
        return new MainBottomDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.main_bottom_dialog, container, false);

            close = view.findViewById(R.id.close);
            panel = view.findViewById(R.id.panel);
            service = (JRecyclerView) view.findViewById(R.id.service);
            module = (GridLayout) view.findViewById(R.id.module);
            module.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_module_in));
            close.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_close_in));
            panel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_panel_in));
        }

        // Entries stored under main_module_provider_third fill the recycler; nothing is added when
        // the key is missing.
        String text = KeyValueUtil.getString("main_module_provider_third", null);
        if (text != null) {
            JSONArray array = JSON.parseArray(text);
            for (int i = 0; i < array.size(); i++) {
                service.getAdapter().addItem(service.parse(array.getJSONObject(i), R.layout.main_bottom_dialog_item1), false);
            }
            service.getAdapter().notifyDataSetChanged();
            service.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemClick(View v, JSONObject viewdata, int position) {
                    MainBottomDialog.this.onItemClick(viewdata);
                }
            });
        }

        // Entries stored under main_module_provider become grid cells; each cell's tag carries its
        // JSON so the click listener can read it back.
        text = KeyValueUtil.getString("main_module_provider", null);
        if (text != null) {
            JSONArray array = JSON.parseArray(text);
            for (int i = 0; i < array.size(); i++) {
                final JSONObject viewdata = array.getJSONObject(i);
                ViewModel item = new ViewModel(getContext(), R.layout.main_bottom_dialog_item2, array.getJSONObject(i));
                item.getRootView().setTag(viewdata);
                // Each cell is the screen width divided by the column count, so 1080 px over 4
                // columns gives 270 px; -2 is WRAP_CONTENT for the height.
                module.addView(item.getRootView(), ScreenUtil.getScreenSize(getContext())[0] / module.getColumnCount(), -2);
                item.getRootView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject viewdata = (JSONObject) v.getTag();
                        MainBottomDialog.this.onItemClick(viewdata);
                    }
                });
            }
        }

        return view;
    }

    /**
     * webapp entries open appUrl; app entries open only the two app names matched below, and any
     * other name or type does nothing.
     */
    private void onItemClick(JSONObject viewdata) {
        String appType = viewdata.getString("appType");
        String appUrl = viewdata.getString("appUrl");
        String appName = viewdata.getString("appName");
        switch (appType) {
            case "webapp":
                Webapp.openWebapp(getActivity(), appUrl);
                break;

            case "app":
                if ("gongchengtoutiao".equals(appName)) {
                    NewsActivity.startActivity(getActivity());
                } else if ("gongchengxiu".equals(appName)) {
                    ShowActivity.startActivity(getActivity());
                }
                break;
        }
    }

    /**
     * The close button and grid animate out alongside the panel; only the panel's animation has a
     * listener, so removal waits for it.
     */
    public void dismiss() {
        close.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_close_out));
        module.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_module_out));
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.main_bottom_dialog_panel_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes this fragment and hides its container; getActivity must still return a
                // MainActivity when the animation ends.
                MainActivity activity = (MainActivity) getActivity();
                activity.getSupportFragmentManager().popBackStack();
                activity.getFragmentContainer().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        panel.startAnimation(animation);
    }
}
