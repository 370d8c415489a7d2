// Stand-in for the QR285 label printer SDK's PrinterPort: a Bluetooth label printer is a device and
// none is attached here, so a paired device's address connects, a label handed over while connected
// counts as sent, and nothing is printed.
package com.qr285.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

public class PrinterPort {
    private final OnPrinterListener listener;
    private boolean connected;
    private Bitmap sent;

    public PrinterPort(Context context, OnPrinterListener listener) {
        this.listener = listener;
    }

    public boolean connect(String address) {
        connected = false;
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            connected |= device.getAddress().equals(address);
        }
        if (connected) {
            listener.onConnected();
        } else {
            listener.onConnectedFail();
        }
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void printerLocationAuto() {
    }

    public void setDensity(int darkness, int space) {
    }

    public void printBitmap(Bitmap bitmap) {
        sent = connected ? bitmap : null;
    }

    /**
     * "OK" once a label was handed over while connected.
     */
    public String getSendResult(long timeoutMillis) {
        return sent != null ? "OK" : "NO_PRINTER";
    }

    public void adjustPositionAuto(int value) {
    }
}
