/*
 * Shows a feedback conversation in a JListView and handles taps and long presses on its items.
 * render clears the adapter and passes each bound entry to addFeedback, which picks a tip, sender
 * or receiver layout, adds computed display fields, and inserts a time tip when two messages are
 * more than five minutes apart. Taps open the user card, image viewer, audio dialog, video player
 * or file download. Long presses offer forward, copy, withdraw and time actions, which call the
 * feedback endpoints and then update the list or the local chat store. setFeedbackEdit must be
 * called before the user drags the list, because a touch scroll collapses that edit view.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.AudioService;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.obratra.im.chat.ForwardActivity;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

/**
 * 反馈消息显示视图
 */

public class JFeedbackView extends LinearLayout implements JuicerView {
    private JuicerViewConfig cfg;
    /**
     * This is the inflated root view itself; every list operation and the item listeners go
     * through its adapter.
     */
    private JListView feedbackList;
    private LayoutInflater inflater;
    /**
     * Set only through setFeedbackEdit; the scroll listener dereferences it on a touch scroll.
     */
    private JFeedbackEditView feedbackEdit;

    public JFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // Inflated without a parent, then added at match-parent size; outside edit mode this root
        // is cast to JListView, so the layout's root must be of that type.
        View view = inflater.inflate(R.layout.jview_detail_feedback_view, null);
        this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JFeedbackView);

            feedbackList = (JListView) view; //获取显示反馈的列表

            feedbackList.setOnListClickListener(new JListView.OnListClickListener() { //设置list列表的点击事件
                @Override
                public void onItemClick(View view, JSONObject data, int position) {

                }

                @Override
                public void onItemPartClick(View v, JSONObject data, int position) {
                    // A tap on the head view opens the user card whatever the message type. Other
                    // part taps dispatch on type, so text and tip items do nothing, and a null
                    // type throws in the switch.
                    if (v.getId() == R.id.head) { //点击用户头像，打开用户名片界面
                        UserCardActivity.startActivity(JFeedbackView.this.getContext(), data.getLongValue("userId"));
                        return;
                    }
                    String type = data.getString("type");

                    switch (type) {
                        case "img": {
                            ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
                            item.imageUrl = data.getString("url");
                            item.audioUrl = data.getString("imgAudioUrl");
                            ImageViewActivity.startActivity(JFeedbackView.this.getContext(), v, new ImageChooserActivity.ImageItem[]{item}, 0);
                            break;
                        }

                        case "audio":
                            AudioService.playInDialog(JFeedbackView.this.getContext(), data.getString("url"));
                            break;

                        case "media":
                            VideoPlayerActivity.startActivity(JFeedbackView.this.getContext(), v, data.getString("previewUrl"), data.getString("url"));
                            break;

                        case "file":
                            // Reads the decoded filename key that addFeedback stored, not the raw
                            // fileName.
                            FileDownActivity.startActivity(JFeedbackView.this.getContext(), data.getString("url"), data.getString("filename"));
                            break;
                    }
                }

                @Override
                public void onItemPartLongClick(View v, final JSONObject data, final int position) {
                    // The options are built per item: forward and feedback time always appear,
                    // copy only for text, and withdraw only when acl.canUndo is true. The handler
                    // below dispatches on the label text, so each label added here must match a
                    // case exactly.
                    List<String> list = new LinkedList<>();
                    list.add("转发");
                    if ("text".equals(data.getString("type"))) {
                        list.add("复制");
                    }
                    if (data.getJSONObject("acl")!=null && data.getJSONObject("acl").getBooleanValue("canUndo")) {
                        list.add("撤回");
                    }
                    list.add("反馈时间");
                    DialogUtil.list((Activity) JFeedbackView.this.getContext(), "选择操作", list.toArray(new String[list.size()]), new DialogUtil.OnListSelectListener() {
                        @Override
                        public void onSelect(int index, String label) {
                            switch (label) {
                                case "转发" :
                                    // The forward screen returns the chosen targets as toArray,
                                    // which is posted together with the feedback and app ids; the
                                    // mask blocks the screen while the request runs.
                                    ForwardActivity.startActivity(JFeedbackView.this.getContext(), null, new ForwardActivity.Listener() {
                                        @Override
                                        public void onSelected(JSONArray toArray) {
                                            RequestConfig rcfg = new RequestConfig(); //请求配置
                                            rcfg.mask = true; //打开mask锁屏等待
                                            JSONObject json = new JSONObject();
                                            json.put("feedbackId", data.getLongValue("feedbackId"));
                                            json.put("appId", data.getLongValue("appId"));
                                            json.put("toArray", toArray);
                                            Http.request((Activity) JFeedbackView.this.getContext(), "/feedback/forward/v1", json, rcfg, new Response() {
                                                @Override
                                                public void onSuccess(JSONObject result, String msg) {
                                                    // Each returned message is stored as a local chat
                                                    // message sent by the current user, with the
                                                    // recipient's nickname and small head image taken
                                                    // from its to object.
                                                    long userId = UserService.getUid(JFeedbackView.this.getContext());
                                                    JSONArray array = result.getJSONArray("msgArray");
                                                    for (int i=0; i<array.size(); i++) {
                                                        JSONObject obj = array.getJSONObject(i);
                                                        ChatMsg chatMsg = ChatMsg.parse(JFeedbackView.this.getContext(), obj);
                                                        chatMsg.userId = userId;
                                                        chatMsg.sender = userId;
                                                        JSONObject to = obj.getJSONObject("to");
                                                        chatMsg.nickname = to.getString("nickName");
                                                        chatMsg.headUrl = to.getString("smallHeadUrl");
                                                        // For itemType 1 the chat is keyed by the
                                                        // recipient's userId; other item types keep whatever
                                                        // itemId ChatMsg.parse produced.
                                                        if (chatMsg.itemType == 1) {
                                                            chatMsg.itemId = to.getLongValue("userId");
                                                        }
                                                        chatMsg.save();
                                                    }
                                                    Toast.makeText(JFeedbackView.this.getContext(), "转发成功", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    break;

                                case "复制":
                                    ClipboardManager cm = (ClipboardManager) JFeedbackView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    cm.setText(data.getString("text"));
                                    Toast.makeText(JFeedbackView.this.getContext(), "已复制到系统剪贴板", Toast.LENGTH_SHORT).show();
                                    break;

                                case "撤回":
                                    RequestConfig rcfg = new RequestConfig(); //请求配置
                                    rcfg.mask = true; //打开mask锁屏等待
                                    JSONObject json = new JSONObject();
                                    json.put("feedbackId", data.getLongValue("feedbackId"));
                                    json.put("appId", data.getLongValue("appId"));
                                    Http.request((Activity) JFeedbackView.this.getContext(), "/feedback/undo/v1", json, rcfg, new Response() {
                                        @Override
                                        public void onSuccess(JSONObject result, String msg) {
                                            // position was captured when the item was
                                            // long-pressed, so this removal relies on the list not
                                            // having been reordered or shortened while the request
                                            // ran.
                                            feedbackList.getAdapter().getData().remove(position);
                                            feedbackList.getAdapter().notifyDataSetChanged();
                                            Toast.makeText(JFeedbackView.this.getContext(), "撤销成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;

                                case "反馈时间":
                                    // Shows createTime to the second in a toast.
                                    Toast.makeText(JFeedbackView.this.getContext(), TimeUtil.format(data.getLongValue("createTime"), "yyyy-MM-dd HH:mm:ss"), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                }
            });
            feedbackList.setOnListScrollListener(new JListView.OnListScrollListener() { //设置滑动事件
                @Override
                public void onScrollBottom() {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only a finger drag collapses the chat edit view; fling and idle states leave
                    // it as it is.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { //手指滑动
                        feedbackEdit.getChatEditView().collapse();
                    }
                }
            });
        }
    }

    /**
     * 赋值
     * @param feedbackEdit --聊天的底部编辑视图
     */
    public void setFeedbackEdit(JFeedbackEditView feedbackEdit) {
        this.feedbackEdit = feedbackEdit;
    }

    /**
     * 添加一条反馈消息到列表显示
     * @param feedback --解析出来的某一条反馈消息
     * @param scrollBottom --添加后列表是否需要滚动到底部
     */
    public void addFeedback(JSONObject feedback, boolean scrollBottom) {

        // 是否为撤销消息反馈
        if (feedback.getBooleanValue("undo")) {
            // A withdrawn feedback becomes a tip item whose tip key holds the time, the nickname
            // and the withdrawal phrase; returning early also skips the time-gap check below.
            feedback.put("tip", TimeUtil.format(feedback.getLongValue("createTime"), "yyyy-MM-dd HH:mm")
                    + " " + feedback.getString("nickName") + "撤回消息");
            JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_tip); //创建数据项，参数为项布局文件
            feedbackList.getAdapter().addItem(item, scrollBottom);
            return;
        }
        String type = feedback.getString("type");
        // Every type except tip uses the sender layout when the entry's userId equals the
        // logged-in uid, and the receiver layout otherwise. A null type throws here, and an
        // unknown type adds no item.
        switch (type) {
            case "text" :
                if (feedback.getLongValue("userId") == UserService.getUid(this.getContext())) {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_text_sender); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                else {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_text_receiver); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                break;

            case "img" : {
                // hasAudio is true only when imgAudioUrl is non-empty, and the image layouts bind
                // it.
                feedback.put("hasAudio", !StringUtil.isEmpty(feedback.getString("imgAudioUrl"))); //判单是否有图片语音提示
                if (feedback.getLongValue("userId") == UserService.getUid(this.getContext())) {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_img_sender); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                else {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_img_receiver); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                break;
            }

            case "audio" : {
                // Integer steps of (time + 1000) / 1000 give time/1000 + 1 for non-negative
                // values, so 0 shows 1' and 1999 shows 2'.
                feedback.put("seconds", (int) (feedback.getLongValue("time") + 1000) / 1000 + "'");
                feedback.put("audioLength", "        ");
                if (feedback.getLongValue("userId") == UserService.getUid(this.getContext())) {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_audio_sender); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                else {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_audio_receiver); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                break;
            }

            case "media" :
                if (feedback.getLongValue("userId") == UserService.getUid(this.getContext())) {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_video_sender); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                else {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_video_receiver); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                break;

            case "file":
                // filename holds the decoded name for the layouts and for the download tap;
                // fileIcon is chosen from the url.
                feedback.put("filename", StringUtil.urlDecode(feedback.getString("fileName"))); //url解码
                feedback.put("fileIcon", Util.getFileIcon(feedback.getString("url"))); //根据文件类型显示不同的图标
                if (feedback.getLongValue("userId") == UserService.getUid(this.getContext())) {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_file_sender); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                else {
                    JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_file_receiver); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
                break;

            case "tip" : {
                JListView.ListItem item = feedbackList.parse(feedback, R.layout.feedback_msg_tip); //创建数据项，参数为项布局文件
                feedbackList.getAdapter().addItem(item, scrollBottom);
                break;
            }
        }
        // After any non-tip item, the createTime values of the last two adapter items are
        // compared. For example, 600000 followed by 960000 differ by 360000 ms, which is more than
        // 300000, so a tip formatted as MM-dd HH:mm is appended below the new message. An unknown
        // type adds nothing, so the comparison then falls on the two items that were already
        // there.
        if (!type.equals("tip")) {
            if (feedbackList.getAdapter().getCount() > 1) {
                long prevCreateTime = feedbackList.getAdapter().getData().get(feedbackList.getAdapter().getCount() - 2).viewData.getLongValue("createTime"); //获取选项需要对比的属性值
                long currentCreateTime = feedbackList.getAdapter().getData().get(feedbackList.getAdapter().getCount() - 1).viewData.getLongValue("createTime"); //获取选项需要对比的属性值
                if (currentCreateTime - prevCreateTime > 5 * 60 * 1000) { //反馈消息间隔超过5分钟，添加提示消息
                    JSONObject tipMsg = new JSONObject();
                    tipMsg.put("text", TimeUtil.format(currentCreateTime, "MM-dd HH:mm"));
                    // The tip keeps the message's createTime, so the next comparison measures from
                    // this message; without it, getLongValue would read 0 and the next message
                    // would always get a tip.
                    tipMsg.put("createTime", currentCreateTime);
                    JListView.ListItem item = feedbackList.parse(tipMsg, R.layout.feedback_msg_tip); //创建数据项，参数为项布局文件
                    feedbackList.getAdapter().addItem(item, scrollBottom);
                }
            }
        }
        if (scrollBottom) {
            // The selection runs through HandlerUtil on the UI thread; the last index is read when
            // the selection runs, so it includes a tip appended just before.
            HandlerUtil.updateUI(this.getContext(), new HandlerUtil.Handle() { //在ui线程进行更新
                @Override
                public void updateUI(Object... objects) {
                    feedbackList.setSelection(feedbackList.getAdapter().getCount() - 1); //反馈列表滚动到底部
                }
            });
        }
    }

    @Override
    public void render(JSONObject data, boolean refresh) { //添加一些数据项，动态添加
        // Items are re-added with scrollBottom false so no per-item scroll is posted, and a single
        // notify and selection follow the loop. An absent or empty array returns right after the
        // clear, without notifying or reselecting.
        feedbackList.getAdapter().clear(false); //清空列表
        JSONArray array = data.getJSONArray(cfg.jbind);
        if (array == null || array.isEmpty()) {
            return;
        }
        for (int i=0; i<array.size(); i++) {
            addFeedback(array.getJSONObject(i), false);
        }
        feedbackList.getAdapter().notifyDataSetChanged(); //刷新显示
        feedbackList.setSelection(feedbackList.getAdapter().getCount() - 1); //列表滚动到底部
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void toFormData(JSONObject formData) {
    }
}
