/*
 * Shows chat rows in which each RenderData item builds and refreshes its own view through its
 * render object, with views recycled separately for each render type.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obratra.im.bubble.RenderData;
import com.valretro.common.ui.CommonAdapter;

public class ChatActivityAdapter extends CommonAdapter<RenderData> {

    public ChatActivityAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RenderData item = (RenderData) getItem(position);
        ViewHolder holder;

        // A recycled view is handed back only for the same view type, so the holder in its tag was
        // filled by the same kind of render.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = item.render.fillViewHolder(holder, layoutInflater);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        item.render.updateUI(holder, position);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return RenderData.getRenderTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        RenderData item = (RenderData) getItem(position);
        return item.renderType;
    }

}
