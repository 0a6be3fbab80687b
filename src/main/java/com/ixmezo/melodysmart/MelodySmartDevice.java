package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Singleton front end for a Melody Smart device. init() must run before connect, OTAU or scan
 * calls, because they dereference otauManager and bluetoothLeService.
 */
public class MelodySmartDevice {
	public static final String TAG = MelodySmartDevice.class.getSimpleName();

	// singleton
	private static MelodySmartDevice instance = null;

	// mellody smart specific UUIDs
	public final static UUID MELODY_SERVICE_UUID = UUID
			.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
	public final static UUID CHAR_UUID_DATA = UUID
			.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");

	// state variables
	private Handler handler;
	private boolean scanning;
	private boolean rebootedOtau;

	// Melody Smart device variables
	private BluetoothLeService bluetoothLeService;
	private BluetoothGattService mGattService;

	private OtauManager otauManager;
	/**
	 * Held so onDeviceReady can start OTAU after the device has rebooted into OTAU mode.
	 */
	private byte[] fwData;

	private ArrayList<MelodySmartListener> listeners = new ArrayList<MelodySmartListener>();
	private ArrayList<BondingListener> bondingListeners = new ArrayList<BondingListener>();

	// services
	private DataService dataService = new DataService();
	private BatteryService batteryService = new BatteryService();
	private DeviceInfoService deviceInfoService = new DeviceInfoService();
	private I2CService i2cService = new I2CService();
	private RemoteCommandsService remoteCommandsService = new RemoteCommandsService();

	/**
	 * Set once the bootloader reports itself available. startOtau then sends firmware directly
	 * instead of rebooting first.
	 */
	private boolean isRecoverOta = false;
	private boolean isBonding = false;

	// listener for status related changes
	private BLEListener bleListener = new BLEListener() {

		@Override
		protected void onDeviceConnected() {
			// just forward the device connected call to all listeners
			for (MelodySmartListener listener : listeners) {
				listener.onDeviceConnected();
			}
		}

		@Override
		protected void onDeviceDisconnected() {
			// just forward the device disconnected call to all listeners
			for (MelodySmartListener listener : listeners) {
				listener.onDeviceDisconnected();
			}
		}

		@Override
		protected void onServicesDiscovered(List<BluetoothGattService> gattServices, int numGattServices ,int status) {
			// if bonding was successfully finished notify all bonding listeners
			if (isBonding) {
				// Bonding success is reported on the first service discovery after BOND_BONDING,
				// not on BOND_BONDED.
				for (BondingListener listener : bondingListeners) {
					listener.onBondingFinished(true);
				}
				isBonding = false;
			}

			// do not instantiate the Melody service while OTAU is in progress
			if (!otauManager.otauInProgress()) {
				// update local variables and instantiate service if it exists
				for (BluetoothGattService service : gattServices) {
					// While OTAU is running this is skipped, so mGattService keeps its previous
					// value.
					if (service.getUuid().equals(MELODY_SERVICE_UUID)) {
						mGattService = service;
					}
				}
			}
		}

		@Override
		protected void onBondStateChanged(int state) {
			switch (state) {
			case BluetoothDevice.BOND_BONDING:
				// notify all listeners that bonding process has started
				isBonding = true;
				for (BondingListener listener : bondingListeners) {
					listener.onBondingStarted();
				}
				break;
			case BluetoothDevice.BOND_BONDED:
				// handled by service discovered call
				break;
			// Failure is reported only if BOND_BONDING was seen first; a lone BOND_NONE is
			// ignored.
			case BluetoothDevice.BOND_NONE:
				// notify all listeners that bonding wasn't successful
				if (isBonding) {
					for (BondingListener listener : bondingListeners) {
						listener.onBondingFinished(false);
					}
					isBonding = false;
				}
				break;
			default:
			}
		};
	};

	// internal listener for otau events
	private InternalOtauListener internalOtauListener = new InternalOtauListener() {

		@Override
		public void onKeysRead() {
			// notify all listeners that the device can now initiate OTAU again
			// after reading keys
			for (MelodySmartListener listener : listeners) {
				listener.onOtauAvailable();
			}
		};

		@Override
		public void onBootloaderVersionRead(int version) {
			Log.d(TAG, "Got bootloader version " + version);
		};

		// Relies on fwData having been stored by startOtau before the reboot request.
		@Override
		public void onDeviceReady() {
			Log.d(TAG, "Starting OTAU...");

			// notify OTAU Manager to start OTAU update with stored firmware
			otauManager.startOtau(fwData);
		};

		@Override
		public void onBootLoaderAvailable() {

			// Set for every boot mode, but listeners are told only when the boot mode is unknown.
			isRecoverOta = true;

			// notify all listeners that the device is in the boot loader and
			// OTAU can be recovered
			if (otauManager.getBootMode() == BootMode.BOOT_MODE_UNKNOWN) {
				for (MelodySmartListener listener : listeners) {
					listener.onOtauRecovery();
				}
			}
		};
	};

	// handles connection to the BluetoothLeService
	// method is called as a result of the bindService call
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Replaces the instance that init() created with the one from the bound service,
			// which then needs the status listener too.
			bluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			bluetoothLeService.registerListener(bleListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			bluetoothLeService = null;
		}
	};

	/**
	 * Call once before use. It also resets the recovery flag.
	 */
	public void init(Context context) {
		otauManager = new OtauManager();
		otauManager.registerListener(internalOtauListener);

		// get BLE manager to interact with bluetooth low energy
		bluetoothLeService = new BluetoothLeService();
		bluetoothLeService.init(context);
		bluetoothLeService.registerListener(bleListener);

		handler = new Handler(context.getMainLooper());

		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		context.bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		
		isRecoverOta = false;
	}

	/**
	 * Register a listener 
	 * @param listener
	 */
	public void registerListener(MelodySmartListener listener) {
		// Null and duplicate listeners are ignored.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Unregister a listener
	 * @param listener
	 */
	public void unregisterListener(MelodySmartListener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Register a bonding status listener
	 * @param listener
	 */
	public void registerListener(BondingListener listener) {
		if (listener != null && !bondingListeners.contains(listener)) {
			bondingListeners.add(listener);
		}
	}

	/**
	 * Unregister a bonding status listener
	 * @param listener
	 */
	public void unregisterListener(BondingListener listener) {
		if (listener != null && bondingListeners.contains(listener)) {
			bondingListeners.remove(listener);
		}
	}

	/**
	 * Register an otau process listener
	 * @param listener
	 */
	public void registerListener(OtauListener listener) {
		// Before init() otauManager is null, and the registration is silently skipped.
		if (listener != null && otauManager != null) {
			otauManager.registerListener(listener);
		}
	}

	/**
	 * Unregister an otau process listener
	 * @param listener
	 */
	public void unregisterListener(OtauListener listener) {
		if (listener != null) {
			otauManager.unregisterListener(listener);
		}
	}

	public static MelodySmartDevice getInstance() {
		if (instance == null) {
			instance = new MelodySmartDevice();
		}

		return instance;
	}

	/**
	 * All services are bound before connecting, so each one's listener sees the service discovery
	 * that follows.
	 */
	public void connect(String btAddress) {
		otauManager.bind(bluetoothLeService);
		dataService.bind(bluetoothLeService);
		i2cService.bind(bluetoothLeService);
		remoteCommandsService.bind(bluetoothLeService);
		batteryService.bind(bluetoothLeService);
		deviceInfoService.bind(bluetoothLeService);
		otauManager.bind(bluetoothLeService);

		// connect to GATT server on melody smart
		bluetoothLeService.connect(btAddress);
	}

	/**
	 * The regular services are detached even when fwData is null. In that case nothing else
	 * happens and otauManager stays bound.
	 */
	public void startOtau(byte[] fwData) {
		// detach the regular services before OTAU
		dataService.unbind();
		batteryService.unbind();
		deviceInfoService.unbind();
		i2cService.unbind();
		remoteCommandsService.unbind();

		if (fwData != null) {
			// store firmware temporally
			this.fwData = fwData;

			// In recovery the device is already in its bootloader, so firmware goes out at once.
			// Otherwise onDeviceReady starts it after the reboot.
			if (!isRecoverOta) {
				// reboot to OTAU mode
				otauManager.rebootToOtauMode();
			} else {
				otauManager.startOtau(fwData);
			}
		}
	}

	/**
	 * True only when this is an OTAU device and address, version and crystal trim keys have all
	 * been read.
	 */
	public boolean isOtauAvailable() {
		// only support OTAU if device itself is OTAU device and the important
		// keys are available
		if (otauManager.isOtauDevice() && otauManager.getBtAddress() != null
				&& otauManager.getDeviceVersion() != null
				&& otauManager.getXtalTrim() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Services stay bound; only the link, OTAU state and recovery flag are reset.
	 */
	public void disconnect() {
		if (bluetoothLeService != null) {
			bluetoothLeService.disconnect();
		}

		if (otauManager != null) {
			otauManager.reset();
		}
		
		isRecoverOta = false;
	}

	public void close(Context context) {
		context.unbindService(mServiceConnection);
		bluetoothLeService.close();
	}

	/**
	 * Falls back to OtauManager.DEFAULT_BT_ADDR while the keys have not been read.
	 */
	public int[] getBtAddress() {
		int[] btAddress = otauManager.getBtAddress();

		if (btAddress == null) {
			btAddress = OtauManager.DEFAULT_BT_ADDR;
		}

		return btAddress;
	}

	public Integer getXtalTrim() {
		Integer xtalTrim = otauManager.getXtalTrim();

		if (xtalTrim == null) {
			xtalTrim = OtauManager.DEFAULT_XTAL_TRIM;
		}

		return xtalTrim;
	}

	public String getDeviceVersion() {
		return otauManager.getDeviceVersion();
	}

	public void startLeScan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
		scanning = true;
		bluetoothLeService.getBluetoothAdapter().startLeScan(mLeScanCallback);
	}

	public void stopLeScan(BluetoothAdapter.LeScanCallback mLeScanCallback) {
		// Only stops a scan if startLeScan was called earlier.
		if (scanning) {
			bluetoothLeService.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Example: {0x00, 0x1A, 0xF} gives "00:1A:0F". Values outside 0 to 255 produce more than two
	 * digits. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static String btAddressToString(int[] addr) {
		String ret = "";

		// pad each byte to two hex digits
		for (int i = 0; i < addr.length - 1; i++) {
			String add = Integer.toHexString(addr[i]).toUpperCase();
			ret += ((add.length() == 2) ? add : ("0" + add)) + ":";
		}

		String add = Integer.toHexString(addr[addr.length - 1]).toUpperCase();
		ret += (add.length() == 2) ? add : ("0" + add);

		return ret;
	}

	public DataService getDataService() {
		return dataService;
	}

	public I2CService getI2CService() {
		return i2cService;
	}

	public RemoteCommandsService getRemoteCommandsService() {
		return remoteCommandsService;
	}

	public BatteryService getBatteryService() {
		return batteryService;
	}

	public DeviceInfoService getDeviceInfoService() {
		return deviceInfoService;
	}
}
