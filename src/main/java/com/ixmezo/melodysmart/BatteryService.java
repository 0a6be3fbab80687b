/*
 * Describes the Battery service to LEService: its full UUID, no notifications characteristic and
 * its own listener list; unbind reaches LEService only while mBluetoothLeService is set.
 */
package com.ixmezo.melodysmart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The standard Battery service (0x180f); available() tells whether the device offers it.
 */
public class BatteryService extends LEService {
	protected final static UUID UUID = getFullUuid("180f");
	protected List<ServiceListener> listeners = new ArrayList<ServiceListener>();

	@Override
	protected UUID getUUID() {
		return UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return null;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	@Override
	protected void unbind() {
		// Called before mBluetoothLeService is set, unbind does nothing.
		if (mBluetoothLeService != null) {
			super.unbind();
		}
	}
}
