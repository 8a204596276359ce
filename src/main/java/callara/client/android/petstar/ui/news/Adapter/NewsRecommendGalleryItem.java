package callara.client.android.petstar.ui.news.Adapter;

import android.graphics.Color;
import android.view.View;

import callara.client.android.petstar.ui.adapteritem.NewsGalleryItem;

/**
 * The gallery row of the recommendation lists under a news article, on their darker background.
 */
public class NewsRecommendGalleryItem extends NewsGalleryItem {

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        root.setBackgroundColor(Color.parseColor("#1f000000"));
    }
}
