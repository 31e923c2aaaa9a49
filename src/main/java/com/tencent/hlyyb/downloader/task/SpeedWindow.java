/*
 * Estimates download speed in bytes per second from byte samples kept within a two-second window.
 */
package com.tencent.hlyyb.downloader.task;

import android.os.SystemClock;

import com.tencent.hlyyb.common.config.DownloadSettings;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class SpeedWindow {
	private List samples;
	private long lastSampleMillis = 0L;
	private long lastUpdateMillis = 0L;
	private int speed = 0;
	
	SpeedWindow() {
		this.samples = new LinkedList();
	}

	public final int getSpeed() {
		return this.speed;
	}

	/**
	 * Each call ages every sample by the time since the previous call, stores a positive count by
	 * reusing the first expired sample or appending, and recomputes speed at most once per 200 ms
	 * unless the list started empty.
	 */
	public final void addSample(int bytesReceived) {
		boolean receivedEnough;
		if(bytesReceived <= 0) {
			receivedEnough = true;
		} else {
			receivedEnough = false;
		}

		long curTick = SystemClock.elapsedRealtime();
		int ageAdvanceMillis = (int) (curTick - this.lastSampleMillis);
		this.lastSampleMillis = curTick;
		boolean needUpdateSpeed = true;
		if(this.samples.size() == 0) {
			if(!receivedEnough) {
				this.samples.add(new SpeedSample(bytesReceived));
			}
		} else {
			Iterator it = samples.iterator();
			
			while(it.hasNext()) {
				SpeedSample sample = (SpeedSample) it.next();
				sample.ageMillis += ageAdvanceMillis;
				// Only the first sample older than 2000 ms is overwritten, because the flag is set
				// right after.
				if(!receivedEnough && sample.ageMillis > 2000) {
					sample.ageMillis = 0;
					sample.bytes = bytesReceived;
					receivedEnough = true;
				}
			}
			
			// Appends only while the list holds at most 2000 / sampleIntervalMillis + 1 samples;
			// past that, bytes with no expired slot are not recorded.
			if(!receivedEnough && samples.size() <= 2000 / DownloadSettings.sampleIntervalMillis + 1) {
				samples.add(new SpeedSample(bytesReceived));
			}

			// 距上次计算不足200ms时不更新速度
			if(curTick - this.lastUpdateMillis <= 200L) {
				needUpdateSpeed = false;
			}
		}
		
		// 统计处理
		if(needUpdateSpeed) {
			int totalValidBytes = 0;
			if(this.samples.size() != 0) {
				long validBytes = 0L;
				Iterator it = samples.iterator();
				
				while(it.hasNext()) {
					SpeedSample sample = (SpeedSample) it.next();
					if(sample.ageMillis <= 2000) {
						validBytes += sample.bytes;
					}
				}
				
				// Sums samples no older than 2000 ms and divides by two seconds: 300 and 500 bytes
				// give 800 * 1000 / 2000 = 400 bytes per second.
				totalValidBytes = (int) (1000L * validBytes / 2000L);
			}
			
			this.speed = totalValidBytes;
			this.lastUpdateMillis = curTick;
		}
	}
}
