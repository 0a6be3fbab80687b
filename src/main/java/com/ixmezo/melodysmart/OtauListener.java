package com.ixmezo.melodysmart;

/**
 * Registered via MelodySmartDevice, which forwards it to OtauManager.
 */
public interface OtauListener {
	void onOtauFinished();

	void onOtauProgressChanged(int progress);
}
