/*
 * Package-private callbacks for bootloader, key-read and device-ready events.
 */
package com.ixmezo.melodysmart;

interface InternalOtauListener {
		void onBootLoaderAvailable();
		void onBootloaderVersionRead(int version);
		void onKeysRead();
		void onDeviceReady();
}
