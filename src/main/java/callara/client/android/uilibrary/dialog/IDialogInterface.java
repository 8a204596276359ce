package callara.client.android.uilibrary.dialog;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 对话框管理接口
 */
public interface IDialogInterface {

    /**
     * 关闭对话框。
     */
    void dismissDialog();

    /**
     * 对话框是否正在显示
     * @return true - 显示，false - 不显示
     */
    boolean isDialogShowing();

    /**
     * 进度对话框
     * @param content 内容
     * @param isCancelable 点击返回键是否关闭Dialog
     */
    void showProgressDialog(String content, boolean isCancelable);


    /**
     * 进度对话框
     * @param content 内容
     * @param dismissListener   关闭Dialog的回调
     */
    void showProgressDialog(String content, DialogInterface.OnDismissListener dismissListener);


    /**
     * 一个按钮对话框
     * @param content 信息内容
     * @param positiveText 显示的文字
     * @param positiveButtonCallback 确定按钮点击的回调
     */
    void showOneButtonDialog(String content, String positiveText,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback);

    /**
     * 一个按钮对话框
     * @param title 标题
     * @param content 信息内容
     * @param positiveText 显示的文字
     * @param positiveButtonCallback 确定按钮点击的回调
     */
    void showOneButtonDialog(String title, String content, String positiveText,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback);

    /**
     * This is a one-button dialog with a title that the user cannot cancel with the back key. The
     * content, button text and callback have the same meaning as in the titled
     * showOneButtonDialog. Like the other methods here, it takes no activity, so the implementer
     * decides which screen shows the dialog.
     */
    void showOneButtonNoCancelDialog(String title, String content, String positiveText,
                                     MaterialDialog.SingleButtonCallback positiveButtonCallback);

    /**
     * 两个按钮对话框
     * @param title 标题
     * @param positiveText 确认按钮显示的文字
     * @param negativeText 取消按钮显示的文字
     * @param positiveButtonCallback 确认按钮点击的回调
     * @param negativeButtonCallback 取消按钮点击的回调
     */
    void showTwoButtonDialog(String title, String positiveText, String negativeText,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback,
                             MaterialDialog.SingleButtonCallback negativeButtonCallback);

    /**
     * 两个按钮对话框
     * @param title 标题
     * @param positiveText 确认按钮显示的文字
     * @param negativeText 取消按钮显示的文字
     * @param buttonColorRes 按钮颜色资源id
     * @param positiveButtonCallback 确认按钮点击的回调
     * @param negativeButtonCallback 取消按钮点击的回调
     */
    void showTwoButtonDialog(String title, String positiveText, String negativeText, int buttonColorRes,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback,
                             MaterialDialog.SingleButtonCallback negativeButtonCallback);

    /**
     * 两个按钮对话框
     * @param title 标题
     * @param content 信息内容
     * @param positiveText 确认按钮显示的文字
     * @param negativeText 取消按钮显示的文字
     * @param positiveButtonCallback 确认按钮点击的回调
     * @param negativeButtonCallback 取消按钮点击的回调
     */
    void showTwoButtonDialog(String title, String content, String positiveText, String negativeText,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback,
                             MaterialDialog.SingleButtonCallback negativeButtonCallback);


    /**
     * 两个按钮对话框
     * @param title 标题
     * @param content 信息内容
     * @param positiveText 确认按钮显示的文字
     * @param negativeText 取消按钮显示的文字
     * @param isCancelable 点击返回键是否关闭Dialog
     * @param positiveButtonCallback 确认按钮点击的回调
     * @param negativeButtonCallback 取消按钮点击的回调
     */
    void showTwoButtonDialog(String title, String content, String positiveText, String negativeText, boolean isCancelable,
                             MaterialDialog.SingleButtonCallback positiveButtonCallback,
                             MaterialDialog.SingleButtonCallback negativeButtonCallback);
}
