/*
 * A form field that shows a label, a selected value and a unit, and lets the user pick the value
 * from options set in XML or through setItems. A click, when editable, first hides the keyboard
 * and then opens either ListActivity (custom entry allowed) or a single-choice dialog. The chosen
 * value goes into the text view before the OnChangeListener hears of it. The form framework reads
 * and writes the value under cfg.jbind in toFormData, render, saveDraft and restore, and validate
 * passes only when the trimmed text is non-empty.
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

public class JSelectView extends LinearLayout implements JuicerView, FormView {

	private JuicerViewConfig cfg;
	
	private TextView label;
	private TextView text;
	private TextView unit;
	
	/**
	 * Last custom value typed in ListActivity, handed back to it as the starting draft on the next
	 * click; cleared as soon as a listed item is picked instead.
	 */
	private String inputDraft;	// 用户输入
	private String jlabel;
	private boolean jemoji;
	
	private boolean editable = true;
	private boolean customable;	// 是否可自定义输入
	
	/**
	 * Starts as an empty array, so render and the pickers still work when no options are
	 * configured.
	 */
	private String[] items = new String[0];
	
	private OnChangeListener listener;
	
	public JSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.jview_form_select_view, null);
		// Added with width matching this layout and height wrapping the inflated content.
		addView(view, new ViewGroup.LayoutParams(-1, -2));
		
		// In the layout editor only the inflated layout is shown; the config, attributes and click
		// handler are set up only at runtime, so the fields below stay unset there.
		if(isInEditMode())
			return;

		cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JSelectView);
		
		label = (TextView) view.findViewById(R.id._label);
		text = (TextView) view.findViewById(R.id._text);
		unit = (TextView) view.findViewById(R.id._unit);
				
		// label显示
		jlabel = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 6, "标签");
		label.setText(jlabel);
		
		// hint提示
		String hint = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 4, "");
		text.setHint(hint);

		// 初始化值
		String jinit = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 7, "");
		if (!jinit.isEmpty())
			text.setText(jinit);
		
		// 是否显示emoji表情
		jemoji = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 2, false);

		// 单位显示
		String juint = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 8, "");
		unit.setText(juint);
		
		// 是否可自定义
		customable = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 1, false);

		// 下拉项
		String jlist = AttrUtil.getAttribute(context, attrs, R.styleable.JSelectView, 5, null);
		// Options are split on ';': "A;B;C" gives three items, "A;B;" gives two because Java's
		// split drops trailing empty strings, and "A;;B" keeps an empty middle item.
		if(jlist != null)
			items = jlist.split(";");

		// 是否显示 * 必填选项
		if(cfg.jvalidateMsg != null)
			view.findViewById(R.id.star).setVisibility(View.VISIBLE);
		
		//--------
		//事件监听
		//--------

		// 点击
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// After setEditable(false), clicks do nothing. The view's context must be an
				// Activity, because both the keyboard helper and the dialog cast it.
				if(editable) {
					// 先隐藏键盘
					KeyboardUtil.hide((Activity) v.getContext(), new KeyboardUtil.OnHideListener() {
						@Override
						public void onHided() {

							// With customable set, ListActivity gets the items, the previous
							// custom draft and the emoji flag; otherwise a dialog titled "选择" plus
							// the label offers only the listed items.
							if (customable) {
								// 列表选择，可自定义输入
								ListActivity.startActivity(getContext(), items, inputDraft, jemoji, new ListActivity.Listener() {
									@Override
									public void onSelected(int index, String value) {
										
										// 索引小于0，说明是自定义输入
										if(index >= 0)
											inputDraft = null;
										else 
											inputDraft = value;
										
										// The text is set before the listener fires, so a listener
										// that calls getText already sees the new value.
										text.setText(value);
										if(listener != null)
											listener.onChanged(index, value);
									}
								});
							} else {
								// 对话框列表选择，单选
								DialogUtil.list((Activity) getContext(), "选择" + jlabel, items, new DialogUtil.OnListSelectListener() {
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
		// Replacing the options also preselects the first one; an empty array leaves the current
		// text as it is.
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
		// Trimmed, so "  A " comes back as "A"; form data, drafts and validation all use this
		// trimmed value.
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
		// A missing or empty bound value falls back to the first option when there is one, e.g.
		// items [A, B] shows A; with no items the current text stays.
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
		// Fails for empty or whitespace-only text, because the check runs on the trimmed value.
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
		// Unlike render, an empty saved value keeps the text already shown and applies no
		// first-option default.
		if (!StringUtil.isEmpty(val))
			setText(val);
	}

	@Override
	public void holdViewModel(ViewModel vm) {
		
	}

	public interface OnChangeListener {
		/**
		 * selIndex is the picked position; in the customable path a negative index marks a custom
		 * entry typed in ListActivity.
		 */
		public void onChanged(int selIndex, String selValue);
	}

}
