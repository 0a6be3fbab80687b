package com.ixmezo.melodysmart;

/**
 * The 16-bit CRC held in the firmware image header words: CRC-16/CCITT (polynomial 0x1021,
 * initial value 0xFFFF, no reflection). Example: "123456789" gives 0x29B1.
 */
class Crc {
	static int of(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
		}
		return crc & 0xFFFF;
	}
}
