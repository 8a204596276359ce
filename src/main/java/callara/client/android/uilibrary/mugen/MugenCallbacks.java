package callara.client.android.uilibrary.mugen;

/**
 * What a load-more attacher asks of its owner.
 */
public interface MugenCallbacks {

    /**
     * Called when the list has been scrolled near its end and no load is running.
     */
    void onLoadMore();

    boolean isLoading();
}
