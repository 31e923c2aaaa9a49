/*
 * Task lifecycle events queued by TaskNotifier; copyValues returns a separate array of all the
 * constants.
 */
package com.tencent.hlyyb.downloader.task;

public enum InformEvent {
	Inform_Pending,
	Inform_Started,
	Inform_Detected,
	Inform_Received,
	Inform_Paused,
	Inform_Failed,
	Inform_Succeed,
	Inform_Deleted;
	
	public static InformEvent[] copyValues() {
		return (InformEvent[]) values().clone();
	}
}
