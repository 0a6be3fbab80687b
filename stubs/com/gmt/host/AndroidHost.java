package com.gmt.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.gmt.controller.GmtController;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.melvovan.gallatro.glowballs.GMTApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in set-up of the Android host that Robolectric plays: a phone with Bluetooth LE switched
 * on, running the app in a fresh process.
 */
public class AndroidHost {
	public static void setUp() {
		// LocalActivityManager asks the SDK sandbox whether each embedded activity belongs to it,
		// which needs a system context Robolectric lacks: the flag behind that check is turned off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		// A new process holds none of an earlier run's static state.
		ReflectionHelpers.setStaticField(MelodySmartDevice.class, "instance", null);
		GMTApplication.gMTDevice = null;
		GMTApplication.isDevicePresent = false;
		GMTApplication.isDeviceConnect = false;

		// The phone has Bluetooth LE, switched on; the controller is off until a run switches it on.
		GmtController.switchOff();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}
}
