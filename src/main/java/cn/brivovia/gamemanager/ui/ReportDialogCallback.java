/*
 * Callback pair for the report dialog's confirm and cancel buttons.
 */
package cn.brivovia.gamemanager.ui;

public interface ReportDialogCallback {
    /**
     * 举报对话框确认按钮点击回调接口
     */
    void onConfirm();

    /**
     * 举报对话框取消按钮点击回调接口
     */
    void onCancel();

}
