package com.dalmeria.inevent.helper;

import java.util.UUID;

/**
 * The GATT identifiers of the Bluetooth LE badge printer: the service it offers and the
 * characteristic that print jobs are written to.
 */
public class BLE {

    public static final UUID PRINTER_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    public static final UUID PRINTER_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
}
