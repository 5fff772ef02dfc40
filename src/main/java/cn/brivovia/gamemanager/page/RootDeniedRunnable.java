/*
 * Posted to the UI thread when root is missing; unchecks the silent-install toggle and shows a
 * toast.
 */
package cn.brivovia.gamemanager.page;

class RootDeniedRunnable implements Runnable
{
    final SilentInstallRunnable parent;

    RootDeniedRunnable(SilentInstallRunnable flag)
    {
        parent = flag;
    }

    public void run()
    {
        // This setChecked is not a press, so SettingsFragment.onCheckedChanged ignores it and
        // writes no preference.
        parent.toggle.setChecked(false);
        parent.fragment.app.showShortToast("\u624B\u673A\u672A\u83B7\u5F97root\u6743\u9650");
    }
}
