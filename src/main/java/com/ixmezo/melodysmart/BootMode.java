package com.ixmezo.melodysmart;

/**
 * What the device is running: its application, its OTAU bootloader, or not yet known.
 */
enum BootMode {
	BOOT_MODE_UNKNOWN, BOOT_MODE_APP, BOOT_MODE_OTAU
}
