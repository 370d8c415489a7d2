/*
 * Renders an incoming project-share message with the project's logo, name and type, and opens the
 * project join screen when the bubble is tapped. fillRenderView binds the three views and
 * registers this object as the bubble's click listener. updateReceiverUI fills them from the
 * message. onClick looks up the tapped message through the list adapter to get its project id.
 */
package com.obratra.im.bubble;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.im.chat.ViewHolder;
import com.obratra.project.ProjectJoinActivity;

public class ProjectRenderReceiver extends RenderReceiver implements View.OnClickListener{

    public ProjectRenderReceiver(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.projectLogo = (ImageView)renderView.findViewById(R.id.projectLogo);
        holder.projectName = (TextView)renderView.findViewById(R.id.projectName);
        holder.projectType = (TextView)renderView.findViewById(R.id.projectType);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int id){
        // The logo is loaded with the application context, so the request follows the
        // application's lifecycle rather than the activity's.
        Glide.with(list.getContext().getApplicationContext()).
                load(renderData.chatMsg.projectLogo).
                into(holder.projectLogo);
        holder.projectName.setText(renderData.chatMsg.projectName);
        holder.projectType.setText(renderData.chatMsg.projectType);
    }

    @Override
    public void onClick(View renderView){
        // The tag must be an Integer adapter position; a missing tag makes the unboxing cast
        // throw.
        int id = (int)renderView.getTag();
        // The view's context is cast to Activity for ProjectJoinActivity, so the list must be
        // hosted in an Activity or the cast throws.
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // 打开项目加入页
        ProjectJoinActivity.startActivity((Activity)renderView.getContext(), renderData.chatMsg.projectId);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_project_receiver;
    }
}
