/*
 * Keeps a row's content view along with the JuicerViews that Juicer.selectJViews collects from it
 * once, at construction, so binding and listener setup reuse that list.
 */
package com.valretro.juicer.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerView;

import java.util.List;

public class JRecyclerViewHolder extends RecyclerView.ViewHolder {

    private View contentView;
    private List<JuicerView> jviews;

    public JRecyclerViewHolder(View contentView) {
        super(contentView);
        this.contentView = contentView;
        jviews = Juicer.selectJViews(contentView, false);
    }

    public List<JuicerView> getJviews() {
        return jviews;
    }

    public View getContentView() {
        return contentView;
    }
}
