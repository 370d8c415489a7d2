/*
 * Lists the current user's locally stored broadcast messages with one layout per message type, and
 * opens a matching viewer when a row is tapped. getChatMsg turns BroadcastMsg records into rows in
 * a background step and replaces the adapter contents in onPostExecute. It runs on every onResume
 * and after each delete. A long press offers deletion from the local store. A click on a row part
 * reopens the broadcast chat with that row's recipients, parsed from toArrayJson. sendNewMsg picks
 * recipients through ForwardActivity and opens BroadcastChatActivity with them.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.FileDownActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.util.AudioService;
import com.obratra.app.util.UserService;
import com.obratra.company.CompanyJoinActivity;
import com.obratra.im.user.UserCardActivity;
import com.obratra.project.ProjectJoinActivity;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.list.CommonAdapter;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 界面：广播消息
 */
public class BroadcastActivity extends BaseActivity {

    private JListView list;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, BroadcastActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast);

		list = getView(R.id.list, JListView.class);
		list.setOnListClickListener(new JListView.OnListClickListener() {
			@Override
			public void onItemClick(View v, JSONObject data, int position) {
				// These codes match the layout choice in getChatMsg; text (1) has no tap action,
				// and any unlisted code does nothing.
				int msgType = data.getIntValue("msgType");
				switch(msgType) {
					case 1: // 消息-文本
						break;
					case 2: // 消息-音频
						String audioUrl = data.getString("audioUrl");
						AudioService.playInDialog(BroadcastActivity.this, audioUrl);
						break;
					case 3: // 消息-图片
						// Builds a single image item, with its optional voice note and duration,
						// for the viewer.
						ImageChooserActivity.ImageItem item = new ImageChooserActivity.ImageItem();
						item.imageUrl = data.getString("imageUrl");
						item.audioUrl = data.getString("imageAudioUrl");
						item.audioMillisecond = data.getIntValue("imageAudioTimeMillis");
						View imageView = v.findViewById(R.id.image);
						// The row's image view is passed along with a one-element array, opened at
						// index 0.
						ImageViewActivity.startActivity(BroadcastActivity.this, imageView, new ImageChooserActivity.ImageItem[] {item}, 0);
						break;
					case 4: // 消息-视频
						View videoView = v.findViewById(R.id.image);
						VideoPlayerActivity.startActivity(BroadcastActivity.this,
								videoView,
								data.getString("videoThumbnail"),
								data.getString("videoUrl"));
						break;
					case 5: // 消息-文件
						String fileUrl = data.getString("fileUrl");
						String fileName = data.getString("fileName");
						FileDownActivity.startActivity(BroadcastActivity.this, fileUrl, fileName);
						break;
					case 7: // 消息-好友
						long friendUserId = data.getLongValue("friendUserId");
						UserCardActivity.startActivity(BroadcastActivity.this, friendUserId);
						break;
					case 8: // 消息-位置
						String locName = data.getString("locationName");
						double latitude = data.getDoubleValue("locationLatitude");
						double longitude = data.getDoubleValue("locationLongitude");
						MapViewActivity.Location location = new MapViewActivity.Location(locName, latitude, longitude);
						// The map screen takes a list, so the single location is wrapped in a
						// one-element list.
						List<MapViewActivity.Location> locations = new ArrayList<MapViewActivity.Location>(1);
						locations.add(location);
						MapViewActivity.startActivity(BroadcastActivity.this, locations);
						break;
					case 9: // 消息-项目
						long projectId = data.getLongValue("projectId");
						ProjectJoinActivity.startActivity(BroadcastActivity.this, projectId);
						break;
					case 10: // 消息-公司
						long companyId = data.getLongValue("companyId");
						CompanyJoinActivity.startActivity(BroadcastActivity.this, companyId);
						break;
				}
			}

			@Override
			public void onItemLongClick(View v, final JSONObject data, int position) {
				DialogUtil.list(BroadcastActivity.this, "选择操作", new String[]{"删除"}, new DialogUtil.OnListSelectListener() {
					@Override
					public void onSelect(int position, String selectName) {
						// The switch matches on the label text, so this case must equal the option
						// string passed above.
						switch(selectName) {
							case "删除":
								// Deletes by the local "_id" that getChatMsg stored on the row,
								// then rebuilds the whole list.
								BroadcastMsg.deleteMsg(data.getLongValue("_id"));
								getChatMsg();
								break;
						}
					}
				});
			}

			@Override
			public void onItemPartClick(View v, JSONObject data, int position) {
				// toArrayJson holds the recipients as a JSON array string; it is parsed again here
				// to rebuild the recipient list.
				JSONArray to = JSON.parseArray(data.getString("toArrayJson"));
				BroadcastChatActivity.startActivity(BroadcastActivity.this, to);
			}
		});
    }

    @Override
    protected void onResume() {
		super.onResume();
		// The list is rebuilt on first start and on every return to this screen.
		getChatMsg();
    }

	/**
	 * 获取消息列表
	 */
	private void getChatMsg() {
		TaskUtil.TaskListener listener = new TaskUtil.TaskListener() {
			@Override
			public Object doInBackground(TaskUtil.CommonTask commonTask) {
				// Built in doInBackground and handed to onPostExecute as the task result.
				List<JListView.ListItem> data = new LinkedList<JListView.ListItem>();
				List<BroadcastMsg> msgList = BroadcastMsg.getList(UserService.getUid(BroadcastActivity.this));
				for(BroadcastMsg msg : msgList) {
					// Serialising the entity and parsing it back gives a mutable JSONObject with
					// its fields; the id is added separately under "_id".
					JSONObject item = JSON.parseObject(JSON.toJSONString(msg));
					item.put("_id", msg.getId());
					// Replaces the time field with its "MM.dd HH:mm" text for display.
					item.put("time", TimeUtil.format(msg.time, "MM.dd HH:mm"));

					JSONArray to = JSON.parseArray(item.getString("toArrayJson"));
					StringBuilder toNames = new StringBuilder();
					// Each name gets a "; " after it, including the last one. For example,
					// recipients A and B give "A; B; ".
					for(int i=0; i<to.size(); i++) {
						toNames.append(to.getJSONObject(i).getString("name"));
						toNames.append("; ");
					}
					item.put("receiversName", toNames.toString());
					// A message whose type matches no case is left out of the list entirely.
					switch (msg.msgType) {
						case 1: // 消息-文本
							data.add(list.parse(item, R.layout.broadcast_msg_text));
							break;
						case 2: // 消息-音频
							data.add(list.parse(item, R.layout.broadcast_msg_audio));
							break;
						case 3: // 消息-图片
							data.add(list.parse(item, R.layout.broadcast_msg_img));
							break;
						case 4: // 消息-视频
							data.add(list.parse(item, R.layout.broadcast_msg_video));
							break;
						case 5: // 消息-文件
							data.add(list.parse(item, R.layout.broadcast_msg_file));
							break;
						case 7: // 消息-好友
							data.add(list.parse(item, R.layout.broadcast_msg_friend));
							break;
						case 8: // 消息-位置
							data.add(list.parse(item, R.layout.broadcast_msg_location));
							break;
						case 9: // 消息-项目
							data.add(list.parse(item, R.layout.broadcast_msg_project));
							break;
						case 10: // 消息-公司
							data.add(list.parse(item, R.layout.broadcast_msg_company));
							break;
					}
				}
				return data;
			}

			@Override
			public void onPostExecute(Object item) {
				CommonAdapter adapter = list.getAdapter();
				// Scrolls to the bottom only when the list was empty before this load. For
				// example, a first load of 5 rows selects position 4, while later reloads keep the
				// user's position.
				boolean needDown = adapter.getCount() == 0;
				adapter.clear(false);
				// The cast relies on doInBackground always returning a List of ListItem.
				adapter.addItems((List<JListView.ListItem>)item, true);
				if(needDown)
					list.setSelection(adapter.getCount() - 1);
			}
		};
		TaskUtil.execute(this, null, listener);
	}

	/**
	 * 事件：发送新通知
	 */
	public void sendNewMsg(View v) {
		ForwardActivity.startActivity(this, null, new ForwardActivity.Listener() {
			@Override
			public void onSelected(JSONArray friends) {
				// The chosen recipients become the target list of a new broadcast chat.
				BroadcastChatActivity.startActivity(BroadcastActivity.this, friends);
			}
		});
	}
}
