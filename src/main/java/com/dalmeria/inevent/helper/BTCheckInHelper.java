package com.dalmeria.inevent.helper;

/**
 * Holder for the Bluetooth (beacon) check-in of the event screen. The event screen keeps a field
 * of this type but calls nothing on it; the beacon work itself is done by BeaconService.
 */
public class BTCheckInHelper {
}
