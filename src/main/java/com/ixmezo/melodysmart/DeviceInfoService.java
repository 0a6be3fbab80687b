/*
 * Reads the standard Bluetooth Device Information characteristics of a connected peripheral and
 * caches their values. A caller asks for one field with read(), which issues a GATT read through
 * the bound BluetoothLeService only when the peripheral has that characteristic. The result
 * arrives later in infoBleListener, which maps the characteristic UUID back to an INFO_TYPE,
 * decodes the bytes, notifies every registered Listener and then stores the value in the info map.
 * bind() and unbind() attach and detach that internal listener, so results arrive only while the
 * service is bound.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceInfoService extends LEService {
	/**
	 * Standard short IDs of the Device Information service and of its eight characteristics, one
	 * per INFO_TYPE field.
	 */
	protected final static UUID UUID = getFullUuid("180a");
	protected final static UUID CHAR_UUID_MANUF_NAME = getFullUuid("2a29");
	protected final static UUID CHAR_UUID_MODEL_NUMBER = getFullUuid("2a24");
	protected final static UUID CHAR_UUID_SERIAL_NUMBER = getFullUuid("2a25");
	protected final static UUID CHAR_UUID_HW_REV = getFullUuid("2a26");
	protected final static UUID CHAR_UUID_FW_REV = getFullUuid("2a27");
	protected final static UUID CHAR_UUID_SW_REV = getFullUuid("2a28");
	protected final static UUID CHAR_UUID_SYSTEM_ID = getFullUuid("2a23");
	protected final static UUID CHAR_UUID_PNP_ID = getFullUuid("2a50");

	/**
	 * NONE stands for a characteristic outside these eight fields; read(NONE) does nothing, and
	 * NONE is never reported to listeners or stored.
	 */
	public enum INFO_TYPE {
		MANUFACTURER_NAME,
		MODEL_NUMBER,
		SERIAL_NUMBER,
		HARDWARE_REV,
		FIRMWARE_REV,
		SOFTWARE_REV,
		SYSTEM_ID,
		PNP_ID,
		NONE
	};


	public interface Listener extends ServiceListener {
		public void onInfoRead(final INFO_TYPE type, String value);
	}

	/**
	 * Holds the last value received for each field, and a later read of the same field overwrites
	 * it. getInfo() returns this same map object.
	 */
	protected HashMap<INFO_TYPE, String> info = new HashMap<INFO_TYPE, String>();
	protected List<Listener> listeners = new ArrayList<Listener>();


	public HashMap<INFO_TYPE, String> getInfo() {
		return info;
	}

	/**
	 * Only starts a read, and the value comes back asynchronously through infoBleListener. The
	 * call returns silently when the service is not bound or the peripheral lacks the
	 * characteristic, and in those cases no callback follows.
	 */
	public void read(INFO_TYPE what) {
		if(mBluetoothLeService == null || mGattService == null) return;

		switch (what) {
			case MANUFACTURER_NAME:
				if(mGattService.getCharacteristic(CHAR_UUID_MANUF_NAME) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_MANUF_NAME));
				break;
			case MODEL_NUMBER:
				if(mGattService.getCharacteristic(CHAR_UUID_MODEL_NUMBER) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_MODEL_NUMBER));
				break;
			case SERIAL_NUMBER:
				if(mGattService.getCharacteristic(CHAR_UUID_SERIAL_NUMBER) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_SERIAL_NUMBER));
				break;
			case HARDWARE_REV:
				if(mGattService.getCharacteristic(CHAR_UUID_HW_REV) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_HW_REV));
				break;
			case FIRMWARE_REV:
				if(mGattService.getCharacteristic(CHAR_UUID_FW_REV) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_FW_REV));
				break;
			case SOFTWARE_REV:
				if(mGattService.getCharacteristic(CHAR_UUID_SW_REV) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_SW_REV));
				break;
			case SYSTEM_ID:
				if(mGattService.getCharacteristic(CHAR_UUID_SYSTEM_ID) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_SYSTEM_ID));
				break;
			case PNP_ID:
				if(mGattService.getCharacteristic(CHAR_UUID_PNP_ID) != null)
					mBluetoothLeService.readCharacteristic(mGattService.getCharacteristic(CHAR_UUID_PNP_ID));
				break;
			default:
				break;
		}
	}


	@Override
	protected void bind(BluetoothLeService bluetoothService) {
		super.bind(bluetoothService);
		// Without this registration, read results from the BLE service would never reach the
		// mapping code below.
		bluetoothService.registerListener(infoBleListener);
	}

	@Override
	protected void unbind() {
		// Unbinding a service that was never bound does nothing, and that includes skipping
		// super.unbind().
		if(mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(infoBleListener);
			super.unbind();
		}
	}

	protected BLEListener infoBleListener = new BLEListener() {
		@Override
		protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			// Failed reads are dropped, so listeners hear nothing for them. Successful reads share
			// the decoding path used for changed values.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				onCharacteristicChanged(characteristic);
			}
		};

		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(characteristic);
			final INFO_TYPE type;
			final String data;
			UUID uuid = characteristic.getUuid();
			// The text fields are decoded as strings from offset 0. System ID and PnP ID are
			// binary, so their raw bytes go through bytesToHex instead.
			if( uuid.equals(CHAR_UUID_MANUF_NAME)) {
				type = INFO_TYPE.MANUFACTURER_NAME;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_MODEL_NUMBER) ) {
				type = INFO_TYPE.MODEL_NUMBER;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_SERIAL_NUMBER) ) {
				type = INFO_TYPE.SERIAL_NUMBER;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_HW_REV) ) {
				type = INFO_TYPE.HARDWARE_REV;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_FW_REV) ) {
				type = INFO_TYPE.FIRMWARE_REV;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_SW_REV) ) {
				type = INFO_TYPE.SOFTWARE_REV;
				data = characteristic.getStringValue(0);
			} else if( uuid.equals(CHAR_UUID_SYSTEM_ID) ) {
				type = INFO_TYPE.SYSTEM_ID;
				data = bytesToHex(characteristic.getValue());
			} else if( uuid.equals(CHAR_UUID_PNP_ID) ) {
				type = INFO_TYPE.PNP_ID;
				data = bytesToHex(characteristic.getValue());
			} else {
				type = INFO_TYPE.NONE;
				data = null;
			}

			// Listeners are told before the map is updated, so inside onInfoRead getInfo() still
			// holds the previous value for that field.
			if(type != INFO_TYPE.NONE) {
				for(Listener l : listeners) {
					l.onInfoRead(type, data);
				}
				info.put(type, data);
			}

		};
	};

	public void registerListener(Listener listener) {
		// Null and duplicate registrations are ignored, so each listener gets one callback per
		// value.
		if(listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(Listener listener) {
		if(listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	protected UUID getUUID() {
		return UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		// This service names no notification characteristic; its values come from explicit read()
		// calls.
		return null;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}
}
