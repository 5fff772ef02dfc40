package cn.brivovia.gamemanager.model;

import android.graphics.drawable.Drawable;

/**
 * An APK file on storage, as listed by the space manager. The field names do not say what they
 * hold: version holds the package name, path the version name, sortOrder the version code,
 * versionCode the state, installTime the file length and packageName the APK path.
 */
public class AppInfo {
	public String label;
	public String version;
	public String path;
	public int sortOrder;
	public int versionCode;
	public long installTime;
	public String packageName;
	/** info text shown under the name */
	public String category;
	public boolean enabled;
	/** sort key */
	public String note;
	/** group letter */
	public String tag;
	public Drawable icon;

	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}

	public long getInstallTime() {
		return installTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
