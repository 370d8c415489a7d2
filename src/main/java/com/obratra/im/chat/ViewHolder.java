/*
 * Plain holder of public view references with no behaviour; callers assign and read the fields
 * directly, and any field a row does not use stays null.
 */
package com.obratra.im.chat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder{

    /**
     * Avatar and name fields for a person or group.
     */
    public FrameLayout headPanel;
    public ImageView head;
    public TextView groupNickname;
    public TextView friendNickname;
    public TextView friendMobile;
    public ImageView friendHead;

    /**
     * Company and project card fields.
     */
    public ImageView companyLogo;
    public TextView companyName;
    public TextView companyType;
    public ImageView projectLogo;
    public TextView projectName;
    public TextView projectType;

    /**
     * Message bubble fields for send state and for text, image, file, video, location and audio
     * content.
     */
    public View bubble;
    public TextView progress;
    public TextView status;
    public TextView tip;
    public TextView text;
    public ImageView image;
    public ImageView fileIcon;
    public TextView filename;
    public ImageView videoThumbnail;
    public TextView locationName;
    public TextView locationAddress;
    public ProgressBar progressBar;
    public View imageAudio;
    public ImageView audioPlay;
    public TextView audioViewLength;
    public TextView audioDot;
    public TextView audioSeconds;
}
