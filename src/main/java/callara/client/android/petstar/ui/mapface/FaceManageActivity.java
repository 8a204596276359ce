/*
 * Lets the user view, reorder and delete the faces in their use list, shown in a drag-sort list
 * with a header and a footer that opens the face purchase list. The list is fetched from
 * FaceController in onPostCreate, and row buttons stay hidden until that fetch succeeds. The title
 * bar's right button toggles sort mode, and leaving sort mode sends the adapter's current order to
 * the server. In normal mode a row's remove button deletes the face on the server and drops the
 * row once the server confirms. Two flags, isSortMode and isRemoteDataArrive, are read by the
 * activity, the adapter and the row holder to decide which controls and header show.
 */
package callara.client.android.petstar.ui.mapface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import callara.client.android.library.bean.FaceBean;
import callara.client.android.library.bean.FaceUseListBean;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.FaceUpdateEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Registered as the list's DragSortListener, so drop and remove calls come from DragSortListView
 * gestures.
 */
public class FaceManageActivity extends PetstarActivity implements DragSortListView.DragSortListener {

    private DragSortListView mDragSortListView;
    private FaceSortAdapter mAdapter;
    private DragSortController mController;
    private View mHeaderView;
    private View footView;
    /**
     * True while rows show drag handles instead of remove buttons; read by refreshSortUi, the
     * adapter and bindData.
     */
    private boolean isSortMode;
    /**
     * Set on the first successful fetch; until then bindData hides both row buttons.
     */
    private boolean isRemoteDataArrive = false;
    private TitleBar mTitleBar;
    private LoadingView mLoadingView;

    public static void launch(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FaceManageActivity.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_manage);
        initTitleBar();
        initView();
    }

    private void initView() {
        mDragSortListView = (DragSortListView) findViewById(R.id.face_sort_list);
        mDragSortListView.setDragSortListener(this);
        // The same controller serves as float view manager and touch listener, so drags start from
        // the sort_button handle and removals from remove_button.
        mController = buildController(mDragSortListView);
        mDragSortListView.setFloatViewManager(mController);
        mDragSortListView.setOnTouchListener(mController);
        mDragSortListView.setDragEnabled(true);
        // Inflated with the list as parent only for layout params; addHeaderView and addFooterView
        // attach them.
        mHeaderView = getLayoutInflater().inflate(R.layout.face_sort_head_layout, mDragSortListView, false);
        footView = getLayoutInflater().inflate(R.layout.face_sort_foot_layout, mDragSortListView, false);
        mDragSortListView.addFooterView(footView);
        mDragSortListView.addHeaderView(mHeaderView);
        // An empty BitmapDrawable as selector gives pressed rows no highlight.
        mDragSortListView.setSelector(new BitmapDrawable());
        mHeaderView.setEnabled(false);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceBuyListActivity.launch(FaceManageActivity.this);
            }
        });
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);
        // Starts empty, so the list shows no rows until loadData delivers.
        mAdapter = new FaceSortAdapter(new ArrayList<FaceBean>());
        mDragSortListView.setAdapter(mAdapter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("表情管理");
        mTitleBar.setRightView("排序");
        // The right label stays semi-transparent until a loaded list has more than one face.
        mTitleBar.getRightView().setTextColor(Color.parseColor("#80ffffff"));
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reacts only when at least two faces are listed, since one face cannot
                // be reordered.
                if (mAdapter != null && mAdapter.faceBeanList != null && mAdapter.faceBeanList.size() > 1) {
                    // In sort mode, or before the remote list has arrived, a tap saves the order;
                    // otherwise it enters sort mode and hides the header.
                    if (isSortMode || !isRemoteDataArrive) {
                        // Save the current order and leave sort mode
                        FaceUseListBean faceUseListBean = new FaceUseListBean();
                        // The adapter's own list object is sent, so it already carries every drop
                        // made in sort mode.
                        faceUseListBean.useList = mAdapter.faceBeanList;
                        FaceController.getInstance().sortFace(getLoginAccount(), faceUseListBean, new Listener<Boolean>() {
                            @Override
                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                // State flips back only in onNext, so if the save fails the screen
                                // stays in sort mode.
                                EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
                                isSortMode = false;
                                showHeadView();
                                refreshSortUi();
                            }
                        });
                    } else {
                        isSortMode = true;
                        hideHeadView();
                        refreshSortUi();
                    }
                }
            }
        });
    }


    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        loadData();
    }

    private void loadData() {
        FaceController.getInstance().getFaceUseList(getLoginAccount(), new Listener<FaceUseListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
            }

            @Override
            public void onNext(Controller controller, FaceUseListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                isRemoteDataArrive = true;
                mAdapter.update(result.useList);
                // Brightens the right label only when sorting is possible, matching the click
                // rule; one or zero faces get grey.
                if (result.useList.size() > 1) {
                    mTitleBar.getRightView().setTextColor(Color.parseColor("#ffffff"));
                } else {
                    mTitleBar.getRightView().setTextColor(Color.parseColor("#cccccc"));
                }
                mLoadingView.setLoading(false);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                if(mAdapter.faceBeanList == null || mAdapter.faceBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }


    /**
     * Syncs title, rows, controller and footer to isSortMode: sort mode enables dragging, disables
     * removal and hides the footer, and normal mode does the reverse. notifyDataSetChanged makes
     * each row's holder rebind and swap its buttons.
     */
    public void refreshSortUi() {
        mTitleBar.setRightView(isSortMode ? "完成" : "排序");
        if (isSortMode) {
            mTitleBar.getRightView().setTextColor(Color.WHITE);
        }
        mAdapter.notifyDataSetChanged();
        mController.setSortEnabled(isSortMode);
        mController.setRemoveEnabled(!isSortMode);
        footView.setVisibility(isSortMode ? View.GONE : View.VISIBLE);
    }


    /**
     * Both sort and remove start enabled; refreshSortUi later leaves only the one matching the
     * mode.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.sort_button);
        controller.setClickRemoveId(R.id.remove_button);
        controller.setRemoveEnabled(true);
        controller.setRemoveMode(0);
        controller.setSortEnabled(true);
        return controller;
    }

    /**
     * No work while a row is moving; the list changes only on drop.
     */
    @Override
    public void drag(int from, int to) {

    }

    /**
     * Moves the face in the adapter list; for example from 0 to 2 on [A, B, C] removes A giving
     * [B, C], then inserts at 2 giving [B, C, A].
     */
    @Override
    public void drop(int from, int to) {
        mAdapter.dragItem(from, to);
    }

    @Override
    public void remove(final int which) {
        // The row is removed locally only after the server confirms the delete, at the position
        // that face holds when the confirmation arrives.
        final FaceBean faceBean = mAdapter.getItem(which);
        // getItem returns null for a position at or past the end, and then no delete is sent.
        if (null != faceBean) {
            FaceController.getInstance().deleteFace(getLoginAccount(), mAdapter.getItem(which).id, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
                    // indexOf gives -1 if the face is no longer listed, and then nothing is
                    // removed.
                    int index = mAdapter.faceBeanList.indexOf(faceBean);
                    if (index >= 0) {
                        mAdapter.removeItem(index);
                    }
                }
            });
        }

    }


    /**
     * Holds the faces shown; the activity reads faceBeanList directly for size checks and for the
     * save request.
     */
    class FaceSortAdapter extends BaseAdapter {
        List<FaceBean> faceBeanList;

        public FaceSortAdapter(List<FaceBean> faceBeans) {
            this.faceBeanList = faceBeans;
        }

        /**
         * Replaces the list reference; the header is hidden when the list is empty or sort mode is
         * on, shown otherwise.
         */
        public void update(List<FaceBean> faceBeans) {
            this.faceBeanList = faceBeans;
            notifyDataSetChanged();
            if(faceBeanList.isEmpty() || isSortMode) {
                hideHeadView();
            } else {
                showHeadView();
            }
        }

        /**
         * A position at or past the end is ignored, yet the list still refreshes and the header
         * rule still runs.
         */
        public synchronized void removeItem(int position) {
            if (position < faceBeanList.size()) {
                faceBeanList.remove(position);
            }
            notifyDataSetChanged();
            if(faceBeanList.isEmpty() || isSortMode) {
                hideHeadView();
            } else {
                showHeadView();
            }
        }

        /**
         * Reorders in place, then refreshSortUi rebinds rows so the last-row divider rule follows
         * the new order.
         */
        public void dragItem(int from, int to) {
            FaceBean faceBean = getItem(from);
            faceBeanList.remove(from);
            faceBeanList.add(to, faceBean);
            refreshSortUi();
        }

        @Override
        public int getCount() {
            return faceBeanList.size();
        }

        @Override
        public synchronized FaceBean getItem(int position) {
            // Returns null instead of throwing for a position at or past the end.
            return position < faceBeanList.size() ? faceBeanList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the face id as the row id.
            return faceBeanList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaceItemHolder faceItemHolder;
            // A new row builds a holder that tags itself on the view, and a recycled row reads
            // that tag back.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.face_sort_list_item, parent, false);
                faceItemHolder = new FaceItemHolder(convertView);
            } else {
                faceItemHolder = (FaceItemHolder) convertView.getTag();
            }
            // Only the last row hides its divider line.
            if (position == getCount() - 1) {
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
            faceItemHolder.bindData(getItem(position));
            return convertView;
        }
    }


    /**
     * Caches one row's views; the constructor stores the holder as the view's tag for reuse.
     */
    class FaceItemHolder {
        TextView faceName;
        SimpleDraweeView faceIcon;
        TextView remove;
        ImageView sort;

        FaceItemHolder(View itemView) {
            itemView.setTag(this);
            faceName = (TextView) itemView.findViewById(R.id.face_name);
            faceIcon = (SimpleDraweeView) itemView.findViewById(R.id.face_icon);
            remove = (TextView) itemView.findViewById(R.id.remove_button);
            sort = (ImageView) itemView.findViewById(R.id.sort_button);
        }

        public void bindData(FaceBean faceBean) {
            faceName.setText(faceBean.name);
            faceIcon.setImageURI(Uri.parse(faceBean.icon));
            // Before the first fetch both buttons are hidden; after it exactly one shows, the drag
            // handle in sort mode and the remove button otherwise.
            if(!isRemoteDataArrive) {
                remove.setVisibility(View.GONE);
                sort.setVisibility(View.GONE);
            } else {
                remove.setVisibility(isSortMode ? View.GONE : View.VISIBLE);
                sort.setVisibility(isSortMode ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * Hides both the header and its inner text view.
     */
    private void hideHeadView() {
        mHeaderView.setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.text).setVisibility(View.GONE);
    }

    /**
     * Shows the header and its inner text view again.
     */
    private void showHeadView() {
        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderView.findViewById(R.id.text).setVisibility(View.VISIBLE);
    }

}
