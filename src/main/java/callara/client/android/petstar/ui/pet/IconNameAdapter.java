package callara.client.android.petstar.ui.pet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.petstar.R;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Rows of an icon and a name (wiki_choice_pet_race_list_item), for the race, breed and disease lists.
 */
public abstract class IconNameAdapter<T> extends BaseAdapter {

    private final List<T> mItems = new ArrayList<>();

    public void setItems(List<? extends T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    protected abstract String getIcon(T item);

    protected abstract String getName(T item);

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wiki_choice_pet_race_list_item, parent, false);
        }
        T item = getItem(position);
        ((SimpleDraweeView) convertView.findViewById(R.id.icon))
                .setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(getIcon(item))));
        ((TextView) convertView.findViewById(R.id.name)).setText(getName(item));
        return convertView;
    }
}
