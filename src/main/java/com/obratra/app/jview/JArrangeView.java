/*
 * Shows a collapsible panel that lists the users bound from form data in a grid, where tapping a
 * user opens that user's card. The constructor inflates the layout, loads the config and the label
 * attribute, and wires the title button to show or hide the grid while rotating an arrow icon.
 * render reads the bound users, rebuilds the grid cells with column spacing derived from the
 * screen width, and hides the whole view when the list is empty. toFormData, getValue and validate
 * contribute nothing, so the view only displays data.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.anim.Rotate;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JArrangeView extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;
    // 控件
    private GridLayout userList;
    private ImageView collspan;
    private TextView label;

    public JArrangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = ViewUtil.inflate(context, R.layout.jview_detail_arrange_view);
        ViewUtil.addView(this, view, true, false);
        // In the layout editor preview the constructor returns right after inflating, so cfg and
        // the child view fields stay null there.
        if(isInEditMode()) return;
        // 取配置
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JArrangeView);
        // 获取属性值
        String _label = AttrUtil.getAttribute(context, attrs, R.styleable.JArrangeView,
                1, "接收人");
        // 取控件
        userList = (GridLayout) view.findViewById(R.id.userList);
        collspan = (ImageView) view.findViewById(R.id.collspan);
        label = (TextView) view.findViewById(R.id.label);
        // 直接复制标题内容
        label.setText(_label);
        // 绑定标题事件
        view.findViewById(R.id.labelBtn).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The grid's visibility is the only collapsed or expanded state: a shown grid is
                // hidden and the arrow turns from 0 to 180, otherwise the reverse.
                if(userList.getVisibility() == View.VISIBLE) {
                    // 旋转成向下收起
                    Rotate.rotate(collspan, 0, 180, 200);
                    userList.setVisibility(View.GONE);
                } else {
                    // 旋转成向上收起
                    Rotate.rotate(collspan, 180, 0, 200);
                    userList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public void toFormData(JSONObject formData) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void render(JSONObject data, boolean isInited) {
        // 获取接收人列表
        JSONArray users;
        try {
            // When reading the bound value as an array throws, the catch branch takes the object
            // under the same key and wraps it into a one-element array.
            users = JSONUtil.getJSONArray(data, cfg.jbind);
        } catch (Exception ex) {
            users = new JSONArray();
            JSONObject user = JSONUtil.getJSONObject(data, cfg.jbind);
            users.add(user);
        }
        // 清空后重新添加到GridLayout中
        userList.removeAllViews();
        // 数据为空，不显示
        this.setVisibility(users.isEmpty() ? GONE : VISIBLE);
        // 计算间距
        int screenWidth = PixUtil.px2dip(getContext(), ScreenUtil.getScreenSize(getContext())[0] );
        int itemWidth = 44;
        int MarginLeft = 32;
        // Gap between columns is the width left after two 32 dp margins and all 44 dp cells,
        // shared over columnCount minus one gaps; e.g. a 360 dp screen with 5 columns gives (360 -
        // 64 - 220) / 4 = 19, and the grid must have at least two columns.
        int spanLeft = (
                screenWidth - (MarginLeft * 2) - (userList.getColumnCount() * itemWidth)
        ) / (userList.getColumnCount() - 1);
        for (int i = 0; i < users.size(); i++) {
            JSONObject user = users.getJSONObject(i);
            ViewModel viewModel = new ViewModel(getContext(),
                    R.layout.jview_detail_arrange_view_user, user);
            View userView = viewModel.getRootView();
            // The user object is stored as the tag so the click handler can read it back without a
            // separate list.
            userView.setTag(user);
            ViewUtil.addView(userList, userView, false, false,
                    0, spanLeft, Gravity.CENTER_VERTICAL, 0);
            // 加事件
            bindClick(userView);
        }
    }

    // 点击打开名片
    private void bindClick(View view) {
        view.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            JSONObject user = (JSONObject) v.getTag();
            // A cell built from a null array entry carries a null tag, so tapping it opens
            // nothing.
            if(user != null) {
                // getLongValue yields 0 when userId is absent, so such a user opens the card with
                // id 0.
                UserCardActivity.startActivity(v.getContext(), user.getLongValue("userId"));
            }
        } });
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    /**
     * 数据类，参考数据结构，实际可能不一样
     */
    public static class User {
        // 用户ID
        public long userId;
        // 用户名称
        public String name;
        // 用户头像
        public String head;
        // 是否已读
        public boolean isRead;
    }
}
