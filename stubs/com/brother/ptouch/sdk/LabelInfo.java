/*
 * Stand-in for the label printer SDK's label list (see Printer): the two 62 mm rolls.
 */
package com.brother.ptouch.sdk;

public class LabelInfo {

    public enum QL700 { W62, W62RB }
}
