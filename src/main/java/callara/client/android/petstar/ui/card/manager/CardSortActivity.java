/*
 * Screen where the user reorders and deletes their in-use cards in a drag-sort list, and the new
 * order is saved on the way out. onCheckData fills CardSortAdapter with integer card types, from
 * cache first and then from the server. A drop reorders the adapter's list. A row's slide-out menu
 * asks the list to remove a row, which sends a delete request and drops the row once the server
 * confirms. Any reorder or removal sets isDragItem, so the back key or the title back button
 * submits the current order through seqCards and finishes only after that succeeds. mOpenedHolder
 * keeps at most one row menu open, and dragging is disabled while a menu is open.
 */
package callara.client.android.petstar.ui.card.manager;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import callara.client.android.library.controller.CardController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.ControllerCacheParams;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetCardList;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CardSortActivity extends PetstarActivity {

    private DragSortListView mDragSortListView;
    private DragSortController mController;
    private CardSortAdapter mAdapter;
    /**
     * The pending list load. It is cancelled before a new load starts and in onRelease, so only
     * one listener is live at a time.
     */
    private Controller mLastController;
    /**
     * Holder whose delete menu is open, or null; it is shared by all rows so a touch or tap on any
     * row can close the open one.
     */
    private CardItemHolder mOpenedHolder;
    private LoadingView mLoadingView;
    /**
     * Set by any drop or confirmed removal and cleared after a successful save; it decides whether
     * leaving saves, and stops a late server response from overwriting local edits.
     */
    private boolean isDragItem = false;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CardSortActivity.class));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_sort);
        initTitleBar();
        mDragSortListView = (DragSortListView) findViewById(R.id.sort_list);
        // The same controller serves as both float view manager and touch listener, so drags start
        // from the row's sort handle.
        mController = buildController(mDragSortListView);
        mDragSortListView.setFloatViewManager(mController);
        mDragSortListView.setOnTouchListener(mController);
        mDragSortListView.setDragEnabled(true);
        // Starts empty so that onCheckData sees isEmpty() and loads the list.
        mAdapter = new CardSortAdapter(new ArrayList<Integer>());
        mDragSortListView.setAdapter(mAdapter);
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);
        mDragSortListView.setDragSortListener(new DragSortListView.DragSortListener() {
            // from and to are list positions; the adapter moves the card type and marks the list
            // as changed.
            public void drop(int from, int to) {
                //reorder item
                mAdapter.dragItem(from, to);
            }

            public void drag(int from, int to) {
            }

            // Reached when a row menu calls mDragSortListView.removeItem. The adapter row is
            // removed only in onNext after the server confirms; on error only a toast is shown.
            public void remove(final int which) {
                //delete item
                int type = mAdapter.getItem(which);
                if (type >= 0) {
                    CardController.getInstance().delCardRequest(getLoginAccount(), (int) mAdapter.getItem(which), new Listener<Boolean>() {
                        @Override
                        public void onNext(Controller controller, Boolean aBoolean, Object... objects) {
                            super.onNext(controller, aBoolean, objects);
                            mAdapter.removeItem(which);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getApplicationContext(), error.getDetail());
                        }
                    });
                }
            }
        });
    }

    //list item controller
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.sort_button); //拖拽图标
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        return controller;
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mAdapter.isEmpty()) {
            loadData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    //获取列表数据
    private void loadData(boolean isLoadCache) {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        ControllerCacheParams controllerCacheParams = new ControllerCacheParams.Builder()
                .callCache(isLoadCache)
                .build();
        mLastController = CardController.getInstance().getCardTypeUsedList(getLoginAccount(), controllerCacheParams, new Listener<GetCardList>() {
            @Override
            public void onCacheComplete(Controller controller, GetCardList result, Object... params) {
                mAdapter.update(result.usedList); //get usedList
            }

            @Override
            public void onCacheFail(Controller controller) {
                mLoadingView.setLoading("正在加载,请稍候...");
            }

            @Override
            public void onNext(Controller controller, GetCardList result, Object... params) {
                if (!isDragItem) {
                    mAdapter.update(result.usedList);
                }
                mLoadingView.setLoading(false);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The retry view appears only when nothing is on screen, and retrying skips the
                // cache; otherwise the current list stays and a toast reports the error.
                if (mAdapter.mUsedList == null || mAdapter.mUsedList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData(false);
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * Back from the title bar saves first when the order changed, else leaves at once.
     */
    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView("管理卡片");
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (isChange()) {
                    save();
                } else {
                    finish();
                }
            }
        });
        mTitleBar.setRightViewIsGone();
    }

    //保存
    private void save() {
        CardController.getInstance().seqCards(getLoginAccount(), mAdapter.mUsedList, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("正在提交，请稍候...", true);
            }

            @Override
            public void onNext(Controller controller, Boolean aBoolean, Object... objects) {
                getDialogModule().dismissDialog();
                isDragItem = false;
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                ToastUtils.show(getActivity(), error.getDetail());
                getDialogModule().dismissDialog();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandler = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && isChange()) {
            save();
            isHandler = true;
        } else {
            isHandler = super.onKeyDown(keyCode, event);
        }
        return isHandler;
    }

    private boolean isChange() {
        return isDragItem;
    }

    /**
     * Holds card type ids in display order; each item's id is its card type.
     */
    private class CardSortAdapter extends BaseAdapter {
        public List<Integer> mUsedList = new ArrayList<>();

        public CardSortAdapter(List<Integer> list) {
            mUsedList = list;
        }

        /**
         * Copies the given list, so later drags and removals do not change the result object; null
         * yields an empty list.
         */
        public void update(List<Integer> newDataList) {
            if (newDataList == null) {
                mUsedList = new ArrayList<Integer>();
            } else {
                mUsedList = new ArrayList<>(newDataList);
            }
            notifyDataSetChanged();
        }

        /**
         * Positions at or past the end are ignored; a real removal marks the list as changed.
         */
        public synchronized void removeItem(int position) {
            if (position < mUsedList.size()) {
                mUsedList.remove(position);
                isDragItem = true;
                notifyDataSetChanged();
            }
        }

        /**
         * Removes and then reinserts at to. For example [5,2,7] with from 0 and to 2: removing
         * gives [2,7], inserting 5 at 2 gives [2,7,5].
         */
        public void dragItem(int from, int to) {
            int type = getItem(from);
            mUsedList.remove(from);
            mUsedList.add(to, type);
            isDragItem = true;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mUsedList.size();
        }

        @Override
        public synchronized Integer getItem(int i) {
            return mUsedList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return mUsedList.get(i);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            CardItemHolder faceItemHolder = null;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.card_sort_item, viewGroup, false);
                faceItemHolder = new CardItemHolder(view);
            } else {
                faceItemHolder = (CardItemHolder) view.getTag();
            }
            faceItemHolder.bindData(position);
            return view;
        }

    }

    /**
     * Views of one row; the content view slides left to show the remove button behind it.
     */
    private class CardItemHolder {
        private Interpolator mInterpolator = new LinearInterpolator();
        public View remove;
        public View delete;
        public TextView mTitleTv;
        public ImageView mCardIcon;
        public View itemView;

        CardItemHolder(View convertView) {
            convertView.setTag(this);
            itemView = convertView;
            mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            mCardIcon = (ImageView) convertView.findViewById(R.id.img_card_ic);
            delete = convertView.findViewById(R.id.delete);
            remove = convertView.findViewById(R.id.remove_button);
            // Touching the content of any row closes the open menu; returning false lets the touch
            // carry on to the list and drag logic.
            convertView.findViewById(R.id.content).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(mOpenedHolder != null) {
                                mOpenedHolder.hideMenu(true);
                            }
                            return false;
                        }
                    }
            );
        }

        /**
         * Slides this row's content 64dp left, blocks dragging while the menu is open, and arms
         * remove. A tap on remove hides the menu instantly and asks the list to remove this
         * position, which reaches the remove callback.
         */
        public void openMenu(final int position) {
            //menu swip effect
            mOpenedHolder = this;
            ObjectAnimator anim = ObjectAnimator.ofFloat(mOpenedHolder.itemView.findViewById(R.id.content),
                    "translationX",
                    ScreenUtils.dp2px(getContext(), 64) * -1);
            anim.setDuration(200).start();
            anim.setInterpolator(mInterpolator);
            mDragSortListView.setDragEnabled(false);
            remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mOpenedHolder != null) {
                        hideMenu(false);
                        mDragSortListView.removeItem(position);
                    }
                }
            });
        }

        /**
         * Needs mOpenedHolder to be non-null, since it animates that holder's content back to 0
         * (instantly when anim is false). It then re-enables dragging, clears the shared holder
         * and disarms this row's remove button.
         */
        public void hideMenu(boolean anim) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mOpenedHolder.itemView.findViewById(R.id.content),
                    "translationX", 0);
            animator.setInterpolator(mInterpolator);
            animator.setDuration(anim ? 200 : 0).start();
            mDragSortListView.setDragEnabled(true);
            mOpenedHolder = null;
            remove.setOnClickListener(null);
            remove.setClickable(false);
        }

        /**
         * The card type indexes both CardConstant arrays, so it must lie within them. Tapping
         * delete closes any open menu, or opens this row's menu when none is open.
         */
        public void bindData(int position) {
            int type = mAdapter.getItem(position);
            mTitleTv.setText(CardConstant.CARD_DESC[type]);
            mCardIcon.setImageResource(CardConstant.CARD_RESOURCE_IDS[type]);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mOpenedHolder != null) {
                        //已有打开的菜单，那么就合上菜单
                        mOpenedHolder.hideMenu(true);
                    } else { //打开菜单
                        openMenu(position);
                    }
                }
            });
        }
    }

}
