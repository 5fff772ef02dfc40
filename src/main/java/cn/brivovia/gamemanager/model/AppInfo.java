/*
 * A mutable holder for an APK file's details. The fields are public, and the getters and setters
 * only read or write them, so both ways of access see the same values.
 */
package cn.brivovia.gamemanager.model;

import android.graphics.drawable.Drawable;

/**
 * An APK file on storage, as listed by the space manager.
 */
public class AppInfo {
	public String label;
	public String packageName;
	public String versionName;
	public int versionCode;
	public int state;
	public long fileLength;
	public String apkPath;
	/** info text shown under the name */
	public String infoText;
	/**
	 * enabled, sortKey, groupLetter and icon have no setters and are written through the fields
	 * directly.
	 */
	public boolean enabled;
	public String sortKey;
	public String groupLetter;
	public Drawable icon;

	public String getApkPath() {
		return apkPath;
	}

	public String getVersionName() {
		return versionName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}
}
