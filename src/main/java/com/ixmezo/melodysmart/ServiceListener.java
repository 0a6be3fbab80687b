/*
 * Common callback type; onConnected receives a boolean flag.
 */
package com.ixmezo.melodysmart;

public interface ServiceListener {
	public void onConnected(boolean enabled);
}
