/*
 * Callback interface through which the news detail web view reports that its page finished
 * loading.
 */
package callara.client.android.petstar.ui.news;

public interface NewsDetailLoadingListener {

    public void onDataLoadComplete();


}
