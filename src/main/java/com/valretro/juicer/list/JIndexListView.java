/*
 * A list with an A–Z-plus-# side bar. setListData groups items under section header rows by the
 * first letter of a chosen property, fills the inner list's adapter, and records the row of each
 * header so that touching the bar can scroll there. Items whose upper-cased first character is not
 * A–Z go into a trailing "#" section. Clicks are mapped back to data items and reported with the
 * item's number among the data items, not its list row.
 */
package com.valretro.juicer.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JListView.ListItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JIndexListView extends LinearLayout {

    private JListView listView;
    private LinearLayout indexbar;
    private TextView indexTag;
    private CommonAdapter<ListItem> adapter;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private List<ListItem> sourceItems;
    /**
     * Maps a section letter to the list row of its header, counting the list's own header views;
     * rebuilt by each setListData.
     */
    private Map<String, Integer> indexPosition = new HashMap<String, Integer>();

    public JIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated, so the view fields stay null there.
        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.juicer_jindexlistview, null);
            listView = (JListView) contentView.findViewById(R.id.indexlistview);
            indexbar = (LinearLayout) contentView.findViewById(R.id.indexbar);
            indexTag = (TextView) contentView.findViewById(R.id.indexTag);
            adapter = listView.getAdapter();
            addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Adapter positions exclude the list's header views, so their count is
                    // subtracted. Only rows with viewType 0 are reported, and the index passed on
                    // is the _index_position stored by setListData.
                    ListItem item = adapter.getItem(position - listView.getHeaderViewsCount());
                    if (item.viewType == 0) {
                        int index = item.viewData.getIntValue("_index_position");
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(view, index, item);
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    listView.performLongClick();
                    ListItem item = adapter.getItem(position - listView.getHeaderViewsCount());
                    if (item.viewType == 0) {
                        int index = item.viewData.getIntValue("_index_position");
                        if (onItemLongClickListener != null) {
                            onItemLongClickListener.onItemLongClick(index, item);
                        }
                    }
                    // Returning true marks the long press as handled, so no item click follows it.
                    return true;
                }
            });

            indexbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            int sectionIndex;
                            float y = event.getY();
                            if (y <= 0) {
                                sectionIndex = 0;
                            } else {
                                // Slot height is the bar height minus 28dp, split into 27 slots
                                // for A–Z and #. Example: a 568px bar at density 2 gives
                                // (568-56)/27 = 18px slots, so y=100 gives 100/18 = 5, minus 1 =
                                // 4, the fifth view "E"; results above 26 are clamped to the "#"
                                // view.
                                int sec = (indexbar.getHeight() - dip2px(getContext(), 28)) / 27;
                                sectionIndex = (int) (y / sec) - 1;
                                if (sectionIndex > 26) {
                                    sectionIndex = 26;
                                }
                            }
                            TextView target = (TextView) indexbar.getChildAt(sectionIndex);
                            if (target != null) {
                                indexTag.setText(target.getText());
                                indexTag.setVisibility(View.VISIBLE);
                                // Letters with no items have no entry, so the tag shows the letter
                                // but the list does not move.
                                Integer position = indexPosition.get(target.getText().toString());
                                if (position != null) {
                                    listView.setSelection(position);
                                }
                            }
                            // The bar is tinted while touched and made transparent again on
                            // release or cancel.
                            indexbar.setBackgroundColor(Color.parseColor("#33000000"));
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            indexTag.setVisibility(View.GONE);
                            indexbar.setBackgroundColor(Color.parseColor("#00000000"));
                            return true;
                    }
                    return true;
                }
            });
        }
    }

    public ListItem parse(JSONObject observeViewData, int resId) {
        return listView.parse(observeViewData, resId);
    }

    public JListView getListView() {
        return listView;
    }

    public CommonAdapter<ListItem> getAdapter() {
        return adapter;
    }

    public List<ListItem> getSourceItems() {
        return sourceItems;
    }

    /**
     * Each item needs a non-empty string under indexWithProperty; a missing or empty value makes
     * this loop throw. Earlier headers and bar letters are cleared first so repeated calls do not
     * pile up.
     */
    public void setListData(List<ListItem> items, String indexWithProperty) {
        indexPosition.clear();
        indexbar.removeAllViews();

        /**
         * 根据每个字首字母进行分组
         */
        sourceItems = new LinkedList<ListItem>();
        List<ListItem> otherItems = new LinkedList<ListItem>();

        for (ListItem item : items) {
            String data = item.viewData.getString(indexWithProperty).toUpperCase();
            char indexChar = data.charAt(0);
            if (indexChar >= 'A' && indexChar <= 'Z') {
                sourceItems.add(item);
                // The section letter is stored on the item itself, and the sort and grouping below
                // read it back.
                item.viewData.put("_index_first_char", "" + indexChar);
            } else {
                otherItems.add(item);
                item.viewData.put("_index_first_char", "#");
            }
        }


        // The comparison uses only the section letter, and Collections.sort is stable, so items
        // sharing a letter keep their input order.
        Collections.sort(sourceItems, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                return lhs.viewData.getString("_index_first_char").compareTo(rhs.viewData.getString("_index_first_char"));
            }
        });

        // Non-letter items are appended after sorting, so the "#" section comes last and keeps
        // input order.
        sourceItems.addAll(otherItems);

        List<ListItem> dataListItems = new LinkedList<ListItem>();
        char lastChar = 0;

        // The first section's header is added before the loop, so the loop only adds a header when
        // the letter changes. Its row is size + header views - 1, which is getHeaderViewsCount()
        // for this first header.
        if (!sourceItems.isEmpty()) {
            lastChar = sourceItems.get(0).viewData.getString("_index_first_char").charAt(0);
            dataListItems.add(createIndexItem(lastChar));
            indexPosition.put(String.valueOf(lastChar), dataListItems.size() + listView.getHeaderViewsCount() - 1);
        }

        int index = 0;
        for (ListItem sourceItem : sourceItems) {
            char currentChar = sourceItem.viewData.getString("_index_first_char").charAt(0);
            if (currentChar != lastChar) {
                dataListItems.add(createIndexItem(currentChar));
                // Example: items Ann, Bob, Ben and no list header views give rows A-header 0, Ann
                // 1, B-header 2, Bob 3, Ben 4, so indexPosition holds A→0 and B→2.
                indexPosition.put(String.valueOf(currentChar), dataListItems.size() + listView.getHeaderViewsCount() - 1);
                lastChar = currentChar;
            }
            // This counts data items only, so in that example Ann=0, Bob=1, Ben=2; the click
            // handlers report this number.
            sourceItem.viewData.put("_index_position", index++);
            dataListItems.add(sourceItem);
        }

        // Clearing without a refresh and then adding with one redraws the list once.
        adapter.clear(false);
        adapter.addItems(dataListItems, true);

        /**
         * 构造右侧索引条
         */
        for (char c = 'A'; c <= 'Z'; c++) {
            addIndex(c);
        }
        addIndex('#');
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int index, ListItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int index, ListItem item);
    }


    private ListItem createIndexItem(char c) {
        JSONObject observeViewData = new JSONObject();
        observeViewData.put("indexChar", "" + c);
        return listView.parse(observeViewData, R.layout.juicer_jindexlistview_index_layout);
    }

    private void addIndex(char c) {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        TextView indexTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.juicer_jindexlistview_index, null);
        indexTextView.setText("" + c);
        indexbar.addView(indexTextView, params1);
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels by screen density, adding 0.5 so the truncating cast rounds to the
        // nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

}
