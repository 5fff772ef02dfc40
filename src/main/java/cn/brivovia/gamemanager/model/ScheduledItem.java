/*
 * Plain holder pairing a DownloadTask with start and end times and a priority; it has no logic.
 */
package cn.brivovia.gamemanager.model;


public class ScheduledItem {
	public ScheduledItem(DownloadTask obj, long startTime, long endTime,
			int priority) {
		target = obj;
		this.startTime = startTime;
		this.endTime = endTime;
		this.priority = priority;
	}

	public DownloadTask target;
	public long startTime;
	public long endTime;
	public int priority;
}
