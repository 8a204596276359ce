package callara.client.android.library.events.push;

/**
 * 头像设置监听
 *
 */
public class HeadImgSetEvent {
}
