/*
 * A select-style form field with a label and a value text, whose value is picked from options
 * given in XML or through setItems. A click, when editable, hides the keyboard and then opens
 * ListActivity if custom input is allowed, or else a single-choice dialog. Either picker writes
 * the chosen value into the text and then notifies the OnChangeListener. Form data, rendering,
 * drafts and validation all go through the trimmed text stored under cfg.jbind. It has no unit,
 * and ListActivity is always started with emoji off.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ListActivity;
import com.obratra.app.core.FormView;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.io.File;

/**
 * 实现可编辑和不可编辑两种状态
 */
public class JSelectView2 extends LinearLayout implements JuicerView, FormView {

	private JuicerViewConfig cfg;
	
	private TextView label;
	private TextView text;

	/**
	 * Custom text from the last ListActivity pick, passed back as the draft when the list reopens;
	 * reset to null once a listed item is chosen.
	 */
	private String inputDraft;	// 用户输入
	private String labelStr;		// label文本
	
	private boolean editable = true;
	private boolean customable;	// 是否可自定义输入
	
	private String[] items = new String[0];
	
	private OnChangeListener listener;
	
	public JSelectView2(Context context, AttributeSet attrs) {
		super(context, attrs);

		View view = LayoutInflater.from(context).inflate(R.layout.jview_form_select_view2, null);
		addView(view, new ViewGroup.LayoutParams(-1, -2));
		
		// In the layout editor nothing past inflation runs, so the config, the views and the click
		// handling exist only at runtime.
		if(isInEditMode())
			return;

		cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JSelectView2);
		
		label = (TextView) view.findViewById(R.id._label);
		text = (TextView) view.findViewById(R.id._text);
				
		// label
		labelStr = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView2, 5, "标签");
		label.setText(labelStr);
		
		// hint
		String hint = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView2, 3, "");
		text.setHint(hint);

		// init
		String jinit = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView2, 6, "");
		if (!jinit.isEmpty())
			text.setText(jinit);
		
		// customable
		customable = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView2, 1, false);

		// items
		String jlist = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView2, 4, null);
		// ';' separates options, e.g. "Yes;No" becomes two items; trailing empty pieces are
		// dropped by split.
		if(jlist != null)
			items = jlist.split(";");

		//--------
		//事件监听
		//--------

		// 点击
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Clicks are ignored while editable is false; the context is cast to Activity here
				// and in the dialog call, so it has to be one.
				if(editable) {
					// 先隐藏键盘
					KeyboardUtil.hide((Activity) v.getContext(), new KeyboardUtil.OnHideListener() {
						@Override
						public void onHided() {

							if (customable) {
								// 自定义列表
								ListActivity.startActivity(getContext(), items, inputDraft, false, new ListActivity.Listener() {
									@Override
									public void onSelected(int index, String value) {
										
										// 索引小于0，说明是自定义输入
										if(index >= 0)
											inputDraft = null;
										else 
											inputDraft = value;
										
										text.setText(value);
										if(listener != null)
											listener.onChanged(index, value);
									}
								});
							} else {
								// 对话框列表选择，单选
								DialogUtil.list((Activity) getContext(), "选择" + labelStr, items, new DialogUtil.OnListSelectListener() {
									@Override
									public void onSelect(int index, String value) {
										text.setText(value);
										if(listener != null)
											listener.onChanged(index, value);
									}
								});
							}
						}
					});
				}
			}
		});
		
	}
	
	public void setItems(String[] items) {
		this.items = items;
		// The first new option becomes the shown value right away; an empty array keeps the old
		// text.
		if(items.length > 0) {
			text.setText(items[0]);
		}
	}

	public String[] getItems() {
		return this.items;
	}

	// 设置文本值
	public void setText(String value) {
		text.setText(value);
	}
	
	// 获取文本值
	public String getText() {
		// Whitespace is trimmed, so a value of "  " counts as empty in validate and is saved as
		// "".
		return text.getText().toString().trim();
	};
	
	// 设置可编辑
	public void setEditable(boolean enable) {
		editable = enable;
	}
	
	// 写入表单数据
	@Override
	public void toFormData(JSONObject params){
		params.put(cfg.jbind, getText());
	}

	@Override
	public void render(JSONObject source, boolean emoji) {
		String val = source.getString(cfg.jbind);
		// Empty or missing data selects the first option if any exist, e.g. items [Low, High]
		// shows Low.
		if (StringUtil.isEmpty(val)) {
			if(items.length > 0) {
				setText(items[0]);
			}
		} else
			setText(val);
	}

	// 获取文本值
	@Override
	public Object getValue() {
		return this.getText();
	}

	@Override
	public ValidateResult validate() {
		// Passes only for non-empty trimmed text.
		return ValidateResult.newInstance(getText().isEmpty() == false, this);
	};
	
	@Override
	public JuicerViewConfig getConfig() {
		return this.cfg;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean recursiveOnSelect() {
		return false;
	}

	@Override
	public void saveDraft(JSONObject form, File imageDir) {
		form.put(cfg.jbind, getText());
	}

	@Override
	public void restore(JSONObject form, File imageDir) {
		String val = form.getString(cfg.jbind);
		// Keeps the current text when the draft holds no value, so XML init or render values
		// survive.
		if (!StringUtil.isEmpty(val))
			setText(val);
	}

	@Override
	public void holdViewModel(ViewModel vm) {
		
	}

	public interface OnChangeListener {
		/**
		 * selIndex is negative when the value was typed as a custom entry.
		 */
		public void onChanged(int selIndex, String selValue);
	}

}
