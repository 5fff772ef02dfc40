/*
 * Backs a list of AppInfo rows that mixes index header rows (one-character sortKey) with app rows,
 * and tracks a checkbox flag per row for a multi-select edit mode. apps and checkedStates are
 * parallel lists. addApp and removeApp change both under DownloadedPkgsPage.LOCK, and getView pads
 * checkedStates if it falls behind. Checkbox, click and long-click callbacks flip a row's flag and
 * adjust selectedCount, then refresh the page's delete button and select-all label. Row icons come
 * from the page's drawable cache, then from the APK file, then from the installed package, then a
 * default image.
 */
package cn.brivovia.gamemanager.page;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.model.AppInfo;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;
import cn.brivovia.gamemanager.util.AppIconLoader;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用列表的适配器。<br>
 *
 * <p>{@link #setEditMode}用于切换编辑模式</p>
 */
class AppListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * 列表中数据
     */
    private List apps;

    /**
     * 是否处于编辑状态
     */
    private boolean editMode;

    /**
     * 被选中的个数
     */
    private int selectedCount;

    /**
     * 每次添加一个删除一个item的时候必须保持同步 ，否则显示的时候有问题
     */
    private List checkedStates;

    /**
     * Owning page; supplies the list view, context, resources, icon cache and the toolbar controls
     * this adapter updates.
     */
    final DownloadedPkgsPage page;

    AppListAdapter(DownloadedPkgsPage pkgsPage, List apps) {
        super();
        this.page = pkgsPage;
        this.apps = apps;
        // Starts with one false flag per app, so flag indexes line up with apps from the start.
        this.checkedStates = new ArrayList<Object>(this.apps.size());
        for (int i = 0; i < this.apps.size(); i++) {
            checkedStates.add(false);
        }
    }

    /**
     * 设置编辑模式
     *
     * @param mode 是否处于编辑状态
     */
    void setEditMode(boolean mode) {
        // Only a real change redraws the list; invalidateViews makes every visible row rebind in
        // getView and pick up the new checkbox or button visibility.
        if (mode != editMode) {
            this.editMode = mode;
            page.mMainList.invalidateViews();
        }
    }

    final boolean isEditMode() {
        return editMode;
    }

    final boolean isAllSelected() {
        // getCount includes index header rows, so this compares selectedCount against every row in
        // apps.
        return getCount() == selectedCount;
    }

    void selectAll(boolean select) {
        int count = getCount();
        // When nothing is selected and select is false, the existing flags are left as they are.
        // Otherwise every existing flag is overwritten, and selecting also pads the list up to
        // getCount: with 5 apps and 3 flags, count becomes 2 and the while loop appends two true
        // entries.
        if (selectedCount > 0 || select) {
            for (int i = 0; i < checkedStates.size(); i++) {
                checkedStates.set(i, select);
            }
            if (select) {
                if (checkedStates.size() < count) {
                    count -= checkedStates.size();
                    while (--count >= 0) {
                        checkedStates.add(select);
                    }
                }
            }
        }
        if (select) {
            // Every row is selected, so the count is the full apps size.
            selectedCount = getCount();
        } else {
            selectedCount = 0;
        }
    }

    final List getCheckedStates() {
        return checkedStates;
    }

    boolean isChecked(int position) {
        // Positions past the end of checkedStates read as unchecked instead of throwing.
        return position >= checkedStates.size() ? false : ((Boolean) checkedStates.get(position)).booleanValue();
    }

    /**
     * 添加一个数据
     *
     * @param pos 位置
     * @param app 对应的应用
     */
    void addApp(int pos, AppInfo app) {
        // Both lists get their insert together under the shared lock, so the flag at pos stays
        // paired with the new app.
        synchronized (DownloadedPkgsPage.LOCK) {
            apps.add(pos, app);
            checkedStates.add(pos, false);
        }
        // Checked apps are remembered before sorting and their flags are laid out again after, so
        // each flag stays with its app.
        List checkedApps = new ArrayList();
        for (int i = 0; i < apps.size(); i++) {
            if (isChecked(i)) {
                checkedApps.add(apps.get(i));
            }
        }
        // Example: apps [A, C] with flags [true, false]; adding B at 0 gives [B, A, C] and [false,
        // true, false], and checkedApps is [A]; after sorting to [A, B, C] the flags become [true,
        // false, false]. The match uses contains, so any app equal to a checked one is flagged
        // too.
        Collections.sort(apps, new AppKeyComparator(page));
        for (int i = 0; i < checkedStates.size() && i < apps.size(); i++) {
            checkedStates.set(i, checkedApps.contains(apps.get(i)));
        }
    }

    /**
     * 在指定的位置移除对应的应用<br>
     * 同时将选择状态也移除
     *
     * @param pos 需要删除的应用的索引
     */
    void removeApp(int pos) {
        synchronized (DownloadedPkgsPage.LOCK) {
            // Removes the flag at the same index so later rows keep their own flags; selectedCount
            // is not changed here.
            apps.remove(pos);
            checkedStates.remove(pos);
        }
    }

    final List getApps() {
        return apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int pos) {
        return apps.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so they shift whenever rows are inserted, removed or resorted.
        return pos;
    }

    @Override
    public boolean isEnabled(int position) {
        // A one-character sortKey marks an index header row; those rows are not clickable.
        return ((AppInfo) apps.get(position)).sortKey.length() != 1 ? super.isEnabled(position) : false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder = new AppViewHolder(page);
        String key = ((AppInfo) apps.get(position)).sortKey;
        // A fresh view is inflated on every call and convertView is not reused. Header rows get
        // only indexText and no tag. App rows wire the checkbox to this adapter and the action
        // button to the page, and store the holder as the view's tag.
        if (key.length() == 1) {
            convertView = LayoutInflater.from(page.context).inflate(R.layout.main_more_pkgs_listview_index, null);
            holder.indexText = (TextView) convertView.findViewById(R.id.indexTv);
        } else {
            convertView = LayoutInflater.from(page.context).inflate(R.layout.main_more_pkgs_listview_item, null);
            holder = new AppViewHolder(page);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbItemId);
            holder.icon = (RecyclingImageView) convertView.findViewById(R.id.ivAppIcon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvAppName);
            holder.infoText = (TextView) convertView.findViewById(R.id.tvPkgInfo);
            holder.actionButton = (Button) convertView.findViewById(R.id.btnItemButton);
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.actionButton.setOnClickListener(page);
            convertView.setTag(holder);
        }
        if (key.length() == 1) {
            holder.indexText.setText(((AppInfo) apps.get(position)).label);
        } else {
            // Pads checkedStates up to and including the row position; the loop adds
            // position - size + 1 entries.
            if (position >= checkedStates.size()) {
                int len = position - checkedStates.size() + 1;
                for (int i = 0; i < len; i++) {
                    checkedStates.add(false);
                }
            }

            AppInfo app = (AppInfo) getItem(position);
            holder = (AppViewHolder) convertView.getTag();
            // The position tag is set before setChecked because setChecked can fire
            // onCheckedChanged, which writes the flag at the tag's index.
            holder.checkBox.setTag(Integer.valueOf(position));
            holder.checkBox.setChecked(isChecked(position));
            // Edit mode shows the checkbox in place of the action button.
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
            }

            if (app != null) {
                holder.nameText.setText(app.label);
                holder.infoText.setText(app.infoText);
                holder.actionButton.setTag(position);
                loadIcon(app, holder);
            }
        }
        return convertView;
    }

    /**
     * set应用的图标
     *
     * @param app    数据
     * @param holder viewholder
     */
    private void loadIcon(AppInfo app, AppViewHolder holder) {
        // Any exception on the way ends with the default icon, including a failed cast when the
        // loaded icon is not a BitmapDrawable.
        try {
            // The cache key comes from app.packageName with -1 as the first argument.
            String key = AppEnvironmentUtil.joinIntAndString(-1, app.packageName);
            RecyclingBitmapDrawable value = page.mAppConfig.get(key);
            // On a cache miss the icon is read from the APK file and, if there is one, wrapped and
            // stored in the cache for later rows.
            if (value == null) {
                Logger.verbose("setItemIcon>>>>1");
                // app is reassigned here, so the later fallback reads packageName from the reloaded
                // AppInfo.
                app = AppIconLoader.loadApkInfo(page.context, app.apkPath);
                if (app.icon != null) {
                    Logger.verbose("setItemIcon>>>>2");
                    BitmapDrawable bd = (BitmapDrawable) app.icon;
                    RecyclingBitmapDrawable rbd = new RecyclingBitmapDrawable(page.res, bd.getBitmap());
                    value = rbd;
                    page.mAppConfig.put(key, rbd);
                }
            }
            if (value != null) {
                Logger.verbose("setItemIcon>>>>3");
                holder.icon.setImageDrawable(value);
            } else {
                Logger.verbose("setItemIcon>>>>4");
                // Neither the cache nor the APK gave an icon, so the installed package's icon is
                // used if the game manager knows the package, otherwise the default.
                InstalledPackage pack = page.app.getGameInfoManager().getInstalledGame(app.packageName);
                if (pack != null) {
                    holder.icon.setImageDrawable(pack.packageInfo.applicationInfo.loadIcon(page.packageManager));
                } else {
                    holder.icon.setImageResource(R.drawable.default_icon_9u);
                }
            }
        } catch (Exception e) {
            holder.icon.setImageResource(R.drawable.default_icon_9u);
        }
    }

    /**
     * 刷新底部操作工具栏中的删除的enable状态
     */
    void refreshSelectionState() {
        // Delete is enabled while at least one row is counted as selected.
        if (selectedCount > 0) {
            page.enableDelete();
        } else {
            page.disableDelete();
        }
    }

    public void updateSelectAllText() {
        if (isAllSelected()) {
            // The label switches to the unselect-all text once every row counts as selected.
            page.mSelectAllButton.setText(page.res.getText(R.string.un_selectAll));
        } else {
            page.mSelectAllButton.setText(page.res.getText(R.string.selectAll));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onItemChecked(buttonView, isChecked);
    }

    /**
     * item的cbox的选择监听器
     *
     * @param cb      复选框
     * @param checked 是否选择
     */
    private void onItemChecked(CompoundButton cb, boolean checked) {
        // Nothing to update before any flags exist.
        if (checkedStates.size() == 0) {
            return;
        }
        // Only a user press changes the count. Programmatic setChecked calls from getView and the
        // click handlers also arrive here, and the click handlers adjust the count themselves.
        if (cb.isPressed()) {
            updateSelectedCount(checked);
        }
        // The tag holds the row position set in getView.
        checkedStates.set((Integer) cb.getTag(), checked);
        updateSelectAllText();
        page.mTopBar.requestLayout();
        refreshSelectionState();
    }

    private void updateSelectedCount(boolean increase) {
        if (increase) {
            selectedCount++;
        } else {
            selectedCount--;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if (!editMode) {
            page.toggleEditMode();
        }
        // Toggles the row's box, moves the count with the box's new state and stores the flag at
        // the long-pressed position.
        CheckBox checkBox = ((AppViewHolder) view.getTag()).checkBox;
        if (checkBox != null) {// 点击编辑 选中当前选中的
            checkBox.setChecked(!checkBox.isChecked());
            updateSelectedCount(checkBox.isChecked());
            checkedStates.set(position, checkBox.isChecked());
            refreshSelectionState();
            updateSelectAllText();
            page.statsManager.addStat("btn_edit`gd_azb``");
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only edit mode reacts: the box is toggled, and the count and the stored flag follow its
        // new state.
        if (editMode) {// 编辑模式下 对选中的item 进行标记选中
            CheckBox checkBox = ((AppViewHolder) view.getTag()).checkBox;
            checkBox.setChecked(!checkBox.isChecked());
            updateSelectedCount(checkBox.isChecked());
            checkedStates.set(position, checkBox.isChecked());
            refreshSelectionState();
            updateSelectAllText();
        }
    }
}
