/*
 * Android calls onCreate, which runs init to keep the application context, a main-looper Handler
 * and the adapter, and to listen for bond changes; init must run before connect. connect closes
 * any earlier GATT client, stores the address and wraps the new client in a fresh GattActionQueue,
 * so connect must come before any read, write or notification call. The GATT callback passes each
 * event to every registered listener and starts service discovery once the link is up. After each
 * read, write and descriptor write it tells the queue that the current action is done.
 */
package com.ixmezo.melodysmart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the GATT connection to one device. Connection, GATT and bond events go to every registered
 * BLEListener; reads, writes and notification changes run one at a time through a GattActionQueue.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Hands in-process clients this very instance, so they call its methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * A copy-on-write list lets a listener register or unregister while an event is being handed
	 * out, without a ConcurrentModificationException, even when callbacks and registrations run on
	 * different threads.
	 */
	private final List<BLEListener> listeners = new CopyOnWriteArrayList<BLEListener>();
	private Context mContext;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * Replaced on every connect and tied to that connection's GATT client; null until the first
	 * connect.
	 */
	private GattActionQueue mActionQueue;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		init(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The application context is kept rather than the caller's, and the Handler runs on the main
	 * looper that the action queue is given.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mHandler = new Handler(context.getMainLooper());
		mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// The filter covers bond changes of every device; bondStateReceiver keeps only those of
		// the connected address.
		mContext.registerReceiver(bondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	public void registerListener(BLEListener listener) {
		// A null or already registered listener is ignored, so each listener gets each event once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(BLEListener listener) {
		listeners.remove(listener);
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Drops any earlier link, then connects to the device at this address.
	 */
	public boolean connect(String address) {
		// getAdapter can return null, and a null address cannot be connected; both give false
		// before anything is torn down.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// The old client is closed first, so at most one GATT client is ever held.
		close();
		Log.d(TAG, "Connecting to " + address);
		mBluetoothDeviceAddress = address;
		// A true return means only that the attempt began; the result arrives later through
		// onConnectionStateChange.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		// The previous queue, with any actions still waiting in it, is dropped along with the old
		// client.
		mActionQueue = new GattActionQueue(mBluetoothGatt, mHandler);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the client object, unlike close; listeners learn of the drop through
			// onDeviceDisconnected.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public BluetoothGattService getGattService(UUID uuid) {
		// Null before any connect or after close; the list stays empty until discovery ends.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public int getBondState() {
		// BOND_NONE stands in when there is no client, the same default the bond receiver uses.
		return mBluetoothGatt == null ? BluetoothDevice.BOND_NONE : mBluetoothGatt.getDevice().getBondState();
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Queued, not sent at once; the value reaches listeners through onCharacteristicRead when
		// the queue gets to it.
		mActionQueue.add(new GattActionQueue.ReadGattAction(characteristic));
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		mActionQueue.add(new GattActionQueue.WriteGattAction(characteristic, value));
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Goes through the same queue, so it never overlaps a pending read or write.
		mActionQueue.add(enabled ? new GattActionQueue.EnableNotificationGattAction(characteristic)
				: new GattActionQueue.DisableNotificationGattAction(characteristic));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				for (BLEListener listener : listeners) {
					listener.onDeviceConnected();
				}
				// Discovery starts only after every listener has heard of the connection; its
				// result comes back through onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				for (BLEListener listener : listeners) {
					listener.onDeviceDisconnected();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> services = gatt.getServices();
			// The bond state is read at the same moment as the services, so listeners get both
			// together.
			int bondState = gatt.getDevice().getBondState();
			for (BLEListener listener : listeners) {
				listener.onServicesDiscovered(services, bondState, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			for (BLEListener listener : listeners) {
				listener.onCharacteristicRead(characteristic, status);
			}
			// Listeners go first, and only then may the queue move on, so the next action never
			// starts before this result is handled.
			mActionQueue.actionFinished();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			for (BLEListener listener : listeners) {
				listener.onCharacteristicWrite(characteristic, status);
			}
			mActionQueue.actionFinished();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are not queued actions, so the queue is not told anything here.
			for (BLEListener listener : listeners) {
				listener.onCharacteristicChanged(characteristic);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Any value except the disable value counts as enabled, so both the notification and
			// the indication enable values give true.
			boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			for (BLEListener listener : listeners) {
				listener.onDescriptorWrite(descriptor, status, enabled);
			}
			mActionQueue.actionFinished();
		}
	};

	/**
	 * Only the device this service connected to is reported.
	 */
	private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Before any connect the stored address is null, so equals fails and no bond event is
			// reported.
			if (device == null || !device.getAddress().equals(mBluetoothDeviceAddress)) {
				return;
			}
			// A missing state extra reads as BOND_NONE.
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			for (BLEListener listener : listeners) {
				listener.onBondStateChanged(state);
				// Each listener hears onDeviceBonded right after its own onBondStateChanged,
				// before the next listener hears either.
				if (state == BluetoothDevice.BOND_BONDED) {
					listener.onDeviceBonded();
				}
			}
		}
	};
}
