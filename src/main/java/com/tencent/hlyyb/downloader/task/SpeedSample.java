/*
 * One byte count recorded by SpeedWindow and the milliseconds it has aged since.
 */
package com.tencent.hlyyb.downloader.task;

final class SpeedSample {
	public int bytes = 0;
	public int ageMillis = 0;

	public SpeedSample(int bytes) {
		this.bytes = bytes;
	}
}
