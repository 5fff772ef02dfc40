/*
 * Lists the gifts already picked up, loaded from the gift DAO's pickup-type-0 query into giftList,
 * which the lazily created adapter reads. After loading, onDataLoaded fetches each gift's game
 * icon and then posts a GotGiftRefreshRunnable to the UI thread to redraw the list. Deleting a
 * gift removes its database row, its icon file and its in-memory entry. Clicking a row outside
 * choice mode opens the gift's detail page through the event bus and records a stat.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.database.MyGiftDao;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.PathUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.List;

/**
 * 我的礼包-已领礼包页面
 */
public class GotGiftPage extends GiftListPage {
    /**
     * Filled by loadGiftList; the adapter reads it directly, so it must be non-null before the
     * adapter counts items.
     */
    protected List giftList;
    protected GotGiftListAdapter adapter;

    public GotGiftPage(Context context) {
        super(context);

        setEmptyText(context.getText(R.string.more_my_got_gift_tv_empty_notice));
    }

    @Override
    public void onEvent(Object arg) {
        // Every event just redraws the list; until getAdapter has run, the adapter is null and
        // events are ignored.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected List getGiftList() {
        return giftList;
    }

    @Override
    protected List loadGiftList() {
        // The list reference is replaced, so the adapter shows the new data only after a
        // notifyDataSetChanged.
        giftList = getGiftDao().getGiftsPickupType0();
        return giftList;
    }

    protected MyGiftDao getGiftDao() {
        return app.getDatabaseManager().getMyGiftDao();
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Created once and reused, so onEvent and the refresh runnable notify the same instance.
        if (adapter == null) {
            adapter = new GotGiftListAdapter(this);
        }
        return adapter;
    }

    @Override
    protected void deleteGift(GiftInfo gift) {
        getGiftDao().deleteGift(gift.giftId);
        FileUtil.deleteFile(gift.iconDestPath);

        // Runs after the database and file deletes, so the list entry is dropped even if the icon
        // file is absent.
        giftList.remove(gift);
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        super.onItemClick(av, view, position, id);
        // In a choice (edit) mode the click only goes to the base class and opens nothing.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            final GiftInfo gift = (GiftInfo)adapter.getItem(position);
            // For example, giftId 12, id 5 and gameId 7 give base +
            // "/giftDetail.html?sceneId=12&storeId=5&gameId=7".
            String url = PathUtil.getBaseUrl(context) + "/giftDetail.html?sceneId=" + gift.giftId
                    + "&storeId=" + gift.id + "&gameId=" + gift.gameId;

            eventBus.post(MessageType.SWITCH_PAGE, new Pair<PageId, String>(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url),
                    3);
            
            // Stat fields are joined with backticks: detail_gift, gd_wdlb, giftId, gameId.
            statsManager.addStat("detail_gift`gd_wdlb`" + gift.giftId + "`" + gift.gameId);
        }
    }

    @Override
    protected void onDataLoaded() {
        final List<GiftInfo> giftList = getGiftList();
        // With an empty list there are no icons to fetch, so no refresh is posted; the list must
        // be non-null here.
        if (giftList.size() == 0) {
            return;
        }
        
        for (GiftInfo gift : giftList) {
        	// The icon key concatenates gameId and packageName, e.g. 7 and a.b give "7a.b".
        	String gameId = gift.gameId + gift.packageName;
            AppEnvironmentUtil.getGameIconBitmap(context, gift.iconUrl, gameId);
        }

        // 获取图标后刷新adapter
        ThreadUtil.runOnUiThread(new GotGiftRefreshRunnable(this));
    }
}
