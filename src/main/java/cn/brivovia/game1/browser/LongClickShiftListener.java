/*
 * Long-click handler shared by BrowserTab: on API 14 and above it leaves the event unconsumed, and
 * below that it dispatches a shift key-down to the view.
 */
package cn.brivovia.game1.browser;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

final class LongClickShiftListener implements View.OnLongClickListener {
    
    @Override
    public boolean onLongClick(View v)  {
         return  Build.VERSION.SDK_INT >= 14 ? false : dispatchShiftKey(v);
    }
    
    private boolean dispatchShiftKey(View v)  {
        boolean handled =  false ;
        try   {
            KeyEvent shiftEvent =  new  KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0,
                0);
            shiftEvent.dispatch(v);
            // The click is reported as consumed only if the dispatch did not throw.
            handled =  true ;
        }  catch  (Exception e)  {
            e.printStackTrace();
        }
        return  handled;
    }
}
