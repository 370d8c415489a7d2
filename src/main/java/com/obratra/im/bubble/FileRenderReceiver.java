/*
 * Renders incoming file bubbles with the file name and an icon that Util.getFileIcon picks from
 * the file URL. A tap opens the file through FileRenderSender.openFile, which sends http URLs to
 * the download screen and opens other paths in a system app.
 */
package com.obratra.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.util.Util;
import com.obratra.im.chat.ViewHolder;

public class FileRenderReceiver extends RenderReceiver implements View.OnClickListener {
    public FileRenderReceiver(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.fileIcon = bubbleView.findViewById(R.id.fileIcon);
        holder.filename = bubbleView.findViewById(R.id.filename);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int position) {
        holder.filename.setText(renderData.chatMsg.fileName);
        holder.fileIcon.setImageResource(Util.getFileIcon(renderData.chatMsg.fileUrl));
    }

    @Override
    public void onClick(View v) {
        // The position stored in the bubble's tag indexes the adapter to get this row's
        // RenderData.
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        FileRenderSender.openFile(v, renderData.chatMsg);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_file_receiver;
    }
}
