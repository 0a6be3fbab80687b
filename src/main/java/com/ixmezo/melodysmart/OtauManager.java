/*
 * Runs a firmware update and reads three device keys over BLE, driven entirely by callbacks from
 * the BluetoothLeService given to bind, which must be called first. onServicesDiscovered caches
 * characteristics from either the application-mode upgrade service or the bootloader service.
 * Enabling notifications on the data-transfer characteristic starts a chain of key reads (version,
 * address, crystal trim), each answered by a notification that advances csKeyState. An update is a
 * chain of write completions: current-app write, control status 2, 20-byte chunks, control status
 * 4, then a reset to application index 1.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Each overridden callback runs only because bind registers this instance with the service.
 */
class OtauManager extends BLEListener {
	private static final String TAG = OtauManager.class.getSimpleName();

	/**
	 * Characteristics under this service are cached when the device is in its bootloader.
	 */
	public static final UUID uuidOTABootloaderService = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
	private static final UUID uuidOTAVersionChar = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
	private static final UUID uuidOTATransferControlChar = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
	private static final UUID uuidOTADataTransferChar = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
	private static final UUID uuidOTACurrentAppChar = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");

	/**
	 * Present in application mode; isOtaDevice checks for it.
	 */
	public static final UUID uuidUpgradeService = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
	private static final UUID uuidReadCsKeyChar = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
	private static final UUID uuidCurrentAppChar = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
	private static final UUID uuidDataTransferChar = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");

	/**
	 * Set by onServicesDiscovered; either service supplies current-app and data-transfer, only the
	 * bootloader supplies control and version, only the upgrade service supplies ReadCsKey. reset
	 * nulls them all.
	 */
	private BluetoothGattCharacteristic mCharCurrentApp;
	private BluetoothGattCharacteristic mCharDataTransfer;
	private BluetoothGattCharacteristic mCharReadCsKey;
	private BluetoothGattCharacteristic mCharDataTransferControl;
	private BluetoothGattCharacteristic mCharVersion;

	/**
	 * Image bytes from startOtau, sent in order from offset imageIndex.
	 */
	private byte[] fwData;
	/**
	 * Offset of the next unsent byte; also tells the control-write callback whether the transfer
	 * is starting (0) or finished (above 0).
	 */
	private int imageIndex;
	/**
	 * Set by startOtau and rebootToOtauMode; cleared on finish, on a refused chunk and by reset.
	 */
	private boolean otauInProgress = false;
	/**
	 * Steps IDLE, VER, BT_ADDR, XTAL and back to IDLE as each key notification arrives.
	 */
	private CsKeyState csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
	/**
	 * Switched once to offset addressing after an invalid-length request write; reset keeps it.
	 */
	private CsKeyAddressingType mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_INDEX;

	protected BluetoothLeService mBluetoothLeService;

	/**
	 * Guards the three key values, which notifications write and the retry Timer thread reads.
	 */
	private volatile Object lock = new Object();
	/**
	 * These stay null until their notification arrives, and CsKeyReader treats null as not yet
	 * answered.
	 */
	private volatile String mDeviceVersion = null;
	private volatile int[] btAddress;
	private volatile Integer xtalTrim;
	/**
	 * onDeviceReady fires once both this version read and the control-notification descriptor
	 * write have completed, from whichever callback comes second.
	 */
	private Integer mOtaVersion = null;
	private boolean mDataTransferControlEnabled = false;

	// Default BT address and xtal trim values
	public static int[] DEFAULT_BT_ADDR = { 0x20, 0xFA, 0xBB, 0x00, 0x00, 0x01 };
	public static int DEFAULT_XTAL_TRIM = 0x20;

	/**
	 * Register methods ignore null and duplicates.
	 */
	private ArrayList<OtauListener> otauListeners = new ArrayList<OtauListener>();
	private ArrayList<InternalOtauListener> internalOtauListeners = new ArrayList<InternalOtauListener>();

	/**
	 * OTAU after a bonded bootloader is found or after the reconnect scan; APP once all keys are
	 * read.
	 */
	private BootMode bootMode = BootMode.BOOT_MODE_UNKNOWN;
	/**
	 * Lets the first key read run on the main thread instead of inside the descriptor callback.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by rebootToOtauMode and consumed by the next disconnect.
	 */
	private boolean reconectOtau;

	public void registerListener(OtauListener listener) {
		if ((listener != null) && (!otauListeners.contains(listener))) otauListeners.add(listener);
	}

	public void registerListener(InternalOtauListener listener) {
		if ((listener != null) && (!internalOtauListeners.contains(listener))) internalOtauListeners.add(listener);
	}

	public void unregisterListener(OtauListener listener) {
		if ((listener != null) && (otauListeners.contains(listener))) otauListeners.remove(listener);
	}

	public void unregisterListener(InternalOtauListener listener) {
		if ((listener != null) && (internalOtauListeners.contains(listener))) internalOtauListeners.remove(listener);
	}

	/**
	 * Static check against the service's discovered services; needs no prior bind.
	 */
	public static boolean isOtaDevice(BluetoothLeService mBluetoothLeService) {
		return mBluetoothLeService.getGattService(uuidUpgradeService) != null;
	}
	private enum CsKeyState {
		CS_KEY_STATE_IDLE, CS_KEY_STATE_VER, CS_KEY_STATE_BT_ADDR, CS_KEY_STATE_XTAL
	}

	public enum CsKeyAddressingType {
		CS_KEY_BY_INDEX, CS_KEY_BY_OFFSET
	}

	/**
	 * One reader per key: it writes a request to ReadCsKey and the answer arrives as a
	 * notification on the data-transfer characteristic. Every 6 s it rewrites the request while
	 * the key is still null, up to 10 retries, so at most 11 writes with the last check at 66 s.
	 */
	private class CsKeyReader {
		// If the ReadCsKey doesn't set its result we will try again as configured here...
		private static final int MAX_CSKEY_RETRIES = 10;
		private static final int RETRY_INTERVAL_MS = 6 * 1000;
		private int index;
		private Timer timer;
		private String propertyName = null;
		private int retries = 0;

		CsKeyReader(int index) {
			this.index = index;
			timer = new Timer();
		}

		public void readCsKey() {
			byte[] writeData = null;
			// Addressing type is read on every attempt, so a switch to offset takes effect on the
			// next retry. Only indices 0 to 2 have offset requests.
			if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
				writeData = new byte[] { (byte) (index) };
			} else {
				switch (index) {
				case 0:
					writeData = new byte[] { 0, 0, 4, 0 };
					break;
				case 1:
					writeData = new byte[] { 1, 0, 6, 0 };
					break;
				case 2:
					writeData = new byte[] { 4, 0, 1, 0 };
					break;
				}
			}
			mBluetoothLeService.writeCharacteristic(mCharReadCsKey, writeData);

			// Timeout timerTask
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Object property = null;
					boolean isCharEmpty;

					// Each check reads only the field for this reader's index.
					synchronized (lock) {
						switch (index) {
						case 0:
							property = mDeviceVersion;
							propertyName = "device version";
							break;
						case 1:
							property = btAddress;
							propertyName = "btAdress";
							break;
						case 2:
							property = xtalTrim;
							propertyName = "xTralTrim";
							break;
						}
						if (property == null) isCharEmpty = true;
						else isCharEmpty = false;
					}
					// retries is bumped even when the value is present, but then the timer is
					// cancelled, so no further writes follow.
					if ((++retries <= MAX_CSKEY_RETRIES) && isCharEmpty) {
						Log.d(TAG, String.format("Retrying read on %s (%d/%d)", propertyName, retries, MAX_CSKEY_RETRIES));
						readCsKey();
					} else timer.cancel();
				}
			}, RETRY_INTERVAL_MS);
		}
	}

	/**
	 * All writes go through this service; call before any other method.
	 */
	public void bind(BluetoothLeService bluetoothLeService) {
		mBluetoothLeService = bluetoothLeService;
		mBluetoothLeService.registerListener(this);
	}

	// OTA device is already connected AND already has services discovered
	public void onBoundOtaDevice() {
		bootMode = BootMode.BOOT_MODE_OTAU;
		// This descriptor write, together with the version read below, leads to onDeviceReady.
		mBluetoothLeService.setCharacteristicNotification(mCharDataTransferControl, true);
		mBluetoothLeService.readCharacteristic(mCharVersion);
	}
	
	@Override
	public void onDeviceBonded() {
		// Replays discovery with the new bond state, so a bootloader that just bonded now reaches
		// onBoundOtaDevice.
		onServicesDiscovered(mBluetoothLeService.getSupportedGattServices(),mBluetoothLeService.getBondState(),BluetoothGatt.GATT_SUCCESS);
	}

	/**
	 * The transfer starts only when this write completes with bootMode OTAU; in application mode
	 * the completion does nothing further here.
	 */
	public void startOtau(byte[] firmwareData) {
		fwData = firmwareData;
		otauInProgress = true;
		setCurrentAppIndex(1); // Reset to Application mode if not already there
	}

	public BootMode getBootMode() {
		return bootMode;
	}

	@Override
	protected void onDeviceDisconnected() {
		if (reconectOtau) {
			// Requires btAddress from the key read; a scanned address must equal this string
			// exactly.
			final String reconnectAddress = MelodySmartDevice.btAddressToString(btAddress);
			mBluetoothLeService.getBluetoothAdapter().startLeScan(new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					if (device.getAddress().compareTo(reconnectAddress) == 0) {
						mBluetoothLeService.getBluetoothAdapter().stopLeScan(this);
						mBluetoothLeService.connect(reconnectAddress);
						bootMode = BootMode.BOOT_MODE_OTAU;
					}
				}
			});
			// Cleared as soon as the scan starts, so only one disconnect triggers it.
			reconectOtau = false;
		}
	}

	@Override
	protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
		// Loop through the available GATT services...
		Log.d(TAG, "onServicesDiscovered bondState = " + bondState);

		// A fresh key-read chain can start once notifications are enabled again.
		csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
		for (BluetoothGattService service : services) {
			if (service.getUuid().equals(uuidUpgradeService)) {
				csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
				List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
				for (BluetoothGattCharacteristic c : chars) {
					if (c.getUuid().equals(uuidCurrentAppChar)) {
						mCharCurrentApp = c;
					}
					else if (c.getUuid().equals(uuidDataTransferChar)) {
						mCharDataTransfer = c;
					}
					else
						if (c.getUuid().equals(uuidReadCsKeyChar)) {
							mCharReadCsKey = c;
						}
				}
				// Its descriptor-write callback starts the key reads.
				mBluetoothLeService.setCharacteristicNotification(mCharDataTransfer, true);
			}
			else if (service.getUuid().equals(uuidOTABootloaderService)) {
				csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
				mBluetoothLeService.getGattService(uuidOTABootloaderService);
				List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
				for (BluetoothGattCharacteristic c : chars) {
					if (c.getUuid().equals(uuidOTACurrentAppChar)) {
						mCharCurrentApp = c;
					}
					else if (c.getUuid().equals(uuidOTADataTransferChar)) {
						mCharDataTransfer = c;
					}
					else if (c.getUuid().equals(uuidOTATransferControlChar)) {
						mCharDataTransferControl = c;
					}
					else if (c.getUuid().equals(uuidOTAVersionChar)) {
						mCharVersion = c;
					}
				}
				// Listeners hear of the bootloader before the bond check.
				for (InternalOtauListener internalOtauListener : internalOtauListeners) {
					internalOtauListener.onBootLoaderAvailable();
				}
				// An unbonded bootloader waits for onDeviceBonded.
				if (bondState == BluetoothDevice.BOND_BONDED){
					onBoundOtaDevice();
				}
			}
		}
	}

	/**
	 * Clears per-connection state. Listeners, fwData and the addressing type are kept.
	 */
	public void reset() {
		mOtaVersion = null;
		mDataTransferControlEnabled = false;
		mCharCurrentApp = null;
		mCharDataTransfer = null;
		mCharReadCsKey = null;
		mCharDataTransferControl = null;
		mCharVersion = null;
		bootMode = BootMode.BOOT_MODE_UNKNOWN;
		imageIndex = 0;
		csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
		btAddress = null;
		mDeviceVersion = null;
		xtalTrim = null;
		otauInProgress = false;
	}

	public boolean otauInProgress() {
		return otauInProgress;
	}

	public void resetDevice() {
		// After a finished transfer otauInProgress is false, so this write's completion starts
		// nothing.
		setCurrentAppIndex(1);
	}

	public void rebootToOtauMode() {
		otauInProgress = true;
		reconectOtau =true;
		// On the next disconnect onDeviceDisconnected scans for the stored address and reconnects
		// in OTAU mode.
		setCurrentAppIndex(0);
	}

	private void setCurrentAppIndex(int index) {
		// The index is written as a single byte.
		mBluetoothLeService.writeCharacteristic(mCharCurrentApp, new byte[] { (byte) index });
	}

	private void readCsKey(int index) {
		// Every call makes a new reader with its own timer; earlier readers keep retrying until
		// their own key is set.
		CsKeyReader csKeyReader = new CsKeyReader(index);
		csKeyReader.readCsKey();
	}

	@Override
	protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString());
		// An invalid length on the CsKey read request: switch to the other addressing type
		if (characteristic == mCharReadCsKey && status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
			// Try to use offset CS key addressing.
			if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
				Log.d(TAG, "Trying to Offset CsKey Addressing type");
				// Nothing is resent here; the pending CsKeyReader timer retries with the new type.
				mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_OFFSET;
			} else Log.e(TAG, "Already tried all CsKey addressing types!!!!");
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.e(TAG, String.format("Write error: %d for characteristic %s",
					status, characteristic.getUuid().toString()));
			// A refused image chunk ends the transfer, and listeners are told.
			if (characteristic == mCharDataTransfer) {
				otauInProgress = false;
				for (OtauListener otauListener : otauListeners) {
					otauListener.onOtauFailed();
				}
			}
			// A failed current-app write still continues to the branch below.
			if (characteristic != mCharCurrentApp) return;
		}

		if (characteristic == mCharCurrentApp) {
			// Only a requested update starts a transfer, not the reset that follows a finished one.
			if (bootMode == BootMode.BOOT_MODE_OTAU && otauInProgress) {
				imageIndex = 0;
				// Its completion, with imageIndex 0, sends the first chunk.
				setTransferStatus(2);
			}
		} else if (characteristic == mCharDataTransferControl) {
			// The two control writes are told apart by imageIndex: 0 after status 2, above 0 after
			// status 4.
			if (imageIndex > 0) {
				Log.d(TAG, "Transfer finished!");
				resetDevice();
			} else {
				// With no image from startOtau nothing is sent.
				if (fwData != null) {
					Log.d(TAG, "Starting OTAU transfer!");
					sendNextChunk();
				}
			}
		} else if (characteristic == mCharDataTransfer) {
			// Each completed chunk write sends the next, keeping one write outstanding.
			boolean okay = sendNextChunk();

			for (OtauListener otauListener : otauListeners) {
				// Example: a 50-byte image has 20 bytes sent from the control callback; the next
				// completions report 80, then 100, then 100 again once nothing remains.
				otauListener.onOtauProgressChanged(imageIndex * 100 / fwData.length);
			}

			if (!okay) {
				Log.d(TAG, "Otau finished!!!!!");
				otauInProgress = false;
				setTransferStatus(4);
				for (OtauListener otauListener : otauListeners) {
					otauListener.onOtauFinished();
				}
			}
		} else if (characteristic == mCharReadCsKey) {
			// Do nothing... read callback seems to be fired from onCharacteristicChanged...
		}
	}

	private boolean sendNextChunk() {
		boolean okay = true;
		// At most 20 bytes per write.
		int txSize = 20;

		// The last chunk is shortened, e.g. 50 bytes at offset 40 gives 10.
		if (fwData.length - imageIndex <= txSize) {
			txSize = fwData.length - imageIndex;
		}
		// Zero left means all bytes were sent, reported as false.
		if (txSize != 0) {
			byte[] chunk = new byte[txSize];
			System.arraycopy(fwData, imageIndex, chunk, 0, txSize);
			mBluetoothLeService.writeCharacteristic(mCharDataTransfer, chunk);
			imageIndex += txSize;
		} else okay = false;

		return okay;
	}

	private void setTransferStatus(int status) {
		Log.d(TAG, String.format("Setting transfer status to: %d", status));
		mBluetoothLeService.writeCharacteristic(mCharDataTransferControl, new byte[] { (byte) status });
	}

	@Override
	protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		if (characteristic == mCharVersion) {
			// getIntValue gives null for an empty value, and null is passed on to listeners.
			Integer otaVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			if (otaVersion != null) Log.d(TAG, String.format("Got bootloader service, v%d", otaVersion));
			else Log.d(TAG, "Didn't get any bootloader version");

			mOtaVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			for (InternalOtauListener internalOtauListener : internalOtauListeners) {
				internalOtauListener.onBootloaderVersionRead(mOtaVersion);
			}
			if(mDataTransferControlEnabled){
				for (InternalOtauListener internalOtauListener : internalOtauListeners) {
					internalOtauListener.onDeviceReady();
				}
			}
		}
	}

	@Override
	protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status, boolean enabled) {
		// Only enabling writes are handled.
		if (enabled) {
			Log.d(TAG, String.format("onDescriptorWrite : %s %d", descriptor.getCharacteristic().getUuid(), status));
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (descriptor.getCharacteristic() == mCharDataTransfer) {
					// Only the first enable per discovery starts the chain; later ones find
					// csKeyState past IDLE.
					if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
						Log.d(TAG, "Starting to read CsKeys");
						csKeyState = CsKeyState.CS_KEY_STATE_VER;
						handler.post(new Runnable() {
							@Override
							public void run() {
								readCsKey(0);
							}
						});
					}
				} else if (descriptor.getCharacteristic() == mCharDataTransferControl && mOtaVersion!=null){
					for (InternalOtauListener internalOtauListener : internalOtauListeners) {
						internalOtauListener.onDeviceReady();
					}
				} else  {
					mDataTransferControlEnabled=true;
				}
			}
		}
	}

	@Override
	protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		// CsKey values arrive as notifications on the data transfer characteristic
		if (characteristic == mCharDataTransfer) {
			switch (csKeyState) {
			case CS_KEY_STATE_VER:
				synchronized (lock) {
					// First three bytes joined with dots, e.g. 1, 2, 3 gives "1.2.3".
					mDeviceVersion = String.format(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) + "."
							+ characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1) + "."
							+ characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2));
				}

				Log.d(TAG, String.format("Got device version %s", mDeviceVersion));

				csKeyState = CsKeyState.CS_KEY_STATE_BT_ADDR;
				// Storing each key triggers the next read.
				readCsKey(1);
				break;
			case CS_KEY_STATE_BT_ADDR:
				String btAddressStr = "";
				synchronized (lock) {
					btAddress = new int[6];
					// Index addressing keeps byte order; offset addressing reverses it, so bytes
					// 01..06 become 06:05:04:03:02:01.
					if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
						for (int i = 0; i < 6; i++) {
							btAddress[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
						}
					} else {
						btAddress[0] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
						btAddress[1] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
						btAddress[2] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
						btAddress[3] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
						btAddress[4] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
						btAddress[5] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					}
					for (int i = 0; i < 6; i++) {
						btAddressStr += String.format("%02x", btAddress[i]) + (i != 5 ? ":" : "");
					}
				}
				Log.d(TAG, String.format("Got BT Address: %s", btAddressStr));
				Log.d(TAG, String.format("Got BT Address: %s", Arrays.toString(btAddress)));
				csKeyState = CsKeyState.CS_KEY_STATE_XTAL;
				readCsKey(2);
				break;
			case CS_KEY_STATE_XTAL:
				synchronized (lock) {
					xtalTrim = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				}
				Log.d(TAG, String.format("Got Xtal trim: %d", xtalTrim));
				csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
				// Reading all keys implies the application image is running.
				bootMode = BootMode.BOOT_MODE_APP;
				for (InternalOtauListener internalOtauListener : internalOtauListeners) {
					internalOtauListener.onKeysRead();
				}

				break;
			case CS_KEY_STATE_IDLE:
			default:
			}
		}
	}

	/**
	 * Key getters return null until the matching notification arrives; getBtAddress returns the
	 * internal array.
	 */
	public String getDeviceVersion() {
		return mDeviceVersion;
	}

	public boolean isOtauDevice() {
		// True once either service supplied the current-app characteristic.
		return mCharCurrentApp != null;
	}

	public int[] getBtAddress() {
		return btAddress;
	}

	public Integer getXtalTrim() {
		return xtalTrim;
	}
}
