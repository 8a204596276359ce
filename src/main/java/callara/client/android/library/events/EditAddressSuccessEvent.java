package callara.client.android.library.events;

/**
 * 修改地址成功
 *
 */
public class EditAddressSuccessEvent {
}
