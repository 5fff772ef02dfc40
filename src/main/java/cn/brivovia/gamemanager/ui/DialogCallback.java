/*
 * Callback pair for a dialog's confirm and cancel buttons.
 */
package cn.brivovia.gamemanager.ui;

public interface DialogCallback {
    /**
     * 对话框确认按钮点击回调接口
     */
    void onConfirm();

    /**
     * 对话框取消按钮点击回调接口
     */
    void onCancel();
}
