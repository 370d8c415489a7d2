/*
 * A form field whose answer is either typed text or a recorded voice clip. The microphone opens an
 * AudioDialog whose callback stores the clip's local path, remote key and length and clears the
 * text. refreshUI then picks one of three states: audio panel, text with an emoji button, or empty
 * text with the microphone. setData and restore load this state; toFormData and saveDraft write it
 * under keys derived from the bound name. validate accepts either non-empty text or a remote key,
 * and the delete button drops the clip.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.AudioDialog;
import com.obratra.app.comp.EmojiDialog;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.FormView;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.io.File;
import java.io.IOException;

public class JAudioEditView extends LinearLayout implements JuicerView, FormView {
    private JuicerViewConfig cfg;
    private TextView label;
    private EditText edit;
    private View star;
    private View micro;
    private JAudioView audio;
    private View emoji;

    private View audioPanel;
    /**
     * localFilePath decides whether the audio panel shows, remoteFileKey is what gets submitted
     * and validated, and millisecond is the clip length.
     */
    private String localFilePath;
    private String remoteFileKey;
    private long millisecond;

    public JAudioEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View root = LayoutInflater.from(context).inflate(R.layout.jview_form_audioedit_view,null);
        this.addView(root,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(!this.isInEditMode()){
            this.cfg = JuicerViewManager.getJviewConfig(this,attrs,R.styleable.JAudioEditView);
            this.edit = (EditText) root.findViewById(R.id.edit);
            this.label = (TextView) root.findViewById(R.id.label);
            this.star = root.findViewById(R.id.star);
            this.micro = root.findViewById(R.id.micro);
            this.audio = (JAudioView) root.findViewById(R.id.audio);
            this.emoji = root.findViewById(R.id.emoji);
            this.audioPanel = root.findViewById(R.id.audiopanel);

            // Index 3 gives the label text, and with no value the label is hidden. Index 2 gives
            // the hint (default empty). Index 4 gives a maximum length, where the default 0 means
            // no limit.
            String labelText = AttrUtil.getAttribute(context, attrs, R.styleable.JAudioEditView, 3, null);
            if(labelText!=null){
                this.label.setText(labelText);
            }else{
                this.label.setVisibility(GONE);
            }
            this.edit.setHint(AttrUtil.getAttribute(context, attrs, R.styleable.JAudioEditView, 2,""));
            int maxSize = AttrUtil.getAttribute(context, attrs, R.styleable.JAudioEditView, 4,0);
            if(maxSize>0){
                edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxSize)});
            }

            // The star marks the field as required whenever a validation message is configured.
            // INVISIBLE rather than GONE keeps its space in the row.
            if(this.cfg.jvalidateMsg!=null){
                this.star.setVisibility(VISIBLE);
            }else{
                this.star.setVisibility(INVISIBLE);
            }
            // Every text change re-runs refreshUI. Typing the first character swaps the microphone
            // for the emoji button, and clearing the text swaps them back.
            this.edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    refreshUI();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            root.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAudio();
                }
            });
            micro.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording requires the hosting context to be a BaseActivity; any other
                    // context makes this click throw a RuntimeException.
                    if(!(getContext() instanceof BaseActivity)){
                        throw new RuntimeException("AudioEdit必须存在BaseActivity继承类中");
                    }
                    BaseActivity baseActivity = (BaseActivity) getContext();
                    new AudioDialog(baseActivity).show(new AudioDialog.Listener(){
                        @Override
                        public void onRecorded(String localFilePath, String remoteFileKey, int millisecond) {
                            // The fields are set before the text is cleared. setText fires the
                            // watcher, whose refreshUI then already sees the new clip and shows
                            // the audio panel.
                            JAudioEditView.this.localFilePath = localFilePath;
                            JAudioEditView.this.remoteFileKey = remoteFileKey;
                            JAudioEditView.this.millisecond = millisecond;
                            JAudioEditView.this.edit.setText("");
                            refreshUI();
                        }
                    });
                }
            });
            emoji.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The keyboard is hidden first, and the emoji dialog opens only in the hide
                    // callback. The chosen emoji is appended at the end of the text wherever the
                    // cursor was, and the cursor is moved to the end.
                    KeyboardUtil.hide((BaseActivity) v.getContext(), new KeyboardUtil.OnHideListener() {
                        @Override
                        public void onHided() {
                            EmojiDialog.show((BaseActivity) v.getContext(), new EmojiDialog.Listener() {
                                @Override
                                public void onSelected(String emoji) {
                                    edit.setText(edit.getText().toString() + emoji);
                                    edit.setSelection(edit.getText().length());
                                }
                            });
                        }
                    });

                }
            });
        }
    }

    /**
     * setText triggers refreshUI through the watcher before the audio fields change. The final
     * refreshUI is the one that reflects all four values, and a non-empty localPath takes
     * precedence over the text in the display.
     */
    public void setData(String text,String localPath,String remoteKey,long millisecond){
        this.edit.setText(text);
        this.localFilePath = localPath;
        this.remoteFileKey = remoteKey;
        this.millisecond = millisecond;
        refreshUI();
    }

    /**
     * A non-empty local file shows the player and hides text input even if text remains. Otherwise
     * the text length picks the emoji button (non-empty) or the microphone (empty).
     */
    private void refreshUI() {
        if(localFilePath!=null && !localFilePath.isEmpty()){
            this.audio.setAudio(localFilePath,this.millisecond);
            this.micro.setVisibility(GONE);
            this.emoji.setVisibility(GONE);
            this.edit.setVisibility(GONE);
            this.audioPanel.setVisibility(VISIBLE);
        }else{
            if(edit.getText().toString().length()>0){
                emoji.setVisibility(VISIBLE);
                micro.setVisibility(GONE);
                this.audioPanel.setVisibility(GONE);
                this.edit.setVisibility(VISIBLE);
            }else{
                emoji.setVisibility(GONE);
                micro.setVisibility(VISIBLE);
                this.edit.setVisibility(VISIBLE);
                this.audioPanel.setVisibility(GONE);
            }
        }
    }

    /**
     * Clears all three audio fields, so the display returns to text entry and shows whatever text
     * the field still holds.
     */
    private void deleteAudio(){
        this.localFilePath = null;
        this.remoteFileKey = null;
        this.millisecond = 0;
        this.refreshUI();
    }

    /**
     * Does nothing; this field is filled through setData or restore, not from rendered data.
     */
    public void render(JSONObject root, boolean isList) {
    }

    public boolean recursiveOnSelect() {
        return false;
    }

    public String getAudioRemoteKey(){
        return remoteFileKey;
    }

    public String getAudioLocalFile(){
        return this.localFilePath;
    }

    public long getAudioMillisecond(){
        return this.millisecond;
    }

    /**
     * Empty text counts as absent and returns defaultValue. With null as the default, toFormData
     * writes null and validate treats the text as missing.
     */
    public String getText(String defaultValue){
        String text = this.edit.getText().toString();
        if(text==null || text.isEmpty()){
            return defaultValue;
        }
        return text;
    }

    /**
     * Writes three keys from the bound name: for jbind "remark" they are remark, remarkAudioId and
     * remarkAudioTime. Only the remote key is sent, not the local path.
     */
    @Override
    public void toFormData(JSONObject dataJS) {
        dataJS.put(cfg.jbind,getText(null));
        dataJS.put(cfg.jbind+"AudioId", getAudioRemoteKey());
        dataJS.put(cfg.jbind+"AudioTime", getAudioMillisecond());

    }

    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Fails only when there is no text and no remote key. A clip with a local file but no remote
     * key does not count as an answer.
     */
    public ValidateResult validate() {

        boolean validate = true;
        if(getText(null)==null){
            if(getAudioRemoteKey()==null){
                validate = false;
            }
        }
        return ValidateResult.newInstance(validate, this);
    }


    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    /**
     * Writes the same three keys as toFormData. When a local clip exists, it also writes
     * <jbind>AudioLocalFile pointing into the draft directory, for example
     * path/remarkAudioLocalFile. The clip is copied there unless it already is that file, as after
     * restore from the same draft. A failed copy is only printed, and the key is still written.
     */
    @Override
    public void saveDraft(JSONObject dataJS,File path) {
        dataJS.put(cfg.jbind,getText(null));
        dataJS.put(cfg.jbind+"AudioId", getAudioRemoteKey());
        dataJS.put(cfg.jbind+"AudioTime", getAudioMillisecond());

        if(!StringUtil.isEmpty(getAudioLocalFile())){
            String filename = cfg.jbind+"AudioLocalFile";
            String audioLocalFile = path.getAbsolutePath()+"/"+filename;
            dataJS.put(filename,audioLocalFile);
            try {
                if(!this.getAudioLocalFile().equals(audioLocalFile)){
                    FileUtil.copyFile(this.getAudioLocalFile(),audioLocalFile,true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads back the keys saveDraft wrote; a missing AudioTime reads as 0 through getIntValue. The
     * restored local path is the draft copy, so a later saveDraft into the same directory skips
     * the copy.
     */
    @Override
    public void restore(JSONObject formData,File path) {
        String text = formData.getString(cfg.jbind);
        String audioId = formData.getString(cfg.jbind + "AudioId");
        int audioTime = formData.getIntValue(cfg.jbind+"AudioTime");
        String audioFile = formData.getString(cfg.jbind+"AudioLocalFile");
        this.setData(text,audioFile,audioId,audioTime);
    }
}
