/*
 * Lazily created singleton that reads and writes booked-gift records through the BookGift DAO and
 * received gifts through the MyGift DAO. Both DAOs are fetched from the application's database
 * manager on each call. A write that reports a positive count, or a non-negative id for an insert,
 * is followed by a notification. Booked-gift changes go to a GiftDataNotifier as single-id lists,
 * and received-gift changes go to a MyGiftChangeNotifier. Deleting a booking also removes its
 * type-0 notification entry, keyed by the gift id read before the delete.
 */
package cn.brivovia.gamemanager.gift;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.database.GiftDao;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.model.GiftInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 表Gift{@link cn.brivovia.gamemanager.model.BookGift}管理类
 * 
 * 此类提供对Gift数据的增删改查，数据变更后通知监听器。
 */
public class GiftDataManager {
	
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile GiftDataManager instance = null;

    public static GiftDataManager getInstance(){
        if(instance == null){
            synchronized(GiftDataManager.class){
                if(instance == null){
                    instance = new GiftDataManager();
                }
            }
        }
        return instance;
    }



    private MyGiftChangeListener myGiftNotifier = new MyGiftChangeNotifier();
    private GiftDataListener bookGiftNotifier = new GiftDataNotifier();

    private GiftDataManager() {

    }

    /**
     * 获取Gift列表
     * 
     * @return 存储GameGift的列表，没有数据时返回空列表。
     */
    public List getGiftList() {

        List list = BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().getAllGifts();
        // A null DAO result becomes an empty list, so callers need no null check.
        return list == null ? new ArrayList() : list;
    }

    /**
     * 根据游戏ID获取对应游戏的礼包信息
     * 
     * @param id 游戏ID
     * @return 如果返回为null表示没有预约该游戏的礼包。
     */
    public BookGift getRecord(int id) {

        return BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().getGiftById(id);
    }

    /**
     * 向Gift表添加Gift对象，<code>gameGift</code>为null时返回-1。
     */
    public int insertRecord(BookGift gameGift) {

        if (gameGift!=null) {
        	// The DAO result is narrowed to int. Only a non-negative result triggers the insert
        	// notification, and that value is sent to listeners as the record id.
        	int reId = (int) BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().insertGift(gameGift);
        	if(reId >= 0){
        		notifyBookGiftInserted(reId);
        	}
        	return reId;
        }else{
        	return -1;
        }
    }

    /**
     * 删除指定ID的Gift对象
     */
    public int deleteRecord(int id) {

        return deleteRecord(id, true);
    }
    
    public int deleteRecordById(long giftId){
        return deleteRecordById(giftId, true);
    }

    /**
     * 删除指定ID的Gift对象
     * 
     * @param needSync 是否需要通知监听器
     */
    public int deleteRecord(int id, boolean needSync) {

        // Read before deleting so the gift id is still available to removeReminder.
        BookGift gameGift = BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().getGiftById(id);
        int count = BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().deleteById(id);
        if (count > 0) {
            removeReminder(gameGift);
        }

        // With needSync false the delete is silent, but the reminder is still removed.
        if (count > 0 && needSync) {
            notifyBookGiftDeleted(id);
        }
        return count;
    }
    
    /**
     * 根据giftId删除指定ID的Gift对象
     */
    public int deleteRecordById(long giftId, boolean needSync){
        int ret = 0;
        GiftDao giftDao = BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao();
        // Looks up the row by gift id and deletes nothing when no row is found. The notification
        // carries the row's own id rather than the gift id, as deleteRecord does.
        BookGift gameGift = giftDao.getGiftByGiftId(giftId);
        if (gameGift != null) {
            ret = giftDao.deleteByGiftId(giftId);
            if (ret > 0) {
                removeReminder(gameGift);
            }

            if (ret > 0 && needSync) {
                notifyBookGiftDeleted(gameGift.id);
            }
        }
        return ret;
    }

    /**
     * 修改表中指定游戏对象的过期字段。
     */
    public int updateRecord(int id, int expired) {

    	int count = BrivoViaClientApplication.getInstance().getDatabaseManager().getBookGiftDao().updateExpired(id, expired);

        // 如果修改成功，则通知变更
        if (count > 0) {
            // Only a positive update count is announced, as a single-id update.
            notifyBookGiftUpdated(id);
        }
        return count;
    }

    /**
     * 修改myGift的Gift对象。
     * 
     * @param giftId 需要修改的礼包ID
     */
    public int updateGiftState(int giftId,int state,long validTimeBegin,long validTimeEnd) {
    	
    	 int count = BrivoViaClientApplication.getInstance().getDatabaseManager().getMyGiftDao().updateGiftValidity(giftId, state, validTimeBegin, validTimeEnd);

        // 如果修改成功，则通知变更
        if (count > 0) {
            notifyMyGiftChanged();
        }
        return count;
    }
    
    /**
     * 保存领到的礼包。
     */
    public int deleteGifts(GiftInfo gift) {
        // Inserts the given gift through the MyGift DAO. A positive result, narrowed to int,
        // triggers the received-gift change notice.
        int count = (int) BrivoViaClientApplication.getInstance().getDatabaseManager().getMyGiftDao().insertGift(gift);

        // 如果保存成功
        if (count > 0) {
            notifyMyGiftChanged();
        }
        return count;
    }

    /**
     * 删除此礼包。
     */
    public int deleteGift(long giftId) {
        int count = BrivoViaClientApplication.getInstance().getDatabaseManager().getMyGiftDao().deleteGift(giftId);

        // 如果删除成功
        if (count > 0) {
            notifyMyGiftChanged();
        }
        return count;
    }

    /**
     * 修改Gift第一个礼包。
     */
    public int updateGift(long giftId) {

    	// Calls the MyGift DAO's deletePickupType1Gift for this id, and treats a positive count as
    	// a change.
    	int count = BrivoViaClientApplication.getInstance().getDatabaseManager().getMyGiftDao().deletePickupType1Gift(giftId);

        // 如果修改成功，则通知变更
        if (count > 0) {
            notifyMyGiftChanged();
        }
        return count;
    }

    /**
     * Drops the gift-time reminder of a deleted booking while its gift id is still known; the
     * delete notification that follows can no longer look the booking up.
     */
    private void removeReminder(BookGift gameGift) {
        BrivoViaClientApplication.getInstance().getDatabaseManager().getGameNotificationDao()
                .deleteByTargetAndType(gameGift.giftId, 0);
    }

    /**
     * 通知我的礼包Gift发生变化
     */
    private void notifyMyGiftChanged() {

        // One change notice carries no ids, so listeners must reload received gifts themselves.
        if (myGiftNotifier != null) {
            myGiftNotifier.onChanged();
        }
    }

    /**
     * 通知预约礼包Gift发生变化
     */
    private void notifyBookGiftDeleted(int id) {

        if (null != bookGiftNotifier) {
            // The single id is autoboxed to Integer inside a one-element list, because the
            // listener API takes lists.
            ArrayList ids = new ArrayList(1);
            ids.add(id);
            bookGiftNotifier.onDelete(ids);
        }
    }

    private void notifyBookGiftInserted(int id) {

        if (null != bookGiftNotifier) {
            ArrayList ids = new ArrayList(1);
            ids.add(id);
            bookGiftNotifier.onInsert(ids);
        }
    }

    private void notifyBookGiftUpdated(int id) {

        if (null != bookGiftNotifier) {
            ArrayList ids = new ArrayList(1);
            ids.add(id);
            bookGiftNotifier.onUpdate(ids);
        }
    }
}
