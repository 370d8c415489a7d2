/*
 * Renders incoming voice-message bubbles. fillRenderView binds the bubble's views into the shared
 * ViewHolder and makes this object the bubble's click handler. updateReceiverUI redraws the
 * duration, length bar, unread dot and play icon from the RenderData. A click marks the message
 * read and hands playback to AudioRenderSender.playAudio, whose static bubble-width and playback
 * code both audio sides share.
 */
package com.obratra.im.bubble;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.entity.ChatMsg;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.ui.CommonAdapter;

public class AudioRenderReceiver extends RenderReceiver implements View.OnClickListener {

    public AudioRenderReceiver(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.audioPlay = bubbleView.findViewById(R.id.play);
        holder.audioSeconds = bubbleView.findViewById(R.id.seconds);
        holder.audioViewLength = bubbleView.findViewById(R.id.view_length);
        holder.audioDot = bubbleView.findViewById(R.id.dot);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int position) {
        // Adds one second before the integer division, so 0 ms shows 1, 2300 ms shows 3 and
        // exactly 2000 ms also shows 3.
        int timeSeconds = (int) ((renderData.chatMsg.audioTimeMillis + 1000) / 1000);
        holder.audioSeconds.setText(timeSeconds + "\"");
        AudioRenderSender.setBubbleWidth(list.getContext(), holder, timeSeconds);
        // Only a value of exactly 1 hides the dot; any other value leaves the unread marker
        // visible.
        if (renderData.chatMsg.audioIsReaded == 1) { // 点过
            holder.audioDot.setVisibility(View.GONE);
        } else {
            holder.audioDot.setVisibility(View.VISIBLE);
        }
        if (renderData.isAudioPlaying) {
            holder.audioPlay.setImageResource(R.drawable.audio_left_play);
            ((AnimationDrawable) holder.audioPlay.getDrawable()).start();
        } else {
            holder.audioPlay.setImageResource(R.drawable.audio_left_play3);
        }
    }

    @Override
    public void onClick(View v) {
        // The bubble's tag must hold the row position as an Integer; it indexes the adapter to
        // fetch this row's RenderData.
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        // Only the first play marks the message read. The flag changes in memory and the list
        // refreshes at once to hide the dot, then ChatMsg.setAudioIsRead stores it by msgid.
        if (renderData.chatMsg.audioIsReaded == 0) { // 没点过
            renderData.chatMsg.audioIsReaded = 1;
            ((CommonAdapter) list.getAdapter()).notifyDataSetChanged();
            ChatMsg.setAudioIsRead(renderData.chatMsg.msgid);
        }
        AudioRenderSender.playAudio(list, renderData, true);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_audio_receiver;
    }
}
