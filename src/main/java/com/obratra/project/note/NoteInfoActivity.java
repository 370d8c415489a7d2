/*
 * Shows one project note. It requests the note by the id from the starting intent and, if the
 * server returns it, binds it to the layout and wires the delete button. It then fills a list with
 * a title row followed by one row per text, image or video entry in the note's contentArray.
 * Tapping the title opens the poster's user card, an image opens a gallery of all the note's
 * images at the tapped one, and a video opens the player. When the reply holds no note, a toast
 * says the poster has deleted it and the screen closes.
 */
package com.obratra.project.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageChooserActivity.ImageItem;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JListView;
import com.valretro.juicer.view.JListView.OnListClickListener;

import java.util.LinkedList;
import java.util.List;

/**
 * 项目手记详情
 */
public class NoteInfoActivity extends BaseActivity {
	
	public static void startActivity(Context context, long noteId) {
		Intent it = new Intent(context, NoteInfoActivity.class);
		it.putExtra("noteId", noteId);
		context.startActivity(it);
	}
	
	private long noteId;
	private JListView list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_note_info);
		
		noteId = getIntent().getLongExtra("noteId", 0);

		// The loading layout stays in its loading state until the list is filled; it is also the
		// root that the ViewModel binds the note to.
		final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
		loadingLayout.showLoading();
		
		JSONObject body = new JSONObject();
		body.put("noteId", noteId);
		RequestConfig config = new RequestConfig();
		config.cache = true;
		Http.request(this, "/project/note/info/v1", body, config, new Response() {
			public void onSuccess(JSONObject object, String tips) {
				final JSONObject projectNote = object.getJSONObject("object");
				// A missing object in a successful reply is read as a deleted note.
				if(projectNote != null) {
					new ViewModel(loadingLayout, projectNote);
					
					JSONObject deleteCondition = new JSONObject();
					deleteCondition.put("noteId", noteId);
					// The delete button is set up with the note itself and a condition naming only
					// this noteId.
					Util.initDelete(getView(R.id.delete), projectNote, "/project/note/delete/v1", deleteCondition);
					
					list = getView(R.id.list, JListView.class);
					list.setDividerHeight(0);
					list.setOnListClickListener(new OnListClickListener() {
						public void onItemClick(View itemView, JSONObject item, int position) {
							switch (item.getString("type")) {
							case "title":
								// 点击标题项进入发布人名片
								long userId = item.getJSONObject("owner").getLongValue("userId");
								UserCardActivity.startActivity(NoteInfoActivity.this, userId);
								break;
							case "img":
								String clickImgUrl = item.getString("url");
								// Builds the gallery from every img entry in contentArray, in
								// order. clickIndex is the position of the entry whose url equals
								// the tapped one; with repeated urls the last match wins, and with
								// no match the gallery opens at 0.
								List<ImageItem> imageList = new LinkedList<ImageChooserActivity.ImageItem>();
								int clickIndex = 0;
								JSONArray contentArray = projectNote.getJSONArray("contentArray");
								for(int i=0; i<contentArray.size(); i++) {
									JSONObject contentItem = contentArray.getJSONObject(i);
									if("img".equals(contentItem.getString("type"))) {
										ImageItem imgItem = new ImageItem();
										imgItem.imageUrl = contentItem.getString("url");
										if(imgItem.imageUrl.equals(clickImgUrl)) {
											clickIndex = imageList.size();
										}
										imageList.add(imgItem);
									}
								}
								ImageViewActivity.startActivity(NoteInfoActivity.this, imageList.toArray(new ImageItem[imageList.size()]), clickIndex);
								break;
							case "media":
								VideoPlayerActivity.startActivity(NoteInfoActivity.this, item.getString("previewUrl"), item.getString("url"));
								break;
							}
						}
					});
					
					// Marking the note itself as type title makes the click handler send the first
					// row to the user card branch, and its createTime is shortened to a date.
					projectNote.put("type", "title");
					projectNote.put("createTime", TimeUtil.format(projectNote.getLongValue("createTime"), "yyyy-MM-dd"));
					list.getAdapter().addItem(list.parse(projectNote, R.layout.p_note_info_title), false);
					
					JSONArray contentArray = projectNote.getJSONArray("contentArray");
					for(int i=0; i<contentArray.size(); i++) {
						JSONObject contentItem = contentArray.getJSONObject(i);
						// Entries of any other type are skipped and get no row.
						switch (contentItem.getString("type")) {
						case "text":
							list.getAdapter().addItem(list.parse(contentItem, R.layout.p_note_info_text), false);
							break;
						case "img":
							WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
							int windowWidth = wm.getDefaultDisplay().getWidth();
							
							float imgWidth = contentItem.getFloatValue("middleWidth");
							int imgHeight = contentItem.getIntValue("middleHeight");
							// 高宽比,乘于屏宽的到高度
							float ratio = imgWidth / (float)windowWidth;
							float listItemHeight = imgHeight / ratio;
							contentItem.put("height", listItemHeight);
							
							list.getAdapter().addItem(list.parse(contentItem, R.layout.p_note_info_img), false);
							break;
						case "media":
							list.getAdapter().addItem(list.parse(contentItem, R.layout.p_note_info_video), false);
							break;
						}
					}
					// All rows are added without notifying, then the adapter is refreshed once
					// before the loading state is hidden.
					list.getAdapter().notifyDataSetChanged();
					
					loadingLayout.hideLoading();
				}else {
					Toast.makeText(NoteInfoActivity.this, "项目手记已被发布人删除", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}
	
}
