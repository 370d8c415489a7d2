/*
 * Renders a read-only summary of feedback messages as a vertical stack, with one child view per
 * array entry. render removes every child, reads the array bound by the config, and picks a layout
 * for each entry by its undo flag or its type, filling the layout through ViewModel. Image, video,
 * file and audio entries keep their display copy as the view tag, and their click listeners read
 * it back to open the image viewer, video player, download screen or audio dialog. The other
 * JuicerView methods hold no value: nothing is validated or written to form data.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.util.AudioService;
import com.obratra.app.util.Util;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

/**
 * 摘要反馈消息显示视图
 */
public class JFeedbackSummaryView extends LinearLayout implements JuicerView {
    /**
     * Filled from the styled attributes only outside edit mode, so it stays null in the layout
     * editor, where render would fail on cfg.jbind.
     */
    private JuicerViewConfig cfg;

    public JFeedbackSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JFeedbackSummaryView);
        }
        this.setOrientation(VERTICAL);
    }

    @Override
    public void render(final JSONObject data, boolean refresh) {
        // Children are removed first so each render rebuilds the whole summary; an absent or empty
        // array leaves the view empty.
        this.removeAllViews();
        JSONArray array = data.getJSONArray(cfg.jbind);

        if (array == null || array.isEmpty()) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject feedback = array.getJSONObject(i);

            // 是否为撤销消息反馈
            if (feedback.getBooleanValue("undo")) {
                // The withdrawal notice goes onto the caller's own object under text, because the
                // clone below is made only for the other entries; it joins the formatted time, a
                // space, the nickname and the withdrawal phrase.
                feedback.put("text", TimeUtil.format(feedback.getLongValue("createTime"), "yyyy-MM-dd HH:mm")
                        + " " + feedback.getString("nickName") + "撤回消息");
                this.addView(new ViewModel(this.getContext(), R.layout.feedback_msg_tip, feedback).getRootView());
                continue;
            }
            // A shallow copy receives the display text, so the numeric createTime in the caller's
            // object stays intact for a later render of the same data.
            feedback = (JSONObject) feedback.clone();
            // From here on, createTime in the copy holds the chat-style display string rather than
            // the millisecond number.
            feedback.put("createTime", TimeUtil.formatChatMsg(feedback.getLongValue("createTime")));; //转换时间显示格式
            String type = feedback.getString("type");

            // A null type throws NullPointerException, because a String switch dereferences its
            // value; a type outside these six cases adds no view.
            switch (type) {
                case "text" : {
                    View view = new ViewModel(this.getContext(), R.layout.feedback_summary_msg_text, feedback).getRootView();
                    this.addView(view);
                    break;
                }

                case "img" : {
                    // The image layout binds hasAudio, which is true only when imgAudioUrl is
                    // non-empty.
                    feedback.put("hasAudio", !StringUtil.isEmpty(feedback.getString("imgAudioUrl")));
                    View view = new ViewModel(this.getContext(), R.layout.feedback_summary_msg_img, feedback).getRootView();
                    this.addView(view);
                    // The tag carries the display copy, so the listener reads url and imgAudioUrl
                    // from the clicked view itself.
                    view.setTag(feedback);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject msg = (JSONObject) v.getTag();
                            ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
                            item.imageUrl = msg.getString("url");
                            item.audioUrl = msg.getString("imgAudioUrl");
                            // The viewer gets a one-item array starting at index 0, and the
                            // R.id.image child is passed as the view it opens from.
                            ImageViewActivity.startActivity(JFeedbackSummaryView.this.getContext(), v.findViewById(R.id.image), new ImageChooserActivity.ImageItem[]{item}, 0);
                        }
                    });
                    break;
                }

                case "media": {
                    View view = new ViewModel(this.getContext(), R.layout.feedback_summary_msg_video, feedback).getRootView();
                    this.addView(view);
                    view.setTag(feedback);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject msg = (JSONObject) v.getTag();
                            // The player gets the preview and video URLs from the tagged copy,
                            // with the R.id.image child as the view it opens from.
                            VideoPlayerActivity.startActivity(
                                    JFeedbackSummaryView.this.getContext(),
                                    v.findViewById(R.id.image),
                                    msg.getString("previewUrl"),
                                    msg.getString("url")
                            );
                        }
                    });
                    break;
                }

                case "file" : {
                    // The layout and the download click read the lowercase filename key, which
                    // holds the decoded name, while fileName keeps the raw encoded value.
                    feedback.put("filename", StringUtil.urlDecode(feedback.getString("fileName"))); //url解码
                    feedback.put("fileIcon", Util.getFileIcon(feedback.getString("url"))); //根据文件类型显示不同的图标
                    View view = new ViewModel(this.getContext(), R.layout.feedback_summary_msg_file, feedback).getRootView();
                    view.setTag(feedback);
                    this.addView(view);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject msg = (JSONObject) v.getTag();
                            FileDownActivity.startActivity(JFeedbackSummaryView.this.getContext(), msg.getString("url"), msg.getString("filename"));
                        }
                    });
                    break;
                }

                case "audio" : {
                    // The cast applies to time plus 1000 before the integer division, so a
                    // non-negative time gives time/1000 + 1: 2500 becomes 3500/1000 = 3, and
                    // exactly 3000 becomes 4, shown as 4'.
                    feedback.put("seconds", (int) (feedback.getLongValue("time") + 1000) / 1000 + "'");
                    // audioLength is a fixed run of spaces that the audio layout binds; this view
                    // uses a longer run than the list view does.
                    feedback.put("audioLength", "                 ");
                    View view = new ViewModel(this.getContext(), R.layout.feedback_summary_msg_audio, feedback).getRootView();
                    view.setTag(feedback);
                    this.addView(view);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject msg = (JSONObject) v.getTag();
                            AudioService.playInDialog(JFeedbackSummaryView.this.getContext(), msg.getString("url"));
                        }
                    });
                    break;
                }

                case "tip" : {
                    View view = new ViewModel(this.getContext(), R.layout.feedback_msg_tip, feedback).getRootView();
                    this.addView(view);
                    break;
                }
            }
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public Object getValue() {
        // The summary only displays data: getValue and validate return null, and toFormData adds
        // nothing.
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
