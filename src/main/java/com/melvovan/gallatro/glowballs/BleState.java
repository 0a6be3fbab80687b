/*
 * Named states, from idle through shuffle, time effect, password and version steps.
 */
package com.melvovan.gallatro.glowballs;

enum BleState {
	IDLE,
	SETTING_SHUFFLE_MODE,
	SETTING_TIME_EFFECT,
	SENDING_PASSWORD,
	SETTING_PASSWORD,
	SENDING_VERSION
}
