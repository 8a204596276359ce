/*
 * Keeps a list of data items for a RecyclerView and lays out optional extra rows around it: a
 * header row at position 0, then the data, then an optional counter row and an optional footer row
 * at the end. Subclasses turn those rows on through hasHeadView, hasCountView and hasFootView, and
 * supply views through the onCreate…Item factories and getItemType. Each data edit updates the
 * linked list, then sends a notification shifted by the header offset. If a switch changed since
 * the last check, it instead rebuilds the placeholder lists and refreshes everything. The
 * last…View flags cached by resetHeadFoot drive all position arithmetic, so they must match the
 * placeholders.
 */
package callara.client.android.uilibrary.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CommonRcvAdapter<T> extends RecyclerView.Adapter implements IAdapter<T> {

    private final boolean DEBUG = false;

    /**
     * Each list holds one null placeholder per extra row. Only their sizes matter, feeding
     * getItemCount and the header offset used in getItem.
     */
    private final List<Object> mHeadList = new ArrayList<Object>();
    private LinkedList<T> mDataList = new LinkedList<T>();
    private final List<Object> mFootList = new ArrayList<Object>();

    /**
     * Switch values seen at the last resetHeadFoot. isChangeHeadFoot compares them with the live
     * ones, and every position offset is taken from them.
     */
    private boolean lastHasHeadView = false;
    private boolean lastHasCountView = false;
    private boolean lastHasFootView = false;

    /**
     * Copies the given list, so later changes to the caller's list are not seen here. A null list
     * gives an empty one.
     */
    protected CommonRcvAdapter(List<T> data) {
        if (data != null) {
            mDataList = new LinkedList<T>(data);
        } else {
            mDataList = new LinkedList<T>();
        }
        resetHeadFoot();
        notifyDataSetChanged();
    }

    @Override
    public final void addData(T data) {
        if (data != null) {
            int location = mDataList.size();
            mDataList.add(data);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                // The header offset uses the cached flag, which isChangeHeadFoot has just
                // confirmed still matches the subclass.
                notifyItemInserted(location + (lastHasHeadView ? 1 : 0));
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void addDatas(List<T> datas) {
        if (datas != null) {

            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                if (data != null) {
                    tmpData.add(data);
                }
            }
            int location = mDataList.size();
            mDataList.addAll(tmpData);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(location + (lastHasHeadView ? 1 : 0), tmpData.size());
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void insertData(int location, T data) {
        if (location >= 0 && location <= mDataList.size() && data != null) {
            mDataList.add(location, data);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemInserted(location + (lastHasHeadView ? 1 : 0));
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void insertDatas(int location, List<T> datas) {
        if (location >= 0 && location <= mDataList.size() && datas != null) {
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                if (data != null) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(location, tmpData);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(location + (lastHasHeadView ? 1 : 0), tmpData.size());
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void addNoRepeatData(T data) {
        if (data != null && !mDataList.contains(data)) {
            int location = mDataList.size();
            mDataList.add(data);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemInserted(location + (lastHasHeadView ? 1 : 0));
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void addNoRepeatDatas(List<T> datas) {
        if (datas != null) {

            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                // contains checks what is already stored and what this batch has kept, so
                // duplicates inside datas itself are dropped. Each check walks the linked list.
                if (data != null && !mDataList.contains(data) && !tmpData.contains(data)) {
                    tmpData.add(data);
                }
            }
            int location = mDataList.size();
            mDataList.addAll(tmpData);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(location + (lastHasHeadView ? 1 : 0), tmpData.size());
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void insertNoRepeatData(int location, T data) {
        if (location >= 0 && location <= mDataList.size() && data != null && !mDataList.contains(data)) {
            mDataList.add(location, data);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemInserted(location + (lastHasHeadView ? 1 : 0));
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void insertNoRepeatDatas(int location, List<T> datas) {
        if (location >= 0 && location <= mDataList.size() && datas != null) {
            List<T> tmpData = new ArrayList<T>(datas.size());
            for (T data : datas) {
                if (data != null && !mDataList.contains(data) && !tmpData.contains(data)) {
                    tmpData.add(data);
                }
            }
            mDataList.addAll(location, tmpData);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(location + (lastHasHeadView ? 1 : 0), tmpData.size());
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void removeData(int location) {
        mDataList.remove(location);
        if(isChangeHeadFoot()) {
            resetHeadFoot();
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(location + (lastHasHeadView ? 1 : 0));
            if (lastHasCountView) {
                notifyItemChanged(getCounterPosition());
            }
        }
    }

    @Override
    public final void removeDatas(int startLocation, int count) {
        if (startLocation >= 0 && startLocation < mDataList.size()) {
            int tmpCount = 0;
            // Removes at startLocation every time, because later items shift down after each
            // removal. tmpCount counts only real removals. Example: with 5 items, start 3 and
            // count 4, items 3 and 4 are removed and a range of 2 is notified.
            for (int index = 0; index < count; index++) {
                if(startLocation < mDataList.size()) {
                    mDataList.remove(startLocation);
                    tmpCount++;
                }
            }
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemRangeRemoved(startLocation + (lastHasHeadView ? 1 : 0), tmpCount);
                if (lastHasCountView) {
                    notifyItemChanged(getCounterPosition());
                }
            }
        }
    }

    @Override
    public final void clearDatas() {
        mDataList.clear();
        resetHeadFoot();
        notifyDataSetChanged();
    }

    @Override
    public final void updateData(int location, T data) {
        if (location >= 0 && location < mDataList.size() && data != null) {
            mDataList.remove(location);
            mDataList.add(location, data);
            if(isChangeHeadFoot()) {
                resetHeadFoot();
                notifyDataSetChanged();
            } else {
                notifyItemChanged(location + (lastHasHeadView ? 1 : 0));
            }
        }
    }

    @Override
    public final boolean contains(T data) {
        return mDataList.contains(data);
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
        resetHeadFoot();
        notifyDataSetChanged();
    }

    @Override
    public final void updateItem(int location) {
        resetHeadFoot();
        notifyItemChanged(location + (lastHasHeadView ? 1 : 0));
    }

    /**
     * The default switches are off. A changed switch is picked up only when resetHeadFoot next
     * runs, as in updateHeaderAndFooter or any data edit.
     */
    @Override
    public boolean hasHeadView() {
        return false;
    }
    @Override
    public boolean hasCountView() {
        return false;
    }
    @Override
    public boolean hasFootView() {
        return false;
    }

    /**
     * onCreateViewHolder uses these factories when the matching switch is on. A subclass that
     * turns a switch on has to return a non-null item, because the holder constructor reads its
     * layout id.
     */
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

    /**
     * Returns true if any switch differs from its cached value. In that case the old offsets are
     * stale, and callers fall back to a full refresh.
     */
    private boolean isChangeHeadFoot() {
        boolean isChange = false;
        if(lastHasHeadView != hasHeadView()) {
            isChange = true;
        }
        if(lastHasCountView != hasCountView()) {
            isChange = true;
        }
        if(lastHasFootView != hasFootView()) {
            isChange = true;
        }
        return isChange;
    }

    @Override
    public void updateHeaderAndFooter() {
        resetHeadFoot();
        notifyDataSetChanged();
    }

    /**
     * The only place the cached flags are written. Each assignment inside an if condition stores
     * the live switch value and adds that row's placeholder.
     */
    private void resetHeadFoot() {
        mHeadList.clear();
        mFootList.clear();

        // placeholders only; the count view and the foot view both sit after the data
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
    public final int getItemCount() {
        return mHeadList.size() + mDataList.size() + mFootList.size();
    }

    @Override
    public final T getItem(int position) {
        int dataIndex = position - mHeadList.size();
        return dataIndex >= 0 && dataIndex < mDataList.size() ? mDataList.get(dataIndex) : null;
    }

    @Override
    public final void setData(List<T> data) {
        if (data != null) {
            mDataList = new LinkedList<T>(data);
        } else {
            mDataList = new LinkedList<T>();
        }
        resetHeadFoot();
        notifyDataSetChanged();
    }

    @Override
    public final List<T> getData() {
        return new ArrayList<T>(mDataList);
    }

    @Override
    public final int getDataCount() {
        return mDataList.size();
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // 0 header, 1 footer, 2 counter, data item types start at 3
        int type = 0;
        if(isHeaderPosition(position)) {
            type = 0;
        } else if(isFooterPosition(position)) {
            type = 1;
        } else if(isCounterPosition(position)) {
            type = 2;
        } else {
            // getItemType receives the data index. Adding 3 keeps data types clear of the three
            // reserved values, and onCreateViewHolder subtracts it again.
            type = 3 + getItemType(position - (lastHasHeadView ? 1 : 0), getItem(position));
        }
        return type;
    }

    public final boolean isHeaderPosition(int position) {
        return lastHasHeadView && position == getHeaderPosition();
    }

    public final boolean isFooterPosition(int position) {
        return lastHasFootView && position == getFooterPosition();
    }

    public final boolean isCounterPosition(int position) {
        return lastHasCountView && position == getCounterPosition();
    }

    private final int getHeaderPosition() {
        return lastHasHeadView ? 0 : -1;
    }

    private final int getFooterPosition() {
        return lastHasFootView ? getItemCount() - 1 : -1;
    }

    private final int getCounterPosition() {
        // The counter is last, or second to last when a footer follows. With both on and 6 rows it
        // is at 4. With the footer off and 5 rows it is also at 4.
        return lastHasCountView ? lastHasFootView ? getItemCount() - 2 : getItemCount() - 1 : -1;
    }
    @Override
    public int getItemType(int position, T item) {
        return 0;
    }

    /**
     * Wraps a header item. It inflates the item's layout with parent but without attaching it,
     * then lets the item find and set up its views once. Later binds only call onUpdateViews.
     */
    public static final class RcvAdapterHeadItem extends RecyclerView.ViewHolder {
        private AdapterHeadItem item;
        protected RcvAdapterHeadItem(Context context, ViewGroup parent, AdapterHeadItem item) {
            super(LayoutInflater.from(context).inflate(item.getLayoutResId(), parent, false));
            this.item = item;
            this.item.onBindViews(itemView);
            this.item.onSetViews();
        }

        public AdapterHeadItem getItem() {
            return item;
        }
    }

    /**
     * Built the same way as RcvAdapterHeadItem, but for the footer item.
     */
    public static final class RcvAdapterFootItem extends RecyclerView.ViewHolder {
        private AdapterFootItem item;
        protected RcvAdapterFootItem(Context context, ViewGroup parent, AdapterFootItem item) {
            super(LayoutInflater.from(context).inflate(item.getLayoutResId(), parent, false));
            this.item = item;
            this.item.onBindViews(itemView);
            this.item.onSetViews();
        }

        public AdapterFootItem getItem() {
            return item;
        }
    }

    /**
     * Built the same way as RcvAdapterHeadItem, but for the counter item.
     */
    public static final class RcvAdapterCountItem extends RecyclerView.ViewHolder {
        private AdapterCountItem item;
        protected RcvAdapterCountItem(Context context, ViewGroup parent, AdapterCountItem item) {
            super(LayoutInflater.from(context).inflate(item.getLayoutResId(), parent, false));
            this.item = item;
            this.item.onBindViews(itemView);
            this.item.onSetViews();
        }

        public AdapterCountItem getItem() {
            return item;
        }
    }

    /**
     * Holder for data rows. onCreateItem is called once per holder, and that item is reused for
     * every later bind of the holder.
     */
    public static final class RcvAdapterItem<T> extends RecyclerView.ViewHolder {
        private AdapterItem<T> item;
        public boolean isNew = true;
        protected RcvAdapterItem(Context context, ViewGroup parent, AdapterItem<T> item) {
            super(LayoutInflater.from(context).inflate(item.getLayoutResId(), parent, false));
            this.item = item;
            this.item.onBindViews(itemView);
            this.item.onSetViews();
        }

        public AdapterItem<T> getItem() {
            return item;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(lastHasHeadView && viewType == 0) {
            return new RcvAdapterHeadItem(parent.getContext(), parent, onCreateHeadItem());
        } else if(lastHasFootView && viewType == 1) {
            return new RcvAdapterFootItem(parent.getContext(), parent, onCreateFootItem());
        } else if(lastHasCountView && viewType == 2) {
            return new RcvAdapterCountItem(parent.getContext(), parent, onCreateCountItem());
        } else {
            return new RcvAdapterItem<T>(parent.getContext(), parent, onCreateItem(viewType - 3));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Data rows get their item and data index, which is the position minus one when a header
        // exists. The other rows only refresh their views.
        if(holder instanceof RcvAdapterItem) {
            ((RcvAdapterItem<T>) holder).getItem().onUpdateViews(getItem(position), lastHasHeadView ? position - 1 : position);
        } else if(holder instanceof RcvAdapterHeadItem) {
            ((RcvAdapterHeadItem) holder).getItem().onUpdateViews();
        } else if(holder instanceof RcvAdapterFootItem) {
            ((RcvAdapterFootItem) holder).getItem().onUpdateViews();
        } else if(holder instanceof RcvAdapterCountItem) {
            ((RcvAdapterCountItem) holder).getItem().onUpdateViews();
        }
    }
}
