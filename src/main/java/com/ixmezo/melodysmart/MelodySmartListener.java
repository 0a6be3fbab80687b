/*
 * Callbacks that MelodySmartDevice forwards for connection changes and OTAU availability or
 * recovery.
 */
package com.ixmezo.melodysmart;

public interface MelodySmartListener {
	void onDeviceConnected();

	void onDeviceDisconnected();

	void onOtauAvailable();
	
	void onOtauRecovery();
}
