/*
 * Accepts only file names that begin with user_guide_, so listGuideItems picks out the guide page
 * images in a version folder.
 */
package cn.brivovia.gamemanager;

import java.io.File;
import java.io.FilenameFilter;

class GuideFileFilter implements FilenameFilter {
	final UserGuideActivity activity;

	GuideFileFilter(UserGuideActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("user_guide_");
	}
}
