package callara.client.android.petstar.ui.card.manager.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a card list; subclasses supply getView and cast getItem to their row type.
 * The list is kept by reference, so changes to it show after notifyDataSetChanged.
 */
public abstract class BaseCardAdapter extends BaseAdapter {

    protected final LayoutInflater mLayoutInflater;
    private final List<?> mObjects;

    public BaseCardAdapter(@NonNull List<?> objects, Context context) {
        mObjects = objects;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
