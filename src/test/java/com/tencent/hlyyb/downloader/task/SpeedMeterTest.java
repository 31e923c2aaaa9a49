/*
 * Feeds SpeedMeter byte samples at set gaps on Robolectric's clock and checks the speed and total
 * download time it writes into the task.
 */
package com.tencent.hlyyb.downloader.task;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 速度 = 最近 2 秒内样本字节数 / 2 秒;距上次计算不足 200ms 不更新
@RunWith(RobolectricTestRunner.class)
public class SpeedMeterTest {
	private final DownloadTask task = new DownloadTask();
	private final SpeedMeter meter = new SpeedMeter(task);

	private void receive(int afterMillis, int bytes) {
		// SystemClock.sleep advances Robolectric's clock rather than blocking, so the gaps between
		// samples are exact.
		SystemClock.sleep(afterMillis);
		meter.onBytesReceived(bytes, bytes);
	}

	@Test
	public void speedCoversTheLastTwoSecondsOfSamples() {
		meter.reset();
		receive(100, 4000);
		assertEquals(2000, task.speed);
		// Trace: at 100 ms, 4000 bytes / 2 s = 2000. The sample at 200 ms comes 100 ms after the
		// last calculation, so the speed stays 2000. At 500 ms the window holds 6000 bytes, giving
		// 3000. At 2200 ms only the 1000-byte samples at 200 and 500 ms remain, giving 1000. At
		// 2600 ms none remain, giving 0.
		receive(100, 1000);
		assertEquals(2000, task.speed);
		receive(300, 1000);
		assertEquals(3000, task.speed);
		receive(1700, 0);
		assertEquals(1000, task.speed);
		receive(400, 0);
		assertEquals(0, task.speed);
		assertEquals(2600, task.downloadTimeMillis);
	}
}
