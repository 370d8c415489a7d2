/*
 * Renders an incoming company-card bubble. The logo, name and type come straight from the ChatMsg
 * fields, and tapping the bubble opens CompanyJoinActivity for the message's companyId.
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
import com.obratra.company.CompanyJoinActivity;
import com.obratra.im.chat.ViewHolder;

public class CompanyRenderReceiver extends RenderReceiver implements View.OnClickListener{
    public CompanyRenderReceiver(ListView list, ChatEditView editView) {
        super(list, editView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View bubbleView) {
        holder.companyLogo = bubbleView.findViewById(R.id.companyLogo);
        holder.companyName = bubbleView.findViewById(R.id.companyName);
        holder.companyType = bubbleView.findViewById(R.id.companyType);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int position) {
        // Glide is bound to the application context rather than the list's activity, so the image
        // load follows the application's lifecycle, not the screen's.
        Glide.with(list.getContext().getApplicationContext()).load(renderData.chatMsg.companyLogo).into(holder.companyLogo);
        holder.companyName.setText(renderData.chatMsg.companyName);
        holder.companyType.setText(renderData.chatMsg.companyType);
    }

    @Override
    public void onClick(View v) {
        // The row position comes from the bubble's tag and selects the RenderData. The clicked
        // view's context is cast to Activity to start the join screen.
        int position = (int) v.getTag();
        RenderData renderData = (RenderData) list.getAdapter().getItem(position);
        CompanyJoinActivity.startActivity((Activity) v.getContext(), renderData.chatMsg.companyId);
    }

    @Override
    public int getLayout() {
        return R.layout.chat_msg_company_receiver;
    }
}
