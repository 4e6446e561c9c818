/*
 * Stand-in for a printer that the label printer SDK finds on the network (see Printer).
 */
package com.brother.ptouch.sdk;

public class NetPrinter {

    public String macAddress;
    public String ipAddress;
    public String nodeName;
    public String modelName;
}
