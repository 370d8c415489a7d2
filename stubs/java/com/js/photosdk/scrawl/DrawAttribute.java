// Stand-in for the photo SDK's scrawl DrawAttribute: the tools of DrawingBoardView.
package com.js.photosdk.scrawl;

public class DrawAttribute {

    public enum DrawStatus {
        PEN_WATER, PEN_ERASER
    }
}
