/*
 * Sends short text commands on one characteristic of the Melody service and hands each
 * notification on it, as raw bytes, to registered listeners. bind registers an internal BLE
 * listener with the service and unbind removes it.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RemoteCommandsService extends LEService {
	protected static final UUID	UUID_REMOTE_COMMANDS = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");
	protected List<Listener> listeners = new ArrayList<Listener>();
	
	private BLEListener bleListener = new BLEListener() {
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(UUID_REMOTE_COMMANDS)) {
				for (Listener listener : listeners) {
					listener.handleReply ( characteristic.getValue() );
				}
			}
		}
	};

	public boolean send(String data) {
		boolean okay = false;
		BluetoothGattCharacteristic c = mGattService.getCharacteristic(UUID_REMOTE_COMMANDS);
		// Up to 19 characters, so with the appended carriage return a single-byte string is 20
		// bytes; longer input or a missing characteristic sends nothing and returns false.
		if (data.length() <= 19 && c != null) {
			data += "\r";
			mBluetoothLeService.writeCharacteristic(c, data.getBytes());
			okay = true;
		}

		return okay;
	}

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return UUID_REMOTE_COMMANDS;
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
		// getListeners returns the same list, so removal affects registered listeners.
		List<? extends ServiceListener> listeners = getListeners();
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	protected void bind(BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(bleListener);
	}

	@Override
	protected void unbind() {
		// Calling unbind before bind does nothing.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(bleListener);
			super.unbind();
		}
	}

	public interface Listener extends ServiceListener {
		public void handleReply (byte[] reply);
	}
}
