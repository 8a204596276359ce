/*
 * Feeds an Android list with a data list framed by an optional head row before it and optional
 * count and foot rows after it. Each change to the data goes through notifyDataSetChanged. That
 * call first re-reads hasHeadView, hasCountView and hasFootView into cached flags and rebuilds the
 * placeholder lists, so getCount, the position checks and getView all work from the same snapshot.
 * View types 0 to 2 are reserved for the extra rows, and data types are shifted up by 3. getView
 * inflates a row once per new view through the item object from the matching onCreate method,
 * keeps that object in the view's tag, and on reuse only asks it to update.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter implements IAdapter<T> {

    private final boolean DEBUG = false;

    /**
     * Holds only null placeholders; just its size counts, which is 1 when a head row is shown and
     * 0 otherwise.
     */
    private final List<Object> mHeadList = new ArrayList<Object>();

    /**
     * Replaced by a fresh copy on setData, so later changes to the caller's list do not reach the
     * adapter.
     */
    private LinkedList<T> mDataList = new LinkedList<T>();

    /**
     * Null placeholders for the rows after the data: one for the count row, then one for the foot
     * row, so its size ranges from 0 to 2.
     */
    private final List<Object> mFootList = new ArrayList<Object>();

    /**
     * Number of view types the subclass uses for data rows; under the Android adapter contract,
     * getItemType must return a value from 0 up to one less than this.
     */
    private int mViewTypeCount;

    private LayoutInflater mInflater;

    /**
     * Cached results of the has*View methods from the last resetHeadFoot; the position checks and
     * getView read these instead of calling the methods again, so they stay in step with the
     * placeholder lists.
     */
    private boolean lastHasHeadView = false;

    private boolean lastHasCountView = false;

    private boolean lastHasFootView = false;

    /**
     * Copies the given list, treating null as empty, so later changes to the caller's list are not
     * seen.
     */
    protected CommonAdapter(List<T> data, int viewTypeCount) {
        if (data != null) {
            mDataList = new LinkedList<T>(data);
        } else {
            mDataList = new LinkedList<T>();
        }

        resetHeadFoot();

        mViewTypeCount = viewTypeCount;

        notifyDataSetChanged();
    }

    /**
     * Uses a single data view type, so getViewTypeCount returns 4.
     */
    protected CommonAdapter(List<T> data) {
        this(data, 1);
    }

    /**
     * Whether a head view is shown before the data items.
     *
     * @return true to use a head view.
     */
    @Override
    public boolean hasHeadView() {
        return false;
    }

    @Override
    public boolean hasCountView() {
        return false;
    }

    /**
     * Whether a foot view is shown after the data items.
     *
     * @return true to use a foot view.
     */
    @Override
    public boolean hasFootView() {
        return false;
    }

    @Override
    public AdapterHeadItem onCreateHeadItem() {
        return null;
    }

    @Override
    public AdapterFootItem onCreateFootItem() {
        return null;
    }

    @Override
    public AdapterCountItem onCreateCountItem() {
        return null;
    }

    @Override
    public void updateHeaderAndFooter() {
        resetHeadFoot();
        notifyDataSetChanged();
    }

    /**
     * Keeps mHeadList, mFootList and the cached flags in step; each placeholder adds one row to
     * getCount.
     */
    private void resetHeadFoot() {
        mHeadList.clear();
        mFootList.clear();

        if ((lastHasHeadView = hasHeadView())) {
            mHeadList.add(null);
        }

        // The count placeholder is added before the foot one, so the count row sits just above the
        // foot row.
        if ((lastHasCountView = hasCountView())) {
            mFootList.add(null);
        }

        if ((lastHasFootView = hasFootView())) {
            mFootList.add(null);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding before the base notify means any change in the has*View results shows in the
        // counts the list reads next.
        resetHeadFoot();
        super.notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return mHeadList.size() + mDataList.size() + mFootList.size();
    }

    @Override
    public final T getItem(int position) {
        int index;
        // Subtracting the head placeholders maps a list position to a data index; head, count and
        // foot positions fall outside the data range and give null. With a head, three items, a
        // count and a foot row, positions 1 to 3 give items 0 to 2, and positions 0, 4 and 5 give
        // null.
        if ((index = (position - mHeadList.size())) >= 0 && index < mDataList.size()) {
            return mDataList.get(index);
        }
        return null;
    }

    @Override
    public final void setData(List<T> data) {
        if (data != null) {
            mDataList = new LinkedList<T>(data);
        } else {
            mDataList = new LinkedList<T>();
        }
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getData() {
        // Returns a copy, so changes to it do not change the adapter's rows.
        return new ArrayList<T>(mDataList);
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
            // Null entries are skipped rather than added as rows; a list made only of nulls adds
            // nothing but still notifies.
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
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
        // A location equal to the size appends; anything outside 0 to size is ignored without
        // notifying.
        if (location < 0 || location > mDataList.size()) {
            return;
        }
        if (data != null) {
            mDataList.add(location, data);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertDatas(int location, List<T> datas) {
        if (location < 0 || location > mDataList.size()) {
            return;
        }
        if (datas != null) {
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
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
            // A duplicate by equals is not added, but the list is still notified.
            if (!mDataList.contains(data)) {
                mDataList.add(data);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void addNoRepeatDatas(List<T> datas) {
        if (datas != null) {
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                if (data != null) {
                    // Items are checked against the current list and those kept from the given
                    // list, so a duplicate inside the given list is added once.
                    if (!mDataList.contains(data) && !tmpData.contains(data)) {
                        tmpData.add(data);
                    }
                }
            }
            mDataList.addAll(tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertNoRepeatData(int location, T data) {
        if (location < 0 || location > mDataList.size()) {
            return;
        }
        if (data != null) {
            if (!mDataList.contains(data)) {
                mDataList.add(location, data);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public final void insertNoRepeatDatas(int location, List<T> datas) {
        if (location < 0 || location > mDataList.size()) {
            return;
        }

        if (datas != null) {
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                if (data != null) {
                    if (!mDataList.contains(data) && !tmpData.contains(data)) {
                        tmpData.add(data);
                    }
                }
            }
            mDataList.addAll(location, tmpData);
            notifyDataSetChanged();
        }
    }

    @Override
    public final void removeData(int location) {
        if (location < 0 || location >= mDataList.size()) {
            return;
        }

        mDataList.remove(location);
        notifyDataSetChanged();
    }

    @Override
    public final void removeDatas(int startLocation, int count) {
        // Each remove shifts the next item down to startLocation, so removing there repeatedly
        // takes a run of items that stops at the end of the list. With five items, removeDatas(3,
        // 10) removes items 3 and 4, and the other eight passes do nothing. A count of zero or
        // less removes nothing but still notifies.
        if (startLocation < 0 || startLocation >= mDataList.size()) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (startLocation < mDataList.size()) {
                mDataList.remove(startLocation);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public final void clearDatas() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public final void updateData(int location, T data) {
        if (location < 0 || location >= mDataList.size()) {
            return;
        }
        if (data != null) {
            // Replaces in place by removing then adding at the same index, so the size and the
            // other indices do not change.
            mDataList.remove(location);
            mDataList.add(location, data);
            notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isDataEmpty() {
        return mDataList.isEmpty();
    }

    // Refreshes the whole list rather than only the given item.
    @Override
    public final void updateItem(int location) {
        notifyDataSetChanged();
    }

    @Override
    public final boolean contains(T data) {
        return mDataList.contains(data);
    }

    @Override
    public void release() {
        // Clearing the placeholder lists lasts only until notifyDataSetChanged below calls
        // resetHeadFoot, which adds them back when the has*View methods still return true; only
        // the data stays empty.
        mDataList.clear();
        mHeadList.clear();
        mFootList.clear();
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        // The id is the row position, counting the head row, and is not tied to the data item.
        return position;
    }

    // View types: 0 head, 1 foot, 2 count, 3 and above data items.
    @Override
    public final int getItemViewType(int position) {
        int resultType = 3;
        if (isHeaderPosition(position)) {
            resultType = 0;
        } else if (isFooterPosition(position)) {
            resultType = 1;
        } else if (isCounterPosition(position)) {
            resultType = 2;
        } else {
            // The index passed to getItemType excludes the head row. With a head, position 2 asks
            // for the type of data index 1, and a returned 1 gives view type 4.
            resultType += getItemType(position - (lastHasHeadView ? 1 : 0), getItem(position));
        }

        return resultType;
    }

    public final boolean isHeaderPosition(int position) {
        return (lastHasHeadView && position == 0);
    }

    public final boolean isFooterPosition(int position) {
        int lastPosition = getCount() - 1;
        return (lastHasFootView && position == lastPosition);
    }

    public final boolean isCounterPosition(int position) {
        // The count row is the last row, or the one before it when a foot row follows.
        return (lastHasCountView && (lastHasFootView ? position == (getCount() - 2) : position == (getCount() - 1)));
    }

    @Override
    public int getItemType(int position, T t) {
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        // Adds the three reserved types for head, foot and count to the subclass's data types.
        return mViewTypeCount + 3;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup root) {
        // The inflater is created once from the first parent's context and reused for later rows.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(root.getContext());
        }

        View result = convertView;
        int itemViewType = getItemViewType(position);
        if (lastHasHeadView && itemViewType == 0) {
            // A view is inflated only when there is none to reuse; the item object is stored in
            // the tag, so a reused view finds it again and skips binding and setup.
            if (result == null) {
                AdapterHeadItem headItem = onCreateHeadItem();
                result = mInflater.inflate(headItem.getLayoutResId(), root, false);
                result.setTag(R.id.tag_item, headItem);
                headItem.onBindViews(result);
                headItem.onSetViews();
            }
            // The list hands back recycled views only for the same view type, so the tag holds the
            // head item set when this view was inflated.
            AdapterHeadItem headItem = (AdapterHeadItem) result.getTag(R.id.tag_item);
            headItem.onUpdateViews();
        } else if (lastHasFootView && itemViewType == 1) {
            if (result == null) {
                AdapterFootItem footItem = onCreateFootItem();
                result = mInflater.inflate(footItem.getLayoutResId(), root, false);
                result.setTag(R.id.tag_item, footItem);
                footItem.onBindViews(result);
                footItem.onSetViews();
            }
            AdapterFootItem footItem = (AdapterFootItem) result.getTag(R.id.tag_item);
            footItem.onUpdateViews();
        } else if (lastHasCountView && itemViewType == 2) {
            if (result == null) {
                AdapterCountItem footItem = onCreateCountItem();
                result = mInflater.inflate(footItem.getLayoutResId(), root, false);
                result.setTag(R.id.tag_item, footItem);
                footItem.onBindViews(result);
                footItem.onSetViews();
            }
            AdapterCountItem footItem = (AdapterCountItem) result.getTag(R.id.tag_item);
            footItem.onUpdateViews();
        } else {
            if (result == null) {
                // Subtracting 3 gives the subclass its own data type, as returned by getItemType.
                AdapterItem<T> item = onCreateItem(itemViewType - 3);
                result = mInflater.inflate(item.getLayoutResId(), root, false);
                result.setTag(R.id.tag_item, item);
                item.onBindViews(result);
                item.onSetViews();
            }
            AdapterItem<T> item = (AdapterItem<T>) result.getTag(R.id.tag_item);
            // The item gets its data and its data index, which excludes the head row and matches
            // the index given to getItemType.
            item.onUpdateViews(getItem(position), lastHasHeadView ? position - 1 : position);
        }
        return result;
    }
}
