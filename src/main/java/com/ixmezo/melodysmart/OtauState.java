/*
 * Update phases: idle, starting, in progress, complete, pairing, failed.
 */
package com.ixmezo.melodysmart;

enum OtauState {
	OTAU_STATE_IDLE, OTAU_STATE_STARTING, OTAU_STATE_IN_PROGRESS, OTAU_STATE_COMPLETE, OTAU_STATE_PAIRING, OTAU_STATE_FAILED
}
