/*
 * Adapts a list of T for a ListView with sticky section headers, optionally framing the data with
 * one head row before it and a count row and a foot row after it. Rows are laid out as head
 * placeholders, then mDataList, then foot placeholders. The placeholder lists are rebuilt from the
 * has...View overrides on every notifyDataSetChanged, and the lastHas flags they record drive
 * position mapping and view types. Every data mutator changes mDataList and then calls
 * notifyDataSetChanged. getView and getHeaderView create an item object for each new row view,
 * keep it in the view's tag, and reuse it when the list recycles that view.
 */
package callara.client.android.uilibrary.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import callara.client.android.uilibrary.R;
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CommonStickyHeaderAdapter<T> extends BaseAdapter implements IAdapter<T>, StickyListHeadersAdapter {

    private final boolean DEBUG = false;

    /**
     * Holds one null placeholder when a head row is shown; only its size matters, both for the row
     * count and for the offset from list position to data index.
     */
    private final List<Object> mHeadList = new ArrayList<>();

    private LinkedList<T> mDataList = new LinkedList<>();

    /**
     * Placeholders for the count row and then the foot row, zero to two entries, which sit after
     * the data.
     */
    private final List<Object> mFootList = new ArrayList<>();

    private LayoutInflater mInflater;

    /**
     * Number of data view types that getItemType may return; the three extra row kinds ahead of
     * them take types 0 to 2.
     */
    private int mViewTypeCount;

    /**
     * The three lastHas flags cache the has...View answers from the latest resetHeadFoot, so
     * position checks and getView agree with the placeholder lists even if the overrides change
     * before the next refresh.
     */
    private boolean lastHasHeadView = false;

    private boolean lastHasCountView = false;

    private boolean lastHasFootView = false;

    /**
     * Copies data into its own LinkedList, so later changes to the caller's list don't reach the
     * adapter; a null list gives an empty one. The has...View overrides run here, from the base
     * constructor, before subclass field initializers.
     */
    protected CommonStickyHeaderAdapter(List<T> data, int viewTypeCount) {
        if (data != null) {
            mDataList = new LinkedList<>(data);
        } else {
            mDataList = new LinkedList<>();
        }
        resetHeadFoot();
        mViewTypeCount = viewTypeCount;
        notifyDataSetChanged();
    }

    protected CommonStickyHeaderAdapter(List<T> data) {
        this(data, 1);
    }


    public boolean hasHeadView() {
        return false;
    }

    public boolean hasCountView() {
        return false;
    }

    public boolean hasFootView() {
        return false;
    }

    public AdapterHeadItem onCreateHeadItem() {
        return null;
    }

    public AdapterFootItem onCreateFootItem() {
        return null;
    }

    public AdapterCountItem onCreateCountItem() {
        return null;
    }

    /**
     * Same effect as notifyDataSetChanged, which also resets the placeholders; it re-lays out the
     * extra rows after a has...View answer changes.
     */
    public void updateHeaderAndFooter() {
        resetHeadFoot();
        notifyDataSetChanged();
    }

    private void resetHeadFoot() {
        mHeadList.clear();
        mFootList.clear();
        // Each assignment inside a condition records the override's answer in its flag and tests
        // it in one step; the count placeholder goes in before the foot, so the foot stays the
        // last position.
        if (lastHasHeadView = hasHeadView()) {
            mHeadList.add(null);
        }
        if (lastHasCountView = hasCountView()) {
            mFootList.add(null);
        }
        if (lastHasFootView = hasFootView()) {
            mFootList.add(null);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        resetHeadFoot();
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return mHeadList.size() + mDataList.size() + mFootList.size();
    }

    @Override
    public final T getItem(int position) {
        int dataPosition = position - mHeadList.size();
        if (dataPosition < 0 || dataPosition >= mDataList.size()) {
            return null;
        }
        return mDataList.get(dataPosition);
    }

    @Override
    public final void setData(List<T> data) {
        if (data != null) {
            mDataList = new LinkedList<>(data);
        } else {
            mDataList = new LinkedList<>();
        }
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getData() {
        return new ArrayList<>(mDataList);
    }

    @Override
    public final int getDataCount() {
        return mDataList.size();
    }

    @Override
    public final void addData(T data) {
        if (data != null) {
            mDataList.add(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void addDatas(List<T> datas) {
        if (datas != null) {
            final List<T> tmpData = new ArrayList<>();
            for (final T data : datas) {
                if (data != null) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertData(int location, T data) {
        if (location >= 0 && location <= mDataList.size() && data != null) {
            mDataList.add(location, data);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertDatas(int location, List<T> datas) {
        if (location >= 0 && location <= mDataList.size() && datas != null) {
            final List<T> tmpData = new ArrayList<>();
            for (final T data : datas) {
                if (data != null) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(location, tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void addNoRepeatData(T data) {
        if (data != null) {
            if (!mDataList.contains(data)) {
                mDataList.add(data);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Duplicates are checked against the current data and within the incoming list, so two equal
     * new elements are added once.
     */
    @Override
    public final void addNoRepeatDatas(List<T> datas) {
        if (datas != null) {
            final List<T> tmpData = new ArrayList<>();
            for (final T data : datas) {
                if (data != null && !mDataList.contains(data) && !tmpData.contains(data)) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertNoRepeatData(int location, T data) {
        if (location >= 0 && location <= mDataList.size() && data != null) {
            if (!mDataList.contains(data)) {
                mDataList.add(location, data);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertNoRepeatDatas(int location, List<T> datas) {
        if (location >= 0 && location <= mDataList.size() && datas != null) {
            final List<T> tmpData = new ArrayList<>();
            for (final T data : datas) {
                if (data != null && !mDataList.contains(data) && !tmpData.contains(data)) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(location, tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void removeData(int location) {
        if (location >= 0 && location < mDataList.size()) {
            mDataList.remove(location);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void removeDatas(int startLocation, int count) {
        if (startLocation >= 0 && startLocation < mDataList.size()) {
            for (int i = 0; i < count; i++) {
                if (startLocation < mDataList.size()) {
                    mDataList.remove(startLocation);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void clearDatas() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public final void updateData(int location, T data) {
        if (location >= 0 && location < mDataList.size() && data != null) {
            mDataList.remove(location);
            mDataList.add(location, data);
            notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isDataEmpty() {
        return mDataList.isEmpty();
    }

    @Override
    public void release() {
        mDataList.clear();
        mHeadList.clear();
        mFootList.clear();
        notifyDataSetChanged();
    }

    @Override
    public final void updateItem(int location) {
        notifyDataSetChanged();
    }

    @Override
    public final boolean contains(T data) {
        return mDataList.contains(data);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else if (isFooterPosition(position)) {
            return 1;
        } else if (isCounterPosition(position)) {
            return 2;
        }

        return getItemType(position - (lastHasHeadView ? 1 : 0), getItem(position)) + 3;
    }

    public final boolean isHeaderPosition(int position) {
        if (lastHasHeadView && (position == 0)) {
            return true;
        }
        return false;
    }

    public final boolean isFooterPosition(int position) {
        // When shown, the foot is the last row, because resetHeadFoot adds it after the count
        // placeholder.
        final int lastPosition = getCount() - 1;
        if (lastHasFootView && (position == lastPosition)) {
            return true;
        }
        return false;
    }

    public final boolean isCounterPosition(int position) {
        // The count row is second to last when a foot follows it, otherwise last.
        if (lastHasCountView) {
            if (lastHasFootView) {
                if (position == getCount() - 2) {
                    return true;
                }
            } else {
                if (position == getCount() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回数据在指定位置的类型
     */
    public int getItemType(int position, T data) {
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return mViewTypeCount + 3;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is taken lazily from the first parent's context, since the constructor
        // receives none.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }

        final int type = getItemViewType(position);

        // A recycled convertView comes from a row of the same view type, so its tag holds the
        // matching item kind and the cast holds.
        if (lastHasHeadView && (type == 0)) {
            final AdapterHeadItem item;
            // A new view is inflated from the item's layout, tagged with the item under
            // R.id.tag_item, then bound and set up once; onUpdateViews runs on every call.
            if (convertView == null) {
                item = onCreateHeadItem();
                convertView = mInflater.inflate(item.getLayoutResId(), parent, false);
                convertView.setTag(R.id.tag_item, item);
                item.onBindViews(convertView);
                item.onSetViews();
            } else {
                item = (AdapterHeadItem) convertView.getTag(R.id.tag_item);
            }

            item.onUpdateViews();
        } else if (lastHasFootView && (type == 1)) {
            final AdapterFootItem item;
            if (convertView == null) {
                item = onCreateFootItem();
                convertView = mInflater.inflate(item.getLayoutResId(), parent, false);
                convertView.setTag(R.id.tag_item, item);
                item.onBindViews(convertView);
                item.onSetViews();
            } else {
                item = (AdapterFootItem) convertView.getTag(R.id.tag_item);
            }

            item.onUpdateViews();
        } else if (lastHasCountView && (type == 2)) {
            final AdapterCountItem item;
            if (convertView == null) {
                item = onCreateCountItem();
                convertView = mInflater.inflate(item.getLayoutResId(), parent, false);
                convertView.setTag(R.id.tag_item, item);
                item.onBindViews(convertView);
                item.onSetViews();
            } else {
                item = (AdapterCountItem) convertView.getTag(R.id.tag_item);
            }

            item.onUpdateViews();
        } else {
            final AdapterItem<T> item;
            if (convertView == null) {
                item = onCreateItem(type - 3);
                convertView = mInflater.inflate(item.getLayoutResId(), parent, false);
                convertView.setTag(R.id.tag_item, item);
                item.onBindViews(convertView);
                item.onSetViews();
            } else {
                @SuppressWarnings("unchecked")
                final AdapterItem<T> tmp = (AdapterItem<T>) convertView.getTag(R.id.tag_item);
                item = tmp;
            }

            // Data rows receive the data index, which is position minus one when a head row is
            // present.
            item.onUpdateViews(getItem(position), (lastHasHeadView ? position - 1 : position));
        }
        return convertView;
    }

    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(parent.getContext());
        }

        final AdapterItem<T> item;
        if (convertView == null) {
            item = onCreateStickyHeaderItem();
            convertView = mInflater.inflate(item.getLayoutResId(), parent, false);
            convertView.setTag(R.id.tag_item, item);
            item.onBindViews(convertView);
            item.onSetViews();
        } else {
            @SuppressWarnings("unchecked")
            final AdapterItem<T> tmp = (AdapterItem<T>) convertView.getTag(R.id.tag_item);
            item = tmp;
        }

        item.onUpdateViews(getItem(position), position);

        return convertView;
    }

    @Override
    public final long getHeaderId(int position) {
        return getHeaderItemId(getItem(position));
    }

    public abstract long getHeaderItemId(T data);

    /**
     * Called only when no header view is available for reuse; the returned item supplies the
     * layout and binds it.
     */
    public abstract AdapterItem<T> onCreateStickyHeaderItem();
}
