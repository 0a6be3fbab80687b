/*
 * Named states, from idle through playlist, password, version and pattern sending.
 */
package com.melvovan.gallatro.glowballs;

enum BleStatePlaylist {
	IDLE,
	SENDING_PLAYLIST,
	SENDING_PASSWORD,
	SENDING_VERSION,
	SENDING_PATTERN	
}
