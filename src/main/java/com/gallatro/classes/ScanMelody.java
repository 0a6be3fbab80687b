/*
 * Checks Bluetooth LE support and state, and runs a five-second scan through the MelodySmartDevice
 * singleton for a device whose name starts with "GMT". startScaning resets the found flag,
 * initialises the device and starts the scan. The scan callback sets the flag and stores the
 * device in GMTApplication.gMTDevice. A delayed task then stops the scan, disconnects and closes
 * the device, and passes the flag to the listener. The Context given to the constructor must
 * implement MelodyScanListener.
 */
package com.gallatro.classes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.melvovan.gallatro.glowballs.GMTApplication;
import com.ixmezo.melodysmart.MelodySmartDevice;

public class ScanMelody {
	public static final int REQUEST_ENABLE_BT = 1;
	BluetoothAdapter mBluetoothAdapter;
	Handler mHandler;
	Context mContext;
	private MelodySmartDevice melodySmartDevice;
	MelodyScanListener scanListener;
	boolean isDevicePresent = false;


	public ScanMelody(Context context) {

		mContext = context;
		// Throws ClassCastException if the context does not implement MelodyScanListener.
		scanListener  = (MelodyScanListener)context;
		mHandler = new Handler();
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

	}

	public boolean isDeviceSupport() {

		// Needs both the LE system feature and a non-null adapter.
		return mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)
				&& mBluetoothAdapter != null;

	}

	public boolean isBluetoothEnabled() {

		// A null adapter counts as disabled.
		return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled()
				: false;
	}

	public void startScaning() {
		isDevicePresent = false;
		melodySmartDevice = MelodySmartDevice.getInstance();
		melodySmartDevice.init(mContext.getApplicationContext());
		Log.e("Device Version", melodySmartDevice.getDeviceVersion()+" ");
		Log.e("Battery Service", melodySmartDevice.getBatteryService()+" ");
		Log.e("Device Info Service", melodySmartDevice.getDeviceInfoService()+" ");
		Log.e("Data Services", melodySmartDevice.getDataService()+" ");

		melodySmartDevice.startLeScan(mLeScanCallback);

		// Stop scanning after 5 seconds and report whether a GMT device was seen
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				melodySmartDevice.stopLeScan(mLeScanCallback);
				melodySmartDevice.disconnect();
				melodySmartDevice.close(mContext.getApplicationContext());
				scanListener.onMelodyScan(isDevicePresent);
			}
        }, 5000);


	}



	private final     BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

					// Keeps the last matching device seen. Each scan starts with the flag false.
					if(device.getName() != null && device.getName().startsWith("GMT")) {
						isDevicePresent = true;
						GMTApplication.gMTDevice = device;

					}

				}
			};

	public interface MelodyScanListener {
		void onMelodyScan(boolean isScanned);
	}
}
