package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Receives the link, GATT and bond events that BluetoothLeService forwards. Every callback does
 * nothing here, so subclasses override only the ones they need.
 */
public abstract class BLEListener {
	protected void onDeviceConnected() {
	}

	protected void onDeviceDisconnected() {
	}

	protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
	}

	protected void onBondStateChanged(int state) {
	}

	protected void onDeviceBonded() {
	}

	protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
	}

	protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
	}

	protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}

	protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status, boolean enabled) {
	}
}
