/*
 * Renders and sends an outgoing video message. Binding shows the thumbnail and, while an upload
 * runs, a percentage read from the message. send first uploads the thumbnail and then the video to
 * OSS in a background task, writing video progress into the message. A media request then
 * registers both uploaded paths with the server. On success, a second background task caches the
 * local files and stores the server URLs; any failure resets progress and marks the message
 * failed.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.OssService;
import com.obratra.im.chat.MsgRenderUtil;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.socket.Response;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.TaskUtil;

public class VideoRenderSender extends RenderSender implements View.OnClickListener {

	public VideoRenderSender(ListView list, ChatEditView chatEditView) {
		super(list, chatEditView);
	}

	@Override
	public void fillRenderView(ViewHolder holder, View v) {
		holder.progress = (TextView) v.findViewById(R.id.progress);
		holder.videoThumbnail = (ImageView) v.findViewById(R.id.image);
		holder.bubble.setOnClickListener(this);
	}

	@Override
	public void updateSenderUI(final ViewHolder holder, final RenderData renderData, int position) {
		Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.videoThumbnail).into(holder.videoThumbnail);

		int progress = renderData.chatMsg.getProgerss();
		// Only values from 1 to 100 show the label, so 42 shows "42%". send writes 0 after success
		// or failure, which hides the label.
		if (progress > 0 && progress <= 100) {
			holder.progress.setText(progress + "%");
			holder.progress.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void send(final RenderData renderData) {
		// Both object keys are made once, up front, so the same keys name the uploads and the
		// paths sent in the later request.
		final String keyVideoUrl = OssService.getOssPathKey("mp4");
		final String keyVideoThumbnailUrl = OssService.getOssPathKey("jpg");

		TaskUtil.Config config = new TaskUtil.Config();
		config.mask = false;
		TaskUtil.execute((Activity) list.getContext(), config, new TaskUtil.TaskListener() {
			@Override
			public void onPreExecute(TaskUtil.CommonTask task) {
				// Before the upload, the message is prepared, set to sendStatus 1 and redrawn.
				ChatMsg.prepareMsg(renderData.chatMsg);
				renderData.chatMsg.sendStatus = 1;
				MsgRenderUtil.updateBubble(renderData, list);
			}

			@Override
			public Object doInBackground(TaskUtil.CommonTask task) {
				// The thumbnail goes first; if it fails, false is returned and the video is never
				// uploaded.
				boolean ret = OssService.upload(list.getContext(), renderData.chatMsg.videoThumbnail, keyVideoThumbnailUrl);
				if (!ret) {
					return false;
				}
				return OssService.upload(list.getContext(), renderData.chatMsg.videoUrl, keyVideoUrl, new OssService.UploadProgressListener() {
					@Override
					public void onProgress(int progress) {
						// Progress is stored on the message from the upload callback, and the list
						// redraw is posted to the UI through HandlerUtil.
						renderData.chatMsg.setProgress(progress);
						HandlerUtil.updateUI(list.getContext(), new HandlerUtil.Handle() {
							@Override
							public void updateUI(Object... args) {
								((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
							}
						});
					}
				});
			}

			@Override
			public void onPostExecute(Object result) {
				// This unboxing assumes doInBackground returned a Boolean.
				boolean ok = (boolean) result;
				if (ok) {
					JSONArray toArray = new JSONArray();
					JSONObject toObject = new JSONObject();
					toObject.put("toId", renderData.chatMsg.itemId);
					toObject.put("group", renderData.chatMsg.itemType == 2);
					toArray.add(toObject);

					JSONObject params = new JSONObject();
					// The request names the uploads by their OSS paths and adds the thumbnail's
					// width and height.
					params.put("fileId", OssService.getOssPath(keyVideoUrl));
					params.put("previewId", OssService.getOssPath(keyVideoThumbnailUrl));
					params.put("previewWidth", renderData.chatMsg.videoThumbnailWidth);
					params.put("previewHeight", renderData.chatMsg.videoThumbnailHeight);
					params.put("toArray", toArray);

					Http.request((Activity) list.getContext(), "/message/sendMedia/v1", params, new Response() {
						@Override
						public void onSuccess(JSONObject result, String xtra) {
							// As with text, only the first msgArray entry is used, matching the
							// single recipient.
							JSONArray msgArray = result.getJSONArray("msgArray");
							final JSONObject msg = msgArray.getJSONObject(0);

							String message = msg.getString("sendState");
							if ("ok".equals(message)) {
								// The file copies run in a background task, and the bubble is
								// redrawn only afterwards, in onPostExecute.
								TaskUtil.execute((Activity) list.getContext(), new TaskUtil.TaskListener() {
									@Override
									public Object doInBackground(TaskUtil.CommonTask task) {
										String videoUrl = msg.getString("url");
										String previewUrl = msg.getString("previewUrl");
										try {
											// The local video and thumbnail are copied to cache
											// paths derived from the server URLs. A failed copy is
											// only printed, and the message is still updated.
											FileUtil.copyFile(renderData.chatMsg.videoUrl, Constants.url2LocalVideoUrl(list.getContext(), videoUrl), true);
											FileUtil.copyFile(renderData.chatMsg.videoThumbnail, Constants.url2LocalImgUrl(list.getContext(), previewUrl), true);
										} catch (Exception e) {
											e.printStackTrace();
										}

										fillOnSendSuccess(renderData.chatMsg, msg);
										renderData.chatMsg.setProgress(0);
										// From here on, the message points at the server URLs
										// instead of the local files it was sent from.
										renderData.chatMsg.videoUrl = videoUrl;
										renderData.chatMsg.videoThumbnail = previewUrl;
										ChatMsg.update(renderData.chatMsg);
										return null;
									}

									@Override
									public void onPostExecute(Object result) {
										MsgRenderUtil.updateBubble(renderData, list);
									}
								});
							} else {
								// A sendState other than "ok" goes to handleSendState and is then
								// handled like a request failure.
								handleSendState(message, renderData.chatMsg.itemId, renderData.chatMsg.itemType);
								this.onFailed();
							}
						}

						@Override
						public boolean onFailed() {
							// Progress is reset to 0 so the label hides, then sendStatus 3 is
							// saved and the bubble redrawn.
							renderData.chatMsg.setProgress(0);
							renderData.chatMsg.sendStatus = 3;
							ChatMsg.setMsgStatus(renderData.chatMsg);
							MsgRenderUtil.updateBubble(renderData, list);
							return false;
						}
					});
				} else {
					// An upload failure takes the same steps as a request failure.
					renderData.chatMsg.setProgress(0);
					renderData.chatMsg.sendStatus = 3;
					ChatMsg.setMsgStatus(renderData.chatMsg);
					MsgRenderUtil.updateBubble(renderData, list);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The bubble's tag must be its adapter position as an Integer.
		int position = (Integer) v.getTag();
		RenderData renderData = (RenderData) list.getAdapter().getItem(position);
		VideoPlayerActivity.startActivity(v.getContext(), v, renderData.chatMsg.videoThumbnail, renderData.chatMsg.videoUrl);
	}

	@Override
	public int getLayout() {
		return R.layout.chat_msg_video_sender;
	}

}
