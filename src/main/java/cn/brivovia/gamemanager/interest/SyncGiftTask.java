/*
 * Sends every gift with a nonzero expired value to the server in one request. For each gift the
 * reply marks timeChanged, it stores the new time through the scheduler's rescheduleTime, then
 * re-arms alarms with showNext.
 */
package cn.brivovia.gamemanager.interest;

import cn.brivovia.gamemanager.database.GiftDao;
import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncGiftTask implements Runnable {

	final NotificationScheduler owner;
	
	SyncGiftTask(NotificationScheduler owner){
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
			JSONObject resultObject = null;
			JSONObject giftObject;
			try {
				giftObject = new JSONObject();
				GiftDao store = owner.repository.getBookGiftDao();
				if(store!=null){
					List<BookGift> gifts = store.getAllGifts();
					JSONArray giftArray = new JSONArray();
					for(BookGift gift : gifts){
						if(gift.expired==0)
							continue;
						JSONObject object = new JSONObject();
						object.put("sceneId", gift.giftId);
						object.put("getStarttime", gift.getGiftTime);
						giftArray.put(object);
					}
					if(giftArray.length()==0){
						return;
					}
					Logger.verbose("giftArray :" + giftArray.toString());
					
					giftObject.put("list", giftArray);
					resultObject = ApiClient.postJson(giftObject, owner.context, "/api/op.ka.msg.listByKaIds");
					
					if(resultObject!=null){
						JSONObject stateObject = resultObject.getJSONObject("state");
						
						if(stateObject!=null&&stateObject.getString("code").startsWith("200")){
							Logger.verbose("resultObject : " + resultObject.toString());
							JSONObject data = resultObject.getJSONObject("data");
							if(data!=null){
								// Loops over all gifts, including those left out of the request.
								// optJSONObject gives null for ids absent from data, so those
								// gifts are skipped.
								for(BookGift gift: gifts){
									JSONObject giftDetail = data.optJSONObject(String.valueOf(gift.giftId)); 
									// An entry present without timeChanged makes getBoolean throw.
									// That ends the loop in the catch, and showNext is not called.
									if(giftDetail!=null && giftDetail.getBoolean("timeChanged")){
										long upTime = FileUtil.getLong(giftDetail, "getStarttime");
										owner.rescheduleTime(gift.giftId, upTime);
									}
								}
								owner.showNext(owner.context);
							}
							
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			

	}
}
