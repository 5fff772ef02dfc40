package cn.brivovia.gamemanager.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.game1.ui.SpinningWheel;

/**
 * Stops the wheel's render thread while the screen is off and starts it again when it comes on.
 */
public class ScreenReceiver extends BroadcastReceiver {

    private final SpinningWheel wheel;

    public ScreenReceiver(SpinningWheel wheel) {
        this.wheel = wheel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            wheel.stopRenderThread();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            wheel.stopRenderThread();
            wheel.startRenderThread(wheel.getHolder());
        }
    }
}
