/*
 * Builds grid cells from GridItems. On first use a cell is inflated from its item's layout, and
 * the juicer views inside are found once and cached in the cell's tag. Each bind then renders
 * those views with the item's data. Views flagged jlistPartClick or jlistPartLongClick get this
 * adapter as listener and a tag holding the position, so onClick and onLongClick can map back to
 * the item and call the part callbacks.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valretro.juicer.core.Juicer;
import com.valretro.juicer.core.JuicerUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.list.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

public class JGridViewAdapter extends CommonAdapter<JGridView.GridItem>
		implements View.OnClickListener, View.OnLongClickListener{
	
	private int typeCount = 1;
	private JGridView.OnGridClickListener onGridClickListener;
	
	public JGridViewAdapter(Context context, int typeCount) {
		super(context);
		this.typeCount = typeCount;
	}

	public void setOnGridClickListener(JGridView.OnGridClickListener onGridClickListener) {
		this.onGridClickListener = onGridClickListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		JGridView.GridItem gi = getItem(position);
		List<JuicerView> jviews = null;
		if(convertView == null){
			jviews = new ArrayList<JuicerView>();
			// Inflated with a null parent.
			convertView = layoutInflater.inflate(gi.layout, null);
			List<JuicerView> subjviews = Juicer.selectJViews(convertView, false);
			jviews.addAll(subjviews);
			for (JuicerView jview: jviews){
				if (jview.getConfig().jlistPartClick){
					View partView = (View)jview;
					partView.setOnClickListener(this);
				}
				if (jview.getConfig().jlistPartLongClick){
					View partView = (View)jview;
					partView.setOnLongClickListener(this);
				}
			}
			// Caching the list lets a recycled cell skip the search. This relies on a recycled
			// cell having the same layout, which getItemViewType provides.
			convertView.setTag(jviews);
		} else{
			jviews = (List<JuicerView>)convertView.getTag();
		}
		for (JuicerView jview : jviews){
			JuicerUtil.renderView(jview, gi.viewData, true);
			// The position tag is rewritten on every bind, because recycled cells move between
			// positions.
			if (jview.getConfig().jlistPartClick){
				((View)jview).setTag(position);
			}
			if (jview.getConfig().jlistPartLongClick){
				((View)jview).setTag(position);
			}
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return typeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// With a single type every item reports 0, and GridItem.viewType is not used.
		if(getViewTypeCount() == 1){
			return 0;
		}
		return getItem(position).viewType;
	}

	@Override
	public void onClick(View view) {
		int position = (int)view.getTag();
		if (onGridClickListener != null){
			JGridView.GridItem gi = getItem(position);
			onGridClickListener.onItemPartClick(view, gi.viewData, position);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		int position = (int)view.getTag();
		if (onGridClickListener != null){
			JGridView.GridItem gi = getItem(position);
			onGridClickListener.onItemPartLongClick(view, gi.viewData, position);
		}
		// Returns false, so the long click is not consumed.
		return false;
	}

}
