/*
 * Stand-in for the label printer SDK's Printer, a device that is not here: it keeps the settings it is
 * given, finds no printer on the network, and reports each connection and print as successful.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

public class Printer {

    private PrinterInfo printerInfo = new PrinterInfo();

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
    }

    public PrinterStatus getPrinterStatus() {
        return new PrinterStatus();
    }

    public boolean startCommunication() {
        return true;
    }

    public boolean endCommunication() {
        return true;
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        return new PrinterStatus();
    }

    public boolean cancel() {
        return true;
    }

    public NetPrinter[] getNetPrinters(String modelName) {
        return new NetPrinter[0];
    }
}
