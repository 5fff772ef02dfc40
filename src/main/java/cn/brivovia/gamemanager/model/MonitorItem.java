/*
 * Holds one run. When TrafficMonitor builds it, only one of wifi and gprs is nonzero, because all
 * bytes go under the network active at report time.
 */
package cn.brivovia.gamemanager.model;

/**
 * Traffic of one game over one watched run, a row of network_monitor_apps.
 */
public class MonitorItem {
	public String packageName;
	public long wifi;
	public long gprs;
	public long startTime;
	public long endTime;

	public MonitorItem(String packageName, long wifi, long gprs, long startTime, long endTime) {
		this.packageName = packageName;
		this.wifi = wifi;
		this.gprs = gprs;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
