/*
 * Reconciles locally stored gifts with the server. runSceneSync hands the work to SceneSyncTask on
 * a background thread. That task calls collectSceneIds to build the request and applyServerStatus
 * to apply the reply. Both helpers read the booked-gift and owned-gift tables through the database
 * manager, and applyServerStatus writes changes back through the GiftDataManager singleton.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.gift.GiftDataManager;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftStatusSync {

    public static void runSceneSync(BrivoViaClientApplication app, Runnable callback) {
        ThreadUtil.runInBackground(new SceneSyncTask(app, callback));
    }

    /**
     * Joins the distinct gift ids of booked gifts, then owned gifts, with commas and drops the
     * trailing comma. An id found in both tables appears once, at its first position. Example:
     * booked 3 and 5 plus owned 5 and 8 give "3,5,8". With no gifts it returns null, which
     * SceneSyncTask treats as nothing to sync.
     */
    static String collectSceneIds(BrivoViaClientApplication app) {
        StringBuilder sceneIds = new StringBuilder();
        List<BookGift> bookGifts = app.getDatabaseManager().getBookGiftDao().getAllGifts();
        List<GiftInfo> gifts = app.getDatabaseManager().getMyGiftDao().getAllGifts();
        List idsCandidate = new ArrayList();
        if (bookGifts != null && bookGifts.size() > 0) {
            for (BookGift bg : bookGifts) {
                if (!idsCandidate.contains(bg.giftId)) {
                    sceneIds.append(bg.giftId).append(',');
                    idsCandidate.add(bg.giftId);
                }
            }
        }

        if (gifts != null && gifts.size() > 0) {
            for (GiftInfo gift : gifts) {
                if (!idsCandidate.contains(gift.giftId)) {
                    sceneIds.append(gift.giftId).append(',');
                    idsCandidate.add(gift.giftId);
                }
            }
        }

        String ids = null;
        if (sceneIds.length() > 0) {
            ids = sceneIds.deleteCharAt(sceneIds.length() - 1).toString();
        }
        return ids;
    }

    /**
     * Owned gifts missing from the reply are deleted. For the rest, when all three exchange fields
     * are present, the state and validity window are updated only if one of them differs. Booked
     * gifts missing from the reply are deleted by record, and their state is updated when
     * subscribeValid differs. A JSONException stops processing there, keeping changes already
     * made.
     */
    static void applyServerStatus(BrivoViaClientApplication app, JSONObject remoteStatusCollection) {
        try {
            List<GiftInfo> gifts = app.getDatabaseManager().getMyGiftDao().getAllGifts();
            GiftDataManager gdm = GiftDataManager.getInstance();

            if (gifts != null && gifts.size() > 0) {
                String sceneKey;
                boolean valid;
                long start, end;
                JSONObject remoteStatus;
                for (GiftInfo giftInfo : gifts) {
                    sceneKey = String.valueOf(giftInfo.giftId);
                    if (!remoteStatusCollection.has(sceneKey)) {
                        Logger.debug("gift " + sceneKey + " is not exsit on server, delete");
                        GiftDataManager.getInstance().deleteGift(giftInfo.giftId);
                        continue;
                    }

                    remoteStatus = remoteStatusCollection.getJSONObject(sceneKey);
                    if (remoteStatus != null && (remoteStatus.has("exchangeValid")
                            && remoteStatus.has("exchangeStarttime")
                            && remoteStatus.has("exchangeEndtime"))) {
                        valid = remoteStatus.getBoolean("exchangeValid");
                        start = FileUtil.getLong(remoteStatus, "exchangeStarttime");
                        end = FileUtil.getLong(remoteStatus, "exchangeEndtime");

                        // A stored expired value of 1 matches valid true, and any other value
                        // matches false. A mismatch, or a changed start or end time, triggers an
                        // update that writes 1 for true and 0 for false.
                        if ((valid != (giftInfo.expired == 1))
                                || (start != giftInfo.validTimeBegin)
                                || (end != giftInfo.validTimeEnd)) {
                            gdm.updateGiftState(giftInfo.id, valid ? 1 : 0, start, end);
                        }
                    }
                }
            }

            List<BookGift> bookGifts = app.getDatabaseManager().getBookGiftDao().getAllGifts();
            if (bookGifts != null && bookGifts.size() > 0) {
                String sceneKey;
                boolean valid;
                JSONObject remoteStatus;
                for (BookGift bg : bookGifts) {
                    sceneKey = String.valueOf(bg.giftId);
                    if (!remoteStatusCollection.has(sceneKey)) {
                        Logger.debug("booked gift " + sceneKey + " is not exsit on server, delete");
                        GiftDataManager.getInstance().deleteRecordById(bg.giftId);
                        continue;
                    }

                    remoteStatus = remoteStatusCollection.getJSONObject(sceneKey);
                    if (remoteStatus != null && remoteStatus.has("subscribeValid")) {
                        valid = remoteStatus.getBoolean("subscribeValid");

                        // Uses the same 1-for-true rule as owned gifts, but only the single
                        // subscribeValid flag is compared.
                        if (valid != (bg.expired == 1)) {
                            gdm.updateRecord(bg.id, valid ? 1 : 0);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
