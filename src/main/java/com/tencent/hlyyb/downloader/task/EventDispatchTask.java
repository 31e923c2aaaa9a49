/*
 * Delivers one task event on the main loop. The run method first hands the task to the matching
 * Mainloop callback of the DownloaderTasker singleton, then to every non-null listener in the
 * owning TaskNotifier's mainListeners. TaskNotifier builds one instance per event in postEvent and
 * posts it to MainLoop's handler, so callbacks follow the order of posts. The listener vector
 * stays locked for the whole loop, so addListener, removeListener and clearListeners on that
 * notifier wait until a dispatch finishes.
 */
package com.tencent.hlyyb.downloader.task;

import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.hlyyb.downloader.core.DownloaderTasker;

import java.util.Iterator;

final class EventDispatchTask implements Runnable {

	/**
	 * Fixed at construction; it alone decides which callback run makes.
	 */
	private InformEvent event = null;
	/**
	 * Supplies both the task passed to every callback and the mainListeners vector that run
	 * iterates.
	 */
	private TaskNotifier owner;
	
	EventDispatchTask(TaskNotifier owner, InformEvent event) {
		this.owner = owner;
		this.event = event;
	}
	@Override
	public final void run() {
		// Inform_Deleted has no case and falls to default, so it makes no callback; postEvent
		// never posts it here anyway.
		switch(this.event) {
		case Inform_Pending:
			DownloaderTasker.getInstance().onTaskPendingMainloop(this.owner.task);
			// Holding the vector's own monitor keeps the iterator valid against concurrent add or
			// remove on the Vector.
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskPendingMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Started:
			DownloaderTasker.getInstance().onTaskStartedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskStartedMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Detected:
			DownloaderTasker.getInstance().onTaskDetectedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskDetectedMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Received:
			DownloaderTasker.getInstance().onTaskReceivedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskReceivedMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Paused:
			DownloaderTasker.getInstance().onTaskPausedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskPausedMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Failed:
			DownloaderTasker.getInstance().onTaskFailedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskFailedMainloop(this.owner.task);
					}
				}
			}
			break;
		case Inform_Succeed:
			// Inform_Succeed is delivered through the Completed callbacks.
			DownloaderTasker.getInstance().onTaskCompletedMainloop(this.owner.task);
			synchronized(this.owner.mainListeners) {
				Iterator it = this.owner.mainListeners.iterator();
				while(it.hasNext()) {
					DownloaderTaskListener listener = (DownloaderTaskListener) it.next();
					if(listener != null) {
						listener.onTaskCompletedMainloop(this.owner.task);
					}
				}
			}
			break;
		default:
			break;
		}
		
	}

}
