package com.gmt.controller;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Stand-in part of the GMT controller: Robolectric's Bluetooth adapter, with each LE scan that
 * starts hearing the controller's advertisement while the controller is switched on.
 */
@Implements(BluetoothAdapter.class)
public class GmtAdvertising extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
		boolean started = super.startLeScan(serviceUuids, callback);
		if (GmtController.current != null) {
			GmtController.current.advertiseTo(callback);
		}
		return started;
	}
}
