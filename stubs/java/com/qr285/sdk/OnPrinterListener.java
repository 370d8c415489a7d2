// Stand-in for the QR285 label printer SDK's OnPrinterListener (the printer is a device; see
// PrinterPort): the connection events.
package com.qr285.sdk;

public interface OnPrinterListener {
    void onConnected();

    void onConnectedFail();

    void ondisConnected();

    void ondisConnectedFail();

    void onAbnormaldisconnection();

    void onsateOFF();

    void onsateOn();
}
