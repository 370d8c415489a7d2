/*
 * Redraws a message list by telling its adapter, which must be a BaseAdapter, that the data
 * changed.
 */
package com.obratra.im.chat;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obratra.im.bubble.RenderData;

/**
 * 消息渲染辅助类
 */
public class MsgRenderUtil {

    /**
     * 更新气泡
     */
    public static void updateBubble(RenderData renderData, ListView list){

        BaseAdapter adapter = (BaseAdapter)list.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
