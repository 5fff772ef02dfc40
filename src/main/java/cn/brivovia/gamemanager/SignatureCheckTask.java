/*
 * Decides whether a downloaded APK may be installed over the package already on the device. When
 * checkSignature is set, it hashes the installed package's source file and the downloaded APK and
 * compares the two hashes. Otherwise it keeps the verified flag it was given. It then posts
 * SignatureResultTask to the UI thread with the result.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

class SignatureCheckTask
  implements Runnable
{
  final MainActivity activity;
  final boolean verified;
  final boolean checkSignature;
  final InstalledPackage packageInfo;
  final DownloadTask item;

  SignatureCheckTask(MainActivity activity, boolean verified, boolean checkSignature, InstalledPackage packageInfo, DownloadTask item)
  {
    this.activity = activity;
    this.verified = verified;
    this.checkSignature = checkSignature;
    this.packageInfo = packageInfo;
    this.item = item;
  }

  @Override
  public void run()
  {
    // Without checkSignature, the verified value passed in is the result, and no file is read.
    boolean valid = verified;
    if (checkSignature)
    {
      // Installed and downloaded packages match when both hashes are equal or both are missing
      String installedHash = FileUtil.getFileHash(packageInfo.packageInfo.applicationInfo.publicSourceDir);
      String downloadedHash = FileUtil.getFileHash(item.apkPath);
      // Examples: equal non-null hashes give true, and both null give true. An installed hash with
      // a null downloaded hash gives false, and so does a null installed hash with any downloaded
      // hash.
      if (((installedHash != null) && (installedHash.equals(downloadedHash))) || ((installedHash == null) && (downloadedHash == null)))
        valid = true;
      else
        valid = false;
    }
    // The result goes to the UI thread, because SignatureResultTask works with dialogs.
    ThreadUtil.runOnUiThread(new SignatureResultTask(this, valid));
  }
}
