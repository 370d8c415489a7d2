/*
 * Pairs a ChatMsg with the Render that draws it and the numeric view type used for its list row. A
 * static table maps a key of "s_" or "r_" plus the message type to a Render class, a view-type
 * number and a list summary. createRenderData picks the sender or receiver entry by whether the
 * message's sender is the current user, then builds the Render by reflection. The same table backs
 * the view-type count and the conversation summary text.
 */
package com.obratra.im.bubble;

import android.widget.ListView;

import com.obratra.app.comp.ChatEditView;
import com.obratra.app.entity.ChatMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于存储不同消息的渲染类
 * 此使用工厂模式进行创建类实例
 */
public class RenderData {
    public Render render;
    public int renderType;
    /**
     * Volatile, so a write made on one thread is seen by reads on other threads.
     */
    public volatile boolean isAudioPlaying = false;

    private static class RenderItem {
        public Class<? extends Render> renderClass;
        public int renderType;
        public String summary;

        public RenderItem(Class<? extends Render> renderClass, int renderType, String summary) {
            this.renderClass = renderClass;
            this.renderType = renderType;
            this.summary = summary;
        }
    }

    /**
     * Keys are "s_" for the user's own messages and "r_" for others, followed by msgType; for
     * example msgType 3 from another user gives "r_3", ImageRenderReceiver, view type 6.
     */
    private static Map<String, RenderItem> RENDER_ITEM_MAP = new HashMap<>();

    static {
        // Tip messages (msgType 6) use the same class and view type 0 in both directions, so the
        // 20 entries hold 19 distinct view types, 0 to 18.
        RENDER_ITEM_MAP.put("s_6", new RenderItem(TipRender.class, 0, null));
        RENDER_ITEM_MAP.put("r_6", new RenderItem(TipRender.class, 0, null));

        RENDER_ITEM_MAP.put("s_1", new RenderItem(TextRenderSender.class, 1, null));
        RENDER_ITEM_MAP.put("r_1", new RenderItem(TextRenderReceiver.class, 2, null));

        RENDER_ITEM_MAP.put("s_2", new RenderItem(AudioRenderSender.class, 3, "[语音]"));
        RENDER_ITEM_MAP.put("r_2", new RenderItem(AudioRenderReceiver.class, 4, "[语音]"));

        RENDER_ITEM_MAP.put("s_3", new RenderItem(ImageRenderSender.class, 5, "[图片]"));
        RENDER_ITEM_MAP.put("r_3", new RenderItem(ImageRenderReceiver.class, 6, "[图片]"));

        RENDER_ITEM_MAP.put("s_4", new RenderItem(VideoRenderSender.class, 7, "[视频]"));
        RENDER_ITEM_MAP.put("r_4", new RenderItem(VideoRenderReceiver.class, 8, "[视频]"));

        RENDER_ITEM_MAP.put("s_5", new RenderItem(FileRenderSender.class, 9, "[文件]"));
        RENDER_ITEM_MAP.put("r_5", new RenderItem(FileRenderReceiver.class, 10, "[文件]"));

        RENDER_ITEM_MAP.put("s_7", new RenderItem(FriendRenderSender.class, 11, "[好友名片]"));
        RENDER_ITEM_MAP.put("r_7", new RenderItem(FriendRenderReceiver.class, 12, "[好友名片]"));

        RENDER_ITEM_MAP.put("s_8", new RenderItem(LocationRenderSender.class, 13, "[位置]"));
        RENDER_ITEM_MAP.put("r_8", new RenderItem(LocationRenderReceiver.class, 14, "[位置]"));

        RENDER_ITEM_MAP.put("s_9", new RenderItem(ProjectRenderSender.class, 15, "[项目名片]"));
        RENDER_ITEM_MAP.put("r_9", new RenderItem(ProjectRenderReceiver.class, 16, "[项目名片]"));

        RENDER_ITEM_MAP.put("s_10", new RenderItem(CompanyRenderSender.class, 17, "[公司名片]"));
        RENDER_ITEM_MAP.put("r_10", new RenderItem(CompanyRenderReceiver.class, 18, "[公司名片]"));
    }

    public ChatMsg chatMsg;

    /**
     * 此方法创建不同类型消息的渲染类
     */
    public static RenderData createRenderData(ListView list, ChatEditView chatEdit, ChatMsg chatMsg) {
        RenderData renderData = new RenderData();
        renderData.chatMsg = chatMsg;
        RenderItem renderItem;
        if (chatMsg.userId == chatMsg.sender) {
            renderItem = RENDER_ITEM_MAP.get("s_" + chatMsg.msgType);
        } else {
            renderItem = RENDER_ITEM_MAP.get("r_" + chatMsg.msgType);
        }

        // For a msgType with no entry, renderItem is null and the exception is caught below, so
        // the result keeps a null render and renderType 0.
        try {
            renderData.renderType = renderItem.renderType;
            // Each mapped class needs a public constructor taking (ListView, ChatEditView), or
            // this lookup throws and render stays null.
            renderData.render = renderItem.renderClass.getConstructor(ListView.class, ChatEditView.class)
                    .newInstance(list, chatEdit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return renderData;
    }

    public static int getRenderTypeCount() {
        // Subtracts one because the two tip entries share view type 0: 20 entries minus 1 gives
        // 19.
        return RENDER_ITEM_MAP.size() - 1;
    }

    public static String getMsgSummary(ChatMsg chatMsg) {
        // The sender key is used for both directions because each pair shares its summary; msgType
        // must have an entry here.
        String summary = RENDER_ITEM_MAP.get("s_" + chatMsg.msgType).summary;
        // Only the text (1) and tip (6) entries have a null summary, so the message's own text or
        // tip is used instead.
        if (summary == null) {
            if (chatMsg.msgType == 1) {
                summary = chatMsg.text;
            } else if (chatMsg.msgType == 6) {
                summary = chatMsg.tip;
            }
        }
        return summary;
    }
}
