package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class I2CService extends LEService {
	protected static final UUID I2C_UUID_DATA = UUID.fromString("eb718970-adca-11e3-aca6-425861b86ab6");
	private static String TAG = I2CService.class.getSimpleName();
	private static byte I2C_READ_BIT = 0x01;

	/*
	 * The listener interface
	 */
	public interface Listener extends ServiceListener{
		public void handleReply(boolean success, byte[] data);
	}
	private BLEListener bleListener = new BLEListener() {
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			if(characteristic.getUuid().equals(I2C_UUID_DATA)) {
				handleReply(characteristic.getValue());
			}
		}
	};

	@Override
	protected void bind(BluetoothLeService bluetoothService) {
		super.bind(bluetoothService);
		bluetoothService.registerListener(bleListener);
	}

	@Override
	protected void unbind() {
		if(mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(bleListener);
			super.unbind();
		}
	}

	protected List<Listener> listeners = new ArrayList<Listener>();


	/*
	 * Sends the specified data to the specified device address
	 */
	public boolean writeData(byte[] data, byte deviceAddress) {
		boolean success = false;
		if(data.length <= 19) {
			byte[] out = new byte[data.length + 1];
			out[0] = deviceAddress;
			System.arraycopy(data, 0, out, 1, data.length);
			send(out);
			success = true;
		}
		return success;	
	}


	/*
	 * Reads 'total' data from device designated by 'deviceAddress'
	 * Executes a write command in advance, to pass the memory address 'address' (in the slave device)
	 * to start reading from.
	 */
	public boolean readData(byte[] address, byte deviceAddress, byte total) {
		boolean success = false;
		if(total <= 19 && address.length <= 18) {
			byte[] out = new byte[address.length + 2];
			out[0] = (byte) (deviceAddress | I2C_READ_BIT);
			out[1] = total;
			System.arraycopy(address, 0, out, 2, address.length);
			send(out);
			success = true;
		}
		return success;
	}


	private void handleReply(byte[] packet) {
		String message = "";
		for(byte b : packet) {
			message += String.format("%02x", b);
		}
		Log.d(TAG, "Received I2C packet: " + message);
		boolean success = false;
		if(packet[0] == 0)
			success = true;
		byte[] data = new byte[packet.length - 1];
		System.arraycopy(packet, 1, data, 0, data.length);
		//Send callback to all listeners
		for(Listener l : listeners) {
			l.handleReply(success, data);
		}
	}

	/*
	 * Used to send a packet to the device
	 */
	public void send(byte[] packet) {
		if(mGattService != null) { // Access BLE service object
			String message = new String();
			for(byte b : packet) {
				message += String.format("%02x", b);
			}
			Log.d(TAG, "Sending I2C packet : " +  message);
			BluetoothGattCharacteristic I2C_characteristic = mGattService.getCharacteristic(I2C_UUID_DATA);
			if(I2C_characteristic != null) {
				mBluetoothLeService.writeCharacteristic(I2C_characteristic, packet);
			}
		}
	}

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}


	@Override
	protected UUID getNotificationsCharacteristic() {
		return I2C_UUID_DATA;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	/*
	 * Registers a new listener. If the listener is already registered, nothing further is done.
	 */
	public void registerListener(Listener listener) {
		if(listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(Listener listener) {
		List<? extends ServiceListener> listeners = getListeners();
		if(listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}


}
