/*
 * Holds the views of one packet row, so a recycled row does not need to look them up again.
 */
package cn.brivovia.gamemanager.page;

import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

public class PacketViewHolder {

    final PacketManagerPage page;
    public RecyclingImageView icon;
    public TextView packetName;
    public TextView gameName;
    public TextView packetSize;
    public TextView appState;
    public Button deleteButton;

    public PacketViewHolder(PacketManagerPage packetmanagerpage) {
        super();
        page = packetmanagerpage;
    }
}
