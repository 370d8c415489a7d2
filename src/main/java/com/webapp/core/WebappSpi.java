/*
 * Contract the client app implements and hands to WebappContext.init. It supplies the version list
 * URL, the native bridge object, the dev-mode flag, the reload layout ids, a way to open links,
 * and metadata for each webapp.
 */
package com.webapp.core;

import android.content.Context;

import com.webapp.bridge.PlusNative;

public interface WebappSpi {

    //由客户端WebappSpi实现类 控制更新地址
    public String getVersionPackageUrl(Context context);// 返回网页或web应用缓存数据包路径文件地址

    public PlusNative getPlusNative(); //供h5调用java pn为PlusNative的子类 由客户端继承 并各自实现相应方法

    public boolean isDev();//是否开发模式

    public int[] getReloadLayout(Context context);//获得重新加载页面布局 [0]布局id [1]按钮id

    public void openWebPage(Context context, String url);//打开链接

    public WebappMetadata getWebappMetadata(String webappUrl);//获取本地webapp的 描述信息
}
