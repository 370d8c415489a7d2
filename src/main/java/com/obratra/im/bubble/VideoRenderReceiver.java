/*
 * Renders an incoming video message as a thumbnail loaded with Glide. A tap on the bubble opens
 * VideoPlayerActivity with that message's thumbnail and video URLs.
 */
package com.obratra.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.im.chat.ViewHolder;

public class VideoRenderReceiver extends RenderReceiver implements View.OnClickListener {

	public VideoRenderReceiver(ListView list, ChatEditView chatEditView) {
		super(list, chatEditView);
	}

	@Override
	public void fillRenderView(ViewHolder holder, View v) {
		holder.videoThumbnail = (ImageView) v.findViewById(R.id.image);
		holder.bubble.setOnClickListener(this);
	}

	@Override
	public void updateReceiverUI(final ViewHolder holder, final RenderData renderData, int position) {
		// Glide is given the application context, so the load is not bound to the activity's
		// lifecycle.
		Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.videoThumbnail).into(holder.videoThumbnail);
	}

	@Override
	public void onClick(View v) {
		// One listener serves every row, so the bubble's tag is how it finds the clicked message;
		// that tag must hold the row's adapter position as an Integer.
		int position = (Integer) v.getTag();
		RenderData renderData = (RenderData) list.getAdapter().getItem(position);
		VideoPlayerActivity.startActivity(v.getContext(), v, renderData.chatMsg.videoThumbnail, renderData.chatMsg.videoUrl);
	}

	@Override
	public int getLayout() {
		return R.layout.chat_msg_video_receiver;
	}

}
