// Stand-in for ShareSDK's Platform: sharing services are not rebuilt, so share() only logs what it
// was given.
package cn.sharesdk.framework;

import android.util.Log;

public class Platform {

    public static final int SHARE_WEBPAGE = 4;

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    public void share(ShareParams sp) {
        Log.i("ShareSDK", name + " <- " + sp.title + " " + sp.url);
    }

    public static class ShareParams {
        int shareType;
        String title, text, url, imageUrl;

        public void setShareType(int shareType) { this.shareType = shareType; }
        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setUrl(String url) { this.url = url; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    }
}
