/*
 * Process-wide static holders for the chosen Bluetooth device, its presence and connection flags,
 * and the playlist callbacks that DSLVFragment reads.
 */
package com.melvovan.gallatro.glowballs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

public class GMTApplication extends Application
{
	public static BluetoothDevice gMTDevice = null;
	public static boolean isDevicePresent = false;
	public static boolean isDeviceConnect = false;
	/**
	 * Must be set before a DSLVFragment's activity is created, because the fragment copies these
	 * values at that point.
	 */
	public static DSLVFragment.SetOnItemDelete setOnItemDelete;
	public static DSLVFragment.SetOnItemDrop setOnItemDrop;
}
