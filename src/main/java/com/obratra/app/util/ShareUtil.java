/*
 * Shares a web link, with title, description and icon, through ShareSDK. Given a channel name it
 * shares straight away; otherwise it shows a list dialog of labels and maps the picked position to
 * the platform name at the same index. For that reason Labels and Platforms must stay in step.
 * Every path ends in shareTo, which builds the webpage ShareParams.
 */
package com.obratra.app.util;

import android.app.Activity;

import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a link through ShareSDK, to a platform the user picks or the caller names.
 */
public class ShareUtil {

    /**
     * Labels and ShareSDK platform names, in the same order.
     */
    private static final String[] Labels = {"微信好友", "微信朋友圈", "QQ", "新浪微博", "邮件"};
    /**
     * Platforms[i] is the platform for Labels[i]; adding a platform means adding to both arrays at
     * the same position.
     */
    private static final String[] Platforms = {"Wechat", "WechatMoments", "QQ", "SinaWeibo", "Email"};

    public static void share(Activity activity, String title, String content, String url) {
        // No icon and no channel, so this overload always shows the picker.
        share(activity, title, content, url, null, null);
    }

    /**
     * channel is a ShareSDK platform name; without one the user picks the platform.
     */
    public static void share(Activity activity, final String title, final String descr, final String url, final String iconUrl, String channel) {
        // A non-empty channel skips the dialog and goes straight to that platform name.
        if (!StringUtil.isEmpty(channel)) {
            shareTo(channel, title, descr, url, iconUrl);
            return;
        }
        DialogUtil.list(activity, "分享到", Labels, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int position, String value) {
                // Only the position is used; the label text in value is not read.
                shareTo(Platforms[position], title, descr, url, iconUrl);
            }
        });
    }

    private static void shareTo(String platformName, String title, String descr, String url, String iconUrl) {
        Platform.ShareParams sp = new Platform.ShareParams();
        // Always a webpage share, so the url is what the platform shares, with title, text and
        // image around it.
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setText(descr);
        sp.setUrl(url);
        sp.setImageUrl(iconUrl);
        ShareSDK.getPlatform(platformName).share(sp);
    }
}
