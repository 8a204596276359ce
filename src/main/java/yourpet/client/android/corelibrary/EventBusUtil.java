package yourpet.client.android.corelibrary;

import de.greenrobot.event.EventBus;

/** The app's two event buses: the common one, and the one for chat messages. */
public class EventBusUtil {
    private static final EventBusUtil INSTANCE = new EventBusUtil();

    private final EventBus mCommonEventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();
    private final EventBus mMessageEventBus = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();

    public static EventBusUtil getInstance() {
        return INSTANCE;
    }

    public EventBus getCommonEventBus() {
        return mCommonEventBus;
    }

    public EventBus getMessageEventBus() {
        return mMessageEventBus;
    }
}
