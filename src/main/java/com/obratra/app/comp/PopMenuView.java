/*
 * An image button that, when tapped, builds a dropdown popup menu from the labels and optional
 * icons registered beforehand, and reports the chosen label to a listener. One onClick handles
 * both the button and every menu row, telling them apart by comparing the clicked view with this.
 * The popup is rebuilt from the current lists on each tap, so addMenuItem, addMenuIcon and
 * clearMenuItem take effect the next time the menu opens.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obratra.R;
import com.valretro.common.util.PixUtil;

import java.util.LinkedList;
import java.util.List;

public class PopMenuView extends ImageView implements View.OnClickListener {

    private OnMenuItemClickListener listener;
    /**
     * Icons pair with items by position. A row whose index has no icon gets its icon view hidden.
     */
    private List<Integer> icons = new LinkedList<>();
    private List<String> items = new LinkedList<>();
    private PopupWindow popupWindow;

    public PopMenuView(Context context, AttributeSet set){
        super(context, set);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if(v == this){
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.parseColor("#3C5E94"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);

            for (int i = 0; i < items.size(); i++) {
                View item = LayoutInflater.from(getContext()).inflate(R.layout.common_popmenu_item, null);

                TextView label = item.findViewById(R.id.label);
                ImageView icon = item.findViewById(R.id.icon);
                View line = item.findViewById(R.id.line);

                label.setText(items.get(i));
                // For example, with three items and one icon, only the first row shows an icon.
                if(icons.size() > i){
                    icon.setImageResource(icons.get(i));
                }else {
                    icon.setVisibility(GONE);
                }

                // The divider is hidden under the last row only.
                if(i == items.size() - 1){
                    line.setVisibility(GONE);
                }

                layout.addView(item);
                // Rows share this listener, so their clicks go to the else branch below.
                item.setOnClickListener(this);
            }

            // Passing true makes the popup focusable, so it takes focus while shown.
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(10);
            }
            // The negative x offset shifts the popup left by 164dp minus the button width,
            // aligning a 164dp-wide menu's right edge with the button's. At density 2 with a 48px
            // button, the offset is (328 − 48) × −1 = −280px.
            popupWindow.showAsDropDown(v, (PixUtil.dip2px(getContext(), 164) - this.getWidth()) * -1
                    , 0, 0);
        }else{
            // The listener receives the row's label text, not its index, so two rows with the same
            // label cannot be told apart.
            TextView label = v.findViewById(R.id.label);
            if(listener != null){
                listener.onItemClick(label.getText().toString());
            }

            if(popupWindow != null){
                popupWindow.dismiss();
                // Nulling the field means a stray second row click finds no popup to dismiss.
                popupWindow = null;
            }
        }
    }

    public void addMenuItem(String... strings){
        for(String string : strings){
            items.add(string);
        }
    }

    public void clearMenuItem(){
        icons.clear();
        items.clear();
    }

    public void addMenuIcon(int... integer){
        for(int i : integer){
            icons.add(i);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener){
        this.listener = listener;
    }

    public interface OnMenuItemClickListener{
        void onItemClick(String item);
    }
}
