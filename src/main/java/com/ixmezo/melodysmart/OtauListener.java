package com.ixmezo.melodysmart;

/**
 * Registered via MelodySmartDevice, which forwards it to OtauManager.
 */
public interface OtauListener {
	void onOtauFinished();

	/**
	 * Sent when the module refuses a part of the image; the update has ended.
	 */
	void onOtauFailed();

	void onOtauProgressChanged(int progress);
}
