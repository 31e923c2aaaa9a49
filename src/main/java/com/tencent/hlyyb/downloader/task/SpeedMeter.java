/*
 * Feeds received byte counts into a SpeedWindow, copies the resulting speed onto the DownloadTask,
 * and adds the time between calls to the task's downloadTimeMillis.
 */
package com.tencent.hlyyb.downloader.task;

import android.os.SystemClock;

public class SpeedMeter {
	private DownloadTask task;
	private long lastTickMillis = 0L;
	private long startMillis = 0L;
	private long endMillis = 0L;
	private int totalBytes = 0;
	private SpeedWindow speedWindow = new SpeedWindow();
	
	public SpeedMeter(DownloadTask task) {
		this.task = task;
	}
	
	public final void reset() {
		// Restarting the tick here makes the first onBytesReceived after reset measure its time
		// from the reset.
		this.lastTickMillis = SystemClock.elapsedRealtime();
		this.startMillis = 0L;
		this.endMillis = 0L;
	}
	
	public final void onBytesReceived(int bytesReceived, int origBuffLength) {
		this.totalBytes += origBuffLength;
		long curTime = SystemClock.elapsedRealtime();
		long tickDiffMillis = curTime - this.lastTickMillis;
		this.lastTickMillis = curTime;
		this.task.downloadTimeMillis += tickDiffMillis;
		this.speedWindow.addSample(bytesReceived);
		this.task.speed = this.speedWindow.getSpeed();
	}
	
	public final void markStart() {
		this.startMillis = System.currentTimeMillis();
	}
	
	public final void markEnd() {
		this.endMillis = System.currentTimeMillis();
	}
	
	/**
	 * Zero after reset until both marks are set again; it uses wall-clock time, not the
	 * elapsedRealtime ticks above.
	 */
	public final long getElapsedMillis() {
		return this.endMillis - this.startMillis;
	}
}
