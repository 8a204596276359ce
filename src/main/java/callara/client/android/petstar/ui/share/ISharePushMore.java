package callara.client.android.petstar.ui.share;

import java.util.List;

public interface ISharePushMore {
    /**
     * Called with a list of share ids. How they are handled is up to the implementer.
     */
    void pushMore(List<Long> shareIds);
}
