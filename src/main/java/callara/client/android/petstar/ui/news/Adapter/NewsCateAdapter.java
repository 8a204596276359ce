package callara.client.android.petstar.ui.news.Adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.bean.NewsCatesBean;
import callara.client.android.petstar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The news column editor: a "my columns" title, the added columns, a "more columns" title and the
 * columns not added. A tap on an added column picks it; a long press starts editing, in which a tap
 * moves a column between the two groups and an added column is dragged to its place among the added
 * ones. The headline column stays added.
 */
public class NewsCateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CATE = 1;

    public interface OnCatesListener {
        void onCatesClick(long categoryId);
    }

    private final RecyclerView mRecyclerView;
    private final long mCurrentCategoryId;
    private final List<NewsCatesBean> mAddItems = new ArrayList<>();
    private final List<NewsCatesBean> mUnAddItems = new ArrayList<>();
    private OnCatesListener mOnCatesListener;
    private boolean mEditing;
    private boolean mChanged;

    public NewsCateAdapter(RecyclerView recyclerView, long currentCategoryId) {
        mRecyclerView = recyclerView;
        mCurrentCategoryId = currentCategoryId;
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                int position = holder.getAdapterPosition();
                boolean added = position >= 1 && position <= mAddItems.size();
                return makeMovementFlags(mEditing && added ? ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                int from = holder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (to < 1 || to > mAddItems.size()) {
                    return false;
                }
                mAddItems.add(to - 1, mAddItems.remove(from - 1));
                mChanged = true;
                notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);
    }

    public void setOnCatesListener(OnCatesListener listener) {
        mOnCatesListener = listener;
    }

    public void setAddItems(List<NewsCatesBean> items) {
        mAddItems.clear();
        if (items != null) {
            mAddItems.addAll(items);
        }
    }

    public void setUnAddItems(List<NewsCatesBean> items) {
        mUnAddItems.clear();
        if (items != null) {
            mUnAddItems.addAll(items);
        }
    }

    public List<NewsCatesBean> getAddItems() {
        return new ArrayList<>(mAddItems);
    }

    /** True once a column has been added, removed or moved. */
    public boolean hasChange() {
        return mChanged;
    }

    /** Leaves editing if it is on; returns whether it was. */
    public boolean checkAndCancel() {
        if (mEditing) {
            mEditing = false;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mAddItems.size() + mUnAddItems.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 || position == mAddItems.size() + 1 ? TYPE_TITLE : TYPE_CATE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        int padding = (int) (10 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (viewType == TYPE_TITLE) {
            params.setFullSpan(true);
            textView.setTextColor(Color.parseColor("#999999"));
        } else {
            params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setBackgroundResource(R.drawable.corners_white_background);
        }
        textView.setLayoutParams(params);
        return new RecyclerView.ViewHolder(textView) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TextView textView = (TextView) holder.itemView;
        if (position == 0) {
            textView.setText(mEditing ? "我的栏目（点击移除）" : "我的栏目（点击切换，长按编辑）");
            return;
        }
        if (position == mAddItems.size() + 1) {
            textView.setText("更多栏目（点击添加）");
            return;
        }
        final NewsCatesBean bean = getCate(position);
        boolean added = position <= mAddItems.size();
        textView.setText(added && mEditing && bean.categoryId != NewsCatesBean.CATEGORY_NEWS_VIDEO
                ? bean.categoryName + " ×" : bean.categoryName);
        textView.setTextColor(bean.categoryId == mCurrentCategoryId ? Color.parseColor("#ff7e00") : Color.parseColor("#333333"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCate(holder.getAdapterPosition());
            }
        });
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mEditing) {
                    mEditing = true;
                    notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    private NewsCatesBean getCate(int position) {
        return position <= mAddItems.size() ? mAddItems.get(position - 1) : mUnAddItems.get(position - mAddItems.size() - 2);
    }

    private void onClickCate(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        NewsCatesBean bean = getCate(position);
        if (position <= mAddItems.size()) {
            if (!mEditing) {
                if (mOnCatesListener != null) {
                    mOnCatesListener.onCatesClick(bean.categoryId);
                }
            } else if (bean.categoryId != NewsCatesBean.CATEGORY_NEWS_VIDEO) {
                mAddItems.remove(bean);
                mUnAddItems.add(0, bean);
                mChanged = true;
                notifyDataSetChanged();
            }
        } else {
            mUnAddItems.remove(bean);
            mAddItems.add(bean);
            mChanged = true;
            notifyDataSetChanged();
            mRecyclerView.scrollToPosition(mAddItems.size());
        }
    }
}
