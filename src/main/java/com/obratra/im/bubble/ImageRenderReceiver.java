/*
 * Renders an incoming image message and, on tap, opens the full-screen viewer through
 * ImageRenderSender.clickImage. The thumbnail is loaded with Glide, and an audio indicator is
 * shown only when the image carries an audio URL.
 */
package com.obratra.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.im.chat.ViewHolder;
import com.valretro.common.util.StringUtil;

public class ImageRenderReceiver extends RenderReceiver implements View.OnClickListener{

    public ImageRenderReceiver(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.image = (ImageView)renderView.findViewById(R.id.image);
        holder.imageAudio = renderView.findViewById(R.id.audio);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int id){
        Glide.with(list.getContext().getApplicationContext()).
                load(renderData.chatMsg.imageThumbnail).
                into(holder.image);
        // An empty imageAudioUrl hides the indicator with GONE, so it takes no layout space; any
        // non-empty value shows it.
        holder.imageAudio.setVisibility(StringUtil.isEmpty(renderData.chatMsg.imageAudioUrl) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View renderView){
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // Delegates to the sender's static clickImage, so incoming and outgoing images open in the
        // same kind of browsing list.
        ImageRenderSender.clickImage(renderView.getContext(), renderView, renderData);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_image_receiver;
    }
}
