/*
 * Listener contract with two hooks: one when the webapp file has loaded and one when it has run.
 */
package com.webapp.core;

public interface OnWebappViewListener {

    // Webapp文件加载完调用
    public void onLoad(WebappView webappView);

    // webapp文件执行完调用
    public void onFinish(WebappView webappView, boolean result);

}
