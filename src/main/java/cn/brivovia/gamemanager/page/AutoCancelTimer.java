/*
 * Countdown timer whose ticks do nothing; when it finishes it cancels whatever timer the owner
 * holds in countDownTimer and sets that field to null.
 */
package cn.brivovia.gamemanager.page;

import android.os.CountDownTimer;

class AutoCancelTimer extends CountDownTimer {
	final WebPageBase owner;
	
	AutoCancelTimer(WebPageBase owner, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		
		this.owner = owner;
	}

	@Override
	public void onTick(long n) {
		
	}

	@Override
	public void onFinish() {
		owner.countDownTimer.cancel();
		owner.countDownTimer = null;
	}
}
