package com.gallatro.simulator;

/**
 * One frame of an animation: its time in ms, its raw DMX slots and the lights they make.
 */
public class frame {
	int time;
	byte[] dmxData;
	lightvalue[] lightvalues;

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public byte[] getDmxData() {
		return dmxData;
	}

	public void setDmxData(byte[] dmxData) {
		this.dmxData = dmxData;
	}

	public void setLightvalues(lightvalue[] lightvalues) {
		this.lightvalues = lightvalues;
	}
}
