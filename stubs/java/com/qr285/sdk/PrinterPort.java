// Stand-in for the QR285 label printer SDK's PrinterPort: a Bluetooth label printer is a device,
// none is attached here, so connecting fails and nothing is printed or sent.
package com.qr285.sdk;

import android.content.Context;
import android.graphics.Bitmap;

public class PrinterPort {
    private final OnPrinterListener listener;

    public PrinterPort(Context context, OnPrinterListener listener) {
        this.listener = listener;
    }

    public boolean connect(String address) {
        listener.onConnectedFail();
        return false;
    }

    public void disconnect() {
    }

    public void printerLocationAuto() {
    }

    public void setDensity(int darkness, int space) {
    }

    public void printBitmap(Bitmap bitmap) {
    }

    /**
     * Never "OK": nothing was sent.
     */
    public String getSendResult(long timeoutMillis) {
        return "NO_PRINTER";
    }

    public void adjustPositionAuto(int value) {
    }
}
