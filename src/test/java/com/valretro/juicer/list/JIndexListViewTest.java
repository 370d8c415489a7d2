package com.valretro.juicer.list;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.FirstLetterUtil;
import com.valretro.juicer.R;
import com.valretro.juicer.view.JListView.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Names indexed by FirstLetterUtil, as the contact import does, are grouped under letter rows
 * that the index row layout binds from JSON; clicks report the position among the names.
 */
@RunWith(RobolectricTestRunner.class)
public class JIndexListViewTest {

    @Test
    public void groupsItemsUnderTheirIndexLetters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JIndexListView list = new JIndexListView(activity, null);

        List<ListItem> items = new ArrayList<>();
        for (String name : new String[]{"张三", "Bob", "李四", "alice", "王五", "Zed", "8号"}) {
            JSONObject contact = new JSONObject();
            contact.put("name", name);
            contact.put("letter", FirstLetterUtil.getFirstLetter(name));
            items.add(list.parse(contact, R.layout.contact_item));
        }
        list.setListData(items, "letter");

        StringBuilder rows = new StringBuilder();
        CommonAdapter<ListItem> adapter = list.getAdapter();
        ViewGroup parent = list.getListView();
        for (int i = 0; i < adapter.getCount(); i++) {
            ListItem item = adapter.getItem(i);
            if (item.viewType == 0) {
                rows.append(' ').append(item.viewData.getString("name"));
            } else {
                View row = adapter.getView(i, null, parent);
                rows.append(" [").append(((TextView) ((ViewGroup) row).getChildAt(0)).getText()).append(']');
            }
        }
        assertEquals(" [A] alice [B] Bob [L] 李四 [W] 王五 [Z] 张三 Zed [#] 8号", rows.toString());

        LinearLayout indexbar = (LinearLayout) list.findViewById(R.id.indexbar);
        assertEquals(27, indexbar.getChildCount());
        assertEquals("#", ((TextView) indexbar.getChildAt(26)).getText().toString());

        final int[] clicked = {-1};
        list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, ListItem item) {
                clicked[0] = index;
            }
        });
        list.getListView().performItemClick(null, 0, 0);
        assertEquals(-1, clicked[0]);
        // Row 10 is Zed, the sixth name in index order.
        list.getListView().performItemClick(null, 10, 10);
        assertEquals(5, clicked[0]);
    }
}
