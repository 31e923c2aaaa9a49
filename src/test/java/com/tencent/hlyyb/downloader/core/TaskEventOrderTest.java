/*
 * Records in one shared log the callbacks TaskNotifier sends to the global DownloaderTasker
 * instance, tagged T, and to an added listener, tagged L. Status changes and posted events are
 * only queued. Idling the main looper delivers the Mainloop callbacks, and runEventLoop() then
 * delivers the Subloop ones. Because the instance is static, setUp swaps in a recording tasker and
 * tearDown puts the saved one back.
 */
package com.tencent.hlyyb.downloader.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.hlyyb.downloader.DownloaderTaskStatus;
import com.tencent.hlyyb.downloader.task.DownloadTask;
import com.tencent.hlyyb.downloader.task.InformEvent;
import com.tencent.hlyyb.downloader.task.TaskNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// TaskNotifier:主线程与事件循环上,每个事件先告知 tasker(T)再告知监听者(L)
@RunWith(RobolectricTestRunner.class)
public class TaskEventOrderTest {
	private final List<String> log = new ArrayList<>();
	/**
	 * handleComplete is overridden to log, so its place among the completion callbacks can be
	 * asserted.
	 */
	private final DownloadTask task = new DownloadTask() {
		@Override public void handleComplete() { log.add("handle"); }
	};
	private final TaskNotifier notifier = new TaskNotifier(task);
	/**
	 * Holds whatever tasker was installed before setUp, so tearDown can restore it.
	 */
	private DownloaderTasker saved;

	/**
	 * Logs each callback as its tag plus the event name; Mainloop events end in M and Subloop
	 * events in S. assertSame checks that every callback carries the notifier's own task.
	 */
	private class Rec extends DownloaderTasker {
		private final String who;
		Rec(String who) { this.who = who; }
		private void add(String event, DownloadTask t) { assertSame(task, t); log.add(who + event); }
		@Override public void onTaskPendingMainloop(DownloadTask t) { add("PendingM", t); }
		@Override public void onTaskStartedMainloop(DownloadTask t) { add("StartedM", t); }
		@Override public void onTaskDetectedMainloop(DownloadTask t) { add("DetectedM", t); }
		@Override public void onTaskReceivedMainloop(DownloadTask t) { add("ReceivedM", t); }
		@Override public void onTaskPausedMainloop(DownloadTask t) { add("PausedM", t); }
		@Override public void onTaskFailedMainloop(DownloadTask t) { add("FailedM", t); }
		@Override public void onTaskCompletedMainloop(DownloadTask t) { add("CompletedM", t); }
		@Override public void onTaskStartedSubloop(DownloadTask t) { add("StartedS", t); }
		@Override public void onTaskDetectedSubloop(DownloadTask t) { add("DetectedS", t); }
		@Override public void onTaskReceivedSubloop(DownloadTask t) { add("ReceivedS", t); }
		@Override public void onTaskPausedSubloop(DownloadTask t) { add("PausedS", t); }
		@Override public void onTaskFailedSubloop(DownloadTask t) { add("FailedS", t); }
		@Override public void onTaskCompletedSubloop(DownloadTask t) { add("CompletedS", t); }
	}

	@Before
	public void setUp() {
		// Saving must happen before the replacement, or tearDown would restore the recorder.
		saved = DownloaderTasker.instance;
		DownloaderTasker.instance = new Rec("T");
		notifier.addListener(new Rec("L"));
	}

	@After
	public void tearDown() {
		DownloaderTasker.instance = saved;
	}

	@Test
	public void pauseEndsTheLoopAndLaterStatusesAreIgnoredUntilPending() {
		notifier.setStatus(DownloaderTaskStatus.STARTED);
		// Detected is posted as an event, not set as a status, yet it lands between Started and
		// Received in both passes.
		notifier.postEvent(InformEvent.Inform_Detected);
		// DOWNLOADING is reported through the Received callbacks.
		notifier.setStatus(DownloaderTaskStatus.DOWNLOADING);
		notifier.setStatus(DownloaderTaskStatus.PAUSED);
		// FAILED after PAUSED yields no callback and leaves the status PAUSED, as asserted below.
		notifier.setStatus(DownloaderTaskStatus.FAILED);
		// Nothing is delivered synchronously; every callback waits for the looper or the event
		// loop.
		assertEquals(asList(), log);
		shadowOf(Looper.getMainLooper()).idle();
		// The Subloop callbacks arrive after all the Mainloop ones and in the same order, so
		// Paused closes both passes.
		notifier.runEventLoop();
		assertEquals(asList("TStartedM", "LStartedM", "TDetectedM", "LDetectedM", "TReceivedM", "LReceivedM", "TPausedM", "LPausedM",
				"TStartedS", "LStartedS", "TDetectedS", "LDetectedS", "TReceivedS", "LReceivedS", "TPausedS", "LPausedS"), log);
		assertEquals(DownloaderTaskStatus.PAUSED, notifier.getStatus());

		log.clear();
		// PENDING is accepted again after the pause. The DELETED right after it adds no entry to
		// the log.
		notifier.setStatus(DownloaderTaskStatus.PENDING);
		notifier.setStatus(DownloaderTaskStatus.DELETED);
		shadowOf(Looper.getMainLooper()).idle();
		notifier.runEventLoop();
		assertEquals(asList("TPendingM", "LPendingM"), log);
	}

	@Test
	public void completionRunsListenersThenHandlerThenTasker() {
		notifier.setStatus(DownloaderTaskStatus.FAILED);
		// STARTED right after FAILED gives no callback, so the log goes straight from Failed to
		// Pending.
		notifier.setStatus(DownloaderTaskStatus.STARTED);
		notifier.setStatus(DownloaderTaskStatus.PENDING);
		notifier.setStatus(DownloaderTaskStatus.COMPLETE);
		shadowOf(Looper.getMainLooper()).idle();
		notifier.runEventLoop();
		// After two runs each event still appears once, so running the loop again does not replay
		// delivered events.
		notifier.runEventLoop();
		// In the Subloop pass completion reverses the usual order: the listener first, then the
		// task's handleComplete, then the tasker.
		assertEquals(asList("TFailedM", "LFailedM", "TPendingM", "LPendingM", "TCompletedM", "LCompletedM",
				"TFailedS", "LFailedS", "LCompletedS", "handle", "TCompletedS"), log);
	}
}
