/*
 * Declares a device name, address and MelodySmartDevice reference, with no methods.
 */
package com.gallatro.classes;

import com.ixmezo.melodysmart.MelodySmartDevice;

public class MelodyManager {
    protected String mDeviceName, mDeviceAddress;
    private MelodySmartDevice melodySmartDevice;

}
