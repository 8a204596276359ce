package callara.client.android.petstar.ui.news;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.com.liuguangqiang.swipeback.SwipeBackLayout;

import callara.client.android.petstar.PetstarActivity;

/**
 * Base of the news screens: the content sits in a SwipeBackLayout, so a drag to the right closes
 * the screen and subclasses can listen to horizontal drags.
 */
public class NewsBaseActivity extends PetstarActivity {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSwipeBackLayout, false));
    }

    @Override
    public void setContentView(View view) {
        mSwipeBackLayout.removeAllViews();
        mSwipeBackLayout.addView(view);
        super.setContentView(mSwipeBackLayout);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSwipeBackLayout.removeAllViews();
        mSwipeBackLayout.addView(view, params);
        super.setContentView(mSwipeBackLayout);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    public void setSwipeHorizontalListener(SwipeBackLayout.SwipeHorizontalListener listener) {
        mSwipeBackLayout.setSwipeHorizontalListener(listener);
    }
}
