package callara.client.android.library.events;

/**
 * 钱包卡变化
 *
 */
public class CardChangeEvent {
}
