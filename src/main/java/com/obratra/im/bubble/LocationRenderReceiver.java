/*
 * Renders an incoming location message as a name and an address, and opens the map screen on tap.
 * fillRenderView binds the two text views and registers this object as the bubble's click
 * listener. updateReceiverUI writes the stored name and address into them. onClick rebuilds a map
 * Location from the message's name, latitude and longitude.
 */
package com.obratra.im.bubble;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obratra.R;
import com.obratra.app.comp.ChatEditView;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.im.chat.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class LocationRenderReceiver extends RenderReceiver implements View.OnClickListener{

    public LocationRenderReceiver(ListView list, ChatEditView chatEditView){
        super(list, chatEditView);
    }

    @Override
    public void fillRenderView(ViewHolder holder, View renderView){
        holder.locationName = (TextView)renderView.findViewById(R.id.locationName);
        holder.locationAddress = (TextView)renderView.findViewById(R.id.locationAddress);
        holder.bubble.setOnClickListener(this);
    }

    @Override
    public void updateReceiverUI(ViewHolder holder, RenderData renderData, int id){
        holder.locationName.setText(renderData.chatMsg.locationName);
        holder.locationAddress.setText(renderData.chatMsg.locationAddress);
    }

    @Override
    public void onClick(View renderView){
        // The bubble's tag must hold the adapter position as an Integer; it selects the RenderData
        // of the tapped message.
        int id = (int)renderView.getTag();
        RenderData renderData = (RenderData)list.getAdapter().getItem(id);
        // 打开小地图展示
        MapViewActivity.Location location = new MapViewActivity.Location(renderData.chatMsg.locationName,
                renderData.chatMsg.locationLatitude, renderData.chatMsg.locationLongitude);
        // MapViewActivity takes a list of locations, so the single point is wrapped in a
        // one-element list.
        List<MapViewActivity.Location> locationList = new ArrayList<>(1);
        locationList.add(location);
        MapViewActivity.startActivity(renderView.getContext(), locationList);
    }

    @Override
    public int getLayout(){
        return R.layout.chat_msg_location_receiver;
    }
}
