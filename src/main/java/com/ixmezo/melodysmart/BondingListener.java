/*
 * Reports the start of bonding and whether it ended bonded.
 */
package com.ixmezo.melodysmart;

public interface BondingListener {
	void onBondingStarted();

	void onBondingFinished(boolean bonded);
}
