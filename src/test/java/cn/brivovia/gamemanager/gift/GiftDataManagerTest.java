/*
 * Checks that when a gift is taken a second time, only the newer code is kept. The first code is
 * stored through deleteGifts, updateGift is called for the same gift id, and a second code is
 * stored. The test then reads the result both from the pickup-type-1 rows and through the bridge's
 * readGiftInfo, the way a page would.
 */
package cn.brivovia.gamemanager.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.install.InstallManagerTest;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.model.GiftInfo;

/** A gift dredged again: the new code replaces the earlier one in my gifts, as the page reads it back. */
@RunWith(RobolectricTestRunner.class)
public class GiftDataManagerTest {
    private BrivoViaClientApplication app;

    @Before
    public void setUp() throws Exception {
        app = InstallManagerTest.startedApp();
    }

    /**
     * Builds a gift for game 101 with the given id, pickup type and code; only those fields differ
     * between calls.
     */
    private static GiftInfo gift(long giftId, int pickupType, String code) {
        GiftInfo gift = new GiftInfo();
        gift.giftId = giftId;
        gift.gameId = 101;
        gift.packageName = "com.example.game";
        gift.title = "Gift";
        gift.pickupType = pickupType;
        gift.giftCode = code;
        // Every gift built here has expired set to 1.
        gift.expired = 1;
        return gift;
    }

    @Test
    public void dredgingAgainReplacesTheEarlierCode() throws Exception {
        GiftDataManager manager = GiftDataManager.getInstance();
        // Stores the first gift, whose code is OLD.
        manager.deleteGifts(gift(7002L, 1, "{\"code\":\"OLD\"}"));

        // Called between the two codes, so the second one replaces the first for gift 7002.
        manager.updateGift(7002L);
        manager.deleteGifts(gift(7002L, 1, "{\"code\":\"NEW\"}"));

        // There is exactly one pickup-type-1 row, so the second code did not add a duplicate.
        assertEquals(1, app.getDatabaseManager().getMyGiftDao().getGiftsPickupType1().size());
        // readGiftInfo is called statically with no view. The sceneId 7002 is the gift id, and the
        // call returns the stored code text as it was saved.
        assertEquals("{\"code\":\"NEW\"}",
                BrivoViaClientJSBridge.readGiftInfo(null, new JSONObject("{\"sceneId\":7002}")));
    }
}
