/*
 * Holds a download task's status and fans each accepted status change out along two paths: an
 * EventDispatchTask posted to MainLoop's handler for mainListeners, and a blocking queue that
 * runEventLoop drains for listeners. addListener and removeListener keep both vectors in step, so
 * one listener gets both the Mainloop and the Subloop callbacks. runEventLoop blocks its calling
 * thread and handles events in queue order until a paused, failed, succeeded or deleted event
 * arrives. Events queued before the loop starts wait in the queue, and clearEvents discards those
 * still pending.
 */
package com.tencent.hlyyb.downloader.task;

import android.os.SystemClock;
import android.util.Log;

import com.tencent.hlyyb.common.MainLoop;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.DownloaderTaskStatus;
import com.tencent.hlyyb.downloader.core.DownloaderTasker;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

final public class TaskNotifier {
	// field define
	private volatile DownloaderTaskStatus status = DownloaderTaskStatus.PENDING;
	DownloadTask task;
	
	/**
	 * Listeners for Subloop callbacks, iterated by runEventLoop under this vector's lock.
	 */
	private Vector listeners;
	/**
	 * Listeners for Mainloop callbacks; package-private because EventDispatchTask locks and
	 * iterates it directly.
	 */
	Vector mainListeners;
	/**
	 * Milliseconds the last Inform_Succeed spent in listeners' onTaskCompletedSubloop, not
	 * counting handleComplete.
	 */
	private int lastCompleteCostMillis = 0;
	
	private volatile boolean looping = false;
	
	private LinkedBlockingQueue eventQueue;
	
	public TaskNotifier(DownloadTask task) {
		this.listeners = new Vector();
		this.mainListeners = new Vector();
		this.eventQueue = new LinkedBlockingQueue();
		
		this.task = task;
	}

	private synchronized void applyStatus(DownloaderTaskStatus statusNew, boolean calcImportant) {
		// Once the status is COMPLETE, FAILED, PAUSED or DELETED, only PENDING is accepted:
		// setStatus(STARTED) after PAUSED is ignored and posts nothing, while setStatus(PENDING)
		// reopens the task.
		if(	   this.status != DownloaderTaskStatus.COMPLETE
				&& this.status != DownloaderTaskStatus.FAILED
				&& this.status != DownloaderTaskStatus.PAUSED
				&& this.status != DownloaderTaskStatus.DELETED || statusNew == DownloaderTaskStatus.PENDING){
			this.status = statusNew;
			InformEvent event;
			// No status maps to Inform_Detected; a status with no case is still stored but yields
			// null, which postEvent ignores.
			switch(statusNew) {
			case PENDING:
				event = InformEvent.Inform_Pending;
				break;
			case STARTED:
				event = InformEvent.Inform_Started;
				break;
			case DOWNLOADING:
				event = InformEvent.Inform_Received;
				break;
			case COMPLETE:
				event = InformEvent.Inform_Succeed;
				break;
			case FAILED:
				event = InformEvent.Inform_Failed;
				break;
			case PAUSED:
				event = InformEvent.Inform_Paused;
				break;
			case DELETED:
				event = InformEvent.Inform_Deleted;
				break;
			default:
				event = null;
				break;
			}
			
			this.postEvent(event);
		}
	}

	public final DownloaderTaskStatus getStatus() {
		return this.status;
	}

	/**
	 * Null and already-registered listeners are ignored, and any Throwable from the vectors is
	 * swallowed.
	 */
	public final void addListener(DownloaderTaskListener listener) {
		if(listener != null) {
			try {
				synchronized(this.listeners) {
					if(this.listeners.contains(listener) == false) {
						this.listeners.add(listener);	
					}
				}
				
				synchronized(this.mainListeners) {
					if(this.mainListeners.contains(listener) == false) {
						this.mainListeners.add(listener);	
					}
				}
				
			} catch (Throwable localThrowable) {
			}
		}
	}
	
	/**
	 * Shares the object lock with applyStatus, so status changes and their posts happen one at a
	 * time in call order.
	 */
	public final synchronized void setStatus(DownloaderTaskStatus statusNew) {
		this.applyStatus(statusNew, true);
	}
	
	public final void postEvent(InformEvent event) {
		if(event != null) {
			// Inform_Deleted only goes to the queue, so it ends runEventLoop without any Mainloop
			// callback.
			if(event != null && event != InformEvent.Inform_Deleted) {
				EventDispatchTask dispatchTask = new EventDispatchTask(this, event);
				MainLoop.getHandler().post(dispatchTask);
			}

			if(event != null) {
				try {
					// The queue is unbounded, so put blocks only at Integer.MAX_VALUE entries; if
					// interrupted, the trace is printed and the event is not queued.
					this.eventQueue.put(event);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public final void clearListeners() {
		synchronized(this.listeners) {
			this.listeners.clear();
		}
		synchronized(this.mainListeners) {
			this.mainListeners.clear();
		}	
	}

	public final void removeListener(DownloaderTaskListener listener) {
		if(listener != null) {
			try {
				synchronized(this.listeners) {
					if(this.listeners.contains(listener) == true) {
						this.listeners.remove(listener);
					}
				}

				synchronized(this.mainListeners) {
					if(this.mainListeners.contains(listener) == true) {
						this.mainListeners.remove(listener);
					}
				}
			} catch (Throwable localThrowable) {
			}
		}
	}

	/**
	 * Drops queued events that runEventLoop has not taken yet; events already posted to MainLoop
	 * still run.
	 */
	public final synchronized void clearEvents() {
		this.eventQueue.clear();
	}

	public final void runEventLoop(){
		this.looping = true;

		while(true) {
			InformEvent eventNow = null;
			// 暂停、失败、完成、删除之后结束循环
			boolean finished = false;
			try {
				// take blocks until an event is queued.
				eventNow = (InformEvent) this.eventQueue.take();
	
				switch(eventNow) {
				case Inform_Pending:
				default:
					break;
				case Inform_Started:
					DownloaderTasker.getInstance().onTaskStartedSubloop(this.task);
					synchronized(listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskStartedSubloop(this.task);
							}
						}
					}
					break;
				case Inform_Detected:
					DownloaderTasker.getInstance().onTaskDetectedSubloop(this.task);
					synchronized(this.listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskDetectedSubloop(this.task);
							}
						}
					}
					break;
				case Inform_Received:
					DownloaderTasker.getInstance().onTaskReceivedSubloop(this.task);
					synchronized(this.listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskReceivedSubloop(this.task);
							}
						}
					}
					break;
				case Inform_Paused:
					finished = true;
					DownloaderTasker.getInstance().onTaskPausedSubloop(this.task);
					synchronized(this.listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskPausedSubloop(this.task);
							}
						}
					}
					break;
				case Inform_Failed:
					finished = true;
					DownloaderTasker.getInstance().onTaskFailedSubloop(this.task);
					synchronized(this.listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskFailedSubloop(this.task);
							}
						}
					}
					break;
				case Inform_Succeed:
					finished = true;
					// Times the listener callbacks alone into lastCompleteCostMillis, then times
					// handleComplete into the task's completeHandleCostMillis.
					long startCompleteTickMillis = SystemClock.elapsedRealtime();
					synchronized(this.listeners) {
						Iterator it = listeners.iterator();
						while(it.hasNext()) {
							DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
							if(listener != null) {
								listener.onTaskCompletedSubloop(this.task);
							}
						}
					}
					long endCompleteTickMillis = SystemClock.elapsedRealtime();
					this.lastCompleteCostMillis = (int)(endCompleteTickMillis - startCompleteTickMillis);
					this.task.handleComplete();

					long currentTickMillis = SystemClock.elapsedRealtime();
					long dispatchCostMillis = currentTickMillis - endCompleteTickMillis;
					this.task.completeHandleCostMillis = (int)dispatchCostMillis;
					// Here DownloaderTasker hears last, after listeners and handleComplete, while
					// for the other events it is called first.
					DownloaderTasker.getInstance().onTaskCompletedSubloop(this.task);
					break;
				case Inform_Deleted:
					finished = true;
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Breaking inside finally ends the loop after a terminal event even when one of
				// its callbacks throws, because that exception is discarded.
				if (finished) {
					Log.w("DownloadTest", "loopInform finish on command:" + eventNow);
					break;
				}
			}
		}
		
		this.looping = false;
	}

	public final boolean isLooping() {
		return this.looping;
	}
	
	public final int getLastCompleteCostMillis() {
		return this.lastCompleteCostMillis;
	}
}
