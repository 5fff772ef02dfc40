/*
 * Builds the rows of the packet list from a list of packet items, reusing rows through a view
 * holder stored as each view's tag. Each row shows the packet name, game name, formatted size, an
 * icon and a status label. The label is red when the game is installed or has no record in the
 * page's data manager, and green when it has a record and is not installed. The delete button gets
 * the page as its click listener and the row position as its tag.
 */
package cn.brivovia.gamemanager.page;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.RecyclingImageView;
import cn.brivovia.gamemanager.page.auxiliary.PacketItem;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

class PacketListAdapter extends BaseAdapter {

    final PacketManagerPage page;
    /**
     * The list is shared with the caller and not copied, so changes to it show after
     * notifyDataSetChanged.
     */
    List packets;

    public PacketListAdapter(PacketManagerPage packetmanagerpage, List list) {
        super();
        packets = new ArrayList();
        page = packetmanagerpage;
        packets = list;
    }

    public int getCount() {
        return packets.size();
    }

    public Object getItem(int i) {
        return packets.get(i);
    }

    public long getItemId(int i) {
        // The id is the row position, so it changes when rows above it are removed.
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        PacketViewHolder packetviewholder = null;
        View view1;

        // Only a new row needs its views looked up and its listener attached; a recycled row
        // brings its holder through its tag.
        if (view == null) {
            view1 = LayoutInflater.from(page.context).inflate(
                    R.layout.packet_manager_listview_item, null);
            packetviewholder = new PacketViewHolder(page);
            packetviewholder.icon = (RecyclingImageView) view1
                    .findViewById(R.id.ivAppIcon);
            packetviewholder.packetName = (TextView) view1
                    .findViewById(R.id.tvPacketName);
            packetviewholder.gameName = (TextView) view1
                    .findViewById(R.id.tvGameName);
            packetviewholder.packetSize = (TextView) view1
                    .findViewById(R.id.tvPacketSize);
            packetviewholder.appState = (TextView) view1
                    .findViewById(R.id.tvAppState);
            packetviewholder.deleteButton = (Button) view1
                    .findViewById(R.id.btnItemDelete);
            packetviewholder.deleteButton.setOnClickListener(page);
            view1.setTag(packetviewholder);
        } else {
            view1 = view;
            packetviewholder = (PacketViewHolder) view.getTag();
        }
        packetviewholder.packetName
                .setText(((PacketItem) packets.get(i)).info.packetName);
        packetviewholder.gameName.setText((new StringBuilder("游戏 : "))
                .append(((PacketItem) packets.get(i)).info.appName).toString());
        packetviewholder.packetSize.setText((new StringBuilder("占用空间 : "))
                .append(FileUtil.formatSize(((PacketItem) packets.get(i)).info.packetBytes))
                .toString());
        PackageInfo packageinfo = null;
        // getPackageInfo throws when the package is not installed; the exception is swallowed and
        // packageinfo stays null, which selects the not-installed branch.
        try {
            packageinfo = page.context.getPackageManager()
                    .getPackageInfo(
                            ((PacketItem) packets.get(i)).info.pkgName, 0);
        } catch (Exception exception) {
        }

        if (packageinfo != null) {
            // An installed game shows its own application icon and always gets the red caution
            // label.
            packetviewholder.icon.setImageDrawable(packageinfo.applicationInfo
                    .loadIcon(page.context.getPackageManager()));
            packetviewholder.appState.setText(" 谨慎删除 ");
            packetviewholder.appState.setTextColor(-1);
            packetviewholder.appState
                    .setBackgroundResource(R.drawable.textview_bg_color_red);
        } else {
            Bitmap bitmap;
            if (((PacketItem) packets.get(i)).icon != null) {
                bitmap = ((PacketItem) packets.get(i)).icon;
            } else {
                // Without a stored icon, the default drawable's bitmap is used; either bitmap is
                // passed to createRoundCornerBitmap with 10 and with iconSize for both sizes.
                bitmap = ((BitmapDrawable) page.context.getResources()
                        .getDrawable(R.drawable.default_icon_9u)).getBitmap();
            }

            packetviewholder.icon
                    .setImageBitmap(BitmapUtils.createRoundCornerBitmap(
                            bitmap, 10F, page.iconSize, page.iconSize, false));
            // -1 is opaque white.
            packetviewholder.appState.setTextColor(-1);
            // A record in the data manager for the package name marks the packet as deletable with
            // the green label; otherwise the label is red.
            if (page.dataManager
                    .getPacket(((PacketItem) packets.get(i)).info.pkgName) != null) {
                packetviewholder.appState.setText(" 可删除 ");
                packetviewholder.appState
                        .setBackgroundResource(R.drawable.textview_bg_color_green);
            } else {
                packetviewholder.appState.setText(" 谨慎删除 ");
                packetviewholder.appState
                        .setBackgroundResource(R.drawable.textview_bg_color_red);
            }
        }
        // The tag is set on every call, because a recycled row's button still holds its old
        // position.
        packetviewholder.deleteButton.setTag(Integer.valueOf(i));
        return view1;
    }
}
