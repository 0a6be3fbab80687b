/*
 * Bridges the Melody service's data characteristic to DataService.Listener objects. bind hands the
 * LEService its BluetoothLeService and registers a private BLEListener there; that listener passes
 * the value of each changed data characteristic to every Listener. send looks the characteristic
 * up in the discovered service and queues a write, so bind and discovery must come first. unbind
 * removes the private listener before the base class lets go of the service.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Melody service's data characteristic: commands are written to it and replies arrive as
 * notifications on it.
 */
public class DataService extends LEService {
	protected List<Listener> listeners = new ArrayList<Listener>();

	private BLEListener bleListener = new BLEListener() {
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			// Notifications of any other characteristic on the same link are ignored here.
			if (characteristic.getUuid().equals(MelodySmartDevice.CHAR_UUID_DATA)) {
				for (Listener listener : listeners) {
					listener.onReceived(characteristic.getValue());
				}
			}
		}
	};

	/**
	 * Writes nothing while the service has not been discovered.
	 */
	public void send(byte[] data) {
		if (mGattService != null) {
			BluetoothGattCharacteristic c = mGattService.getCharacteristic(MelodySmartDevice.CHAR_UUID_DATA);
			if (c != null) {
				// The write is queued in BluetoothLeService; its outcome goes to BLEListeners
				// through onCharacteristicWrite, never to DataService listeners.
				mBluetoothLeService.writeCharacteristic(c, data);
			}
		}
	}

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return MelodySmartDevice.CHAR_UUID_DATA;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	public void registerListener(Listener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(Listener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	protected void bind(BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		// BluetoothLeService ignores a listener that is already registered, so binding twice does
		// not double each reply.
		bluetoothLeService.registerListener(bleListener);
	}

	@Override
	protected void unbind() {
		// The guard makes a second unbind, or an unbind without a bind, do nothing.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(bleListener);
			super.unbind();
		}
	}

	public interface Listener extends ServiceListener {
		public void onReceived(byte[] data);
	}
}
