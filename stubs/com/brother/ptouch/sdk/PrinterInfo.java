/*
 * Stand-in for the label printer SDK's print settings (see Printer).
 */
package com.brother.ptouch.sdk;

/**
 * The enums here keep only a few values, where the SDK's list many more models and error codes.
 */
public class PrinterInfo {

    public Model printerModel;
    public Port port;
    public PaperSize paperSize;
    public Orientation orientation;
    public VAlign valign;
    public Align align;
    public PrintMode printMode;
    public int labelMargin;
    public int numberOfCopies;
    public String ipAddress;
    public String macAddress;
    public int labelNameIndex;
    public boolean isAutoCut;

    public enum Model { QL_820NWB }

    public enum Port { NET, BLUETOOTH }

    public enum PaperSize { CUSTOM }

    public enum Orientation { PORTRAIT, LANDSCAPE }

    public enum VAlign { MIDDLE }

    public enum Align { CENTER }

    public enum PrintMode { FIT_TO_PAPER }

    public enum ErrorCode { ERROR_NONE, ERROR_CONNECT_SOCKET_FAILED, ERROR_WRONG_LABEL }
}
