/*
 * Shows two custom-layout TimedToasts. One offers a memory clean-up with a size figure; the other
 * shows an app's Wi-Fi and mobile data figures. Each method inflates its layout and wires both the
 * button and the whole view to the caller's listener through ToastClickListener, so any tap also
 * cancels the toast. It then fills in the text fields and sizes, positions and enqueues the toast
 * with a duration of 3000.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.ui.TimedToast;

public class ToastUtil {

    /**
     * 内存清理Toast
     *
     * @param memorySize         可清理的内存空间
     * @param onClickListener 点击Toast事件处理
     */
    public static void showMemoryClearToast(String memorySize, final View.OnClickListener onClickListener) {
        // Despite the variable name, this is the application instance. It is the context for
        // inflation, for the toast and for the window service.
        BrivoViaClientApplication activity = BrivoViaClientApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.toast_memory_clear, null);
        final TimedToast toast = new TimedToast(activity, layout);
        Button btnSetting = (Button) layout.findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new ToastClickListener(onClickListener, toast));
        // The button and the layout each get their own wrapper, so a tap anywhere on the toast
        // runs the listener and cancels the toast.
        layout.setOnClickListener(new ToastClickListener(onClickListener, toast));
        TextView tvSize = (TextView) layout.findViewById(R.id.tvSize);
        tvSize.setText(memorySize);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Width is the screen width minus 12, capped by the screen height. For example, 720x1280
        // gives min(708, 1280) = 708, and 1280x720 gives min(1268, 720) = 720.
        toast.setWidth(Math.min(d.getWidth() - 12, d.getHeight()));
        // Gravity anchors the toast at top centre, with x offset 0 and y offset 6.
        toast.setPosition(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 6);
        toast.setDuration(3000);
        toast.enqueue();
    }

    /**
     * 流量监控Toast
     */
    public static void showNetworkMonitorToast(String appName, String wifiFlow, String gprsFlow,
                                               final View.OnClickListener onClickListener) {
        // Built the same way as showMemoryClearToast, but with three text fields instead of one.
        BrivoViaClientApplication activity = BrivoViaClientApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.toast_network_monitor, null);
        final TimedToast toast = new TimedToast(activity, layout);
        Button btnDetail = (Button) layout.findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(new ToastClickListener(onClickListener, toast));
        layout.setOnClickListener(new ToastClickListener(onClickListener, toast));
        TextView tvAppName = (TextView) layout.findViewById(R.id.tvAppName);
        tvAppName.setText(appName);
        TextView tvWifiSize = (TextView) layout.findViewById(R.id.tvWifiSize);
        tvWifiSize.setText(wifiFlow);
        TextView tvGprsSize = (TextView) layout.findViewById(R.id.tvGprsSize);
        tvGprsSize.setText(gprsFlow);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        toast.setWidth(Math.min(d.getWidth() - 12, d.getHeight()));
        toast.setPosition(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 6);
        toast.setDuration(3000);
        toast.enqueue();
    }

}
