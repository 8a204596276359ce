package callara.client.android.petstar.ui.share;

public interface IShareLoadMore {
    /**
     * Called with a share count. What to load is up to the implementer.
     */
    void loadMore(int shareCount);
}
