/*
 * Callback contract for one download's progress and outcome; onStart and onFailed default to doing
 * nothing.
 */
package com.valretro.common.download;

public abstract class DownloadListener {

    public abstract void onComplete();

    public abstract void onPercentChange(int percent);

    public void onStart(){

    }

    public void onFailed(){

    }

}
