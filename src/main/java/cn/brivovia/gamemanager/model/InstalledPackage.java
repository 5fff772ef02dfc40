/*
 * Wraps the system PackageInfo. label, stats and upgradeInfo stay null until they are set, and
 * rank keeps its default of -1.
 */
package cn.brivovia.gamemanager.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

/**
 * An installed package; rank is its game id in the store, -1 when it is not a store game.
 */
public class InstalledPackage {
	public PackageInfo packageInfo;
	public int rank = -1;
	public String label;
	public PackageStats stats;
	public UpgradeInfo upgradeInfo;

	public InstalledPackage(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}
}
