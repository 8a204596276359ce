/*
 * Shows a face picker: a ViewPager whose first page is an icon face page and whose later pages are
 * one MapFacePageView per face source, with a horizontal tab strip kept in step with it. The
 * constructor inflates the layout, builds the icon page and pager, then, when map faces are
 * enabled, asks FaceController for the sources; its callback rebuilds the map pages and swaps in a
 * fresh pager adapter. Tab index and page index match one to one, and mSelectPostion records the
 * one that is highlighted. While attached, the panel listens on the common event bus so a
 * FaceUpdateEvent repeats the fetch. setSize pushes new dimensions to every page.
 */
package callara.client.android.petstar.ui.message.bar;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.FaceUpdateEvent;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.face.map.MapFacePageView;
import callara.client.android.petstar.ui.face.pet.IconFacePageView;
import callara.client.android.petstar.ui.face.text.TextFacePageView;
import callara.client.android.petstar.ui.mapface.FaceCenterActivity;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class FacePanel extends FrameLayout {

    private LayoutInflater mLayoutInflater;

    private ViewPager mViewPager;

    private IconFacePageView mIconFacePageView;

    /**
     * One page per face source, in callback order; entry i is pager page i + 1 and tab i + 1. Only
     * the setupMapFace callback replaces its contents.
     */
    private List<MapFacePageView> mMapFacePageViews = new ArrayList<>();

    private RecyclerView mHorizontalListView;

    private MapFaceAdapter mMapFaceAdapter;

    private ImageView mEmojiconAddButton;

    private int mWidth;

    /**
     * Holds the page height, which is the given height minus 45dp and clamped at 0.
     */
    private int mHeight;

    private boolean mIsShowMapFace;

    /**
     * Index shared by the highlighted tab and the current pager page; 0 is the icon page and first
     * tab.
     */
    private int mSelectPostion = 0;

    /**
     * External click listener, may be null; map pages report to mOnMapFaceListenerAgent, which
     * forwards here.
     */
    private MapFacePageView.OnMapFaceListener mOnMapFaceListener;

    public FacePanel(Context context, int width, int height, boolean showMapFaces) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
        mWidth = width;
        // Example: height 300px on a screen where 45dp is 90px gives 210px; any height below 90px
        // gives 0.
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45.0F));
        mIsShowMapFace = showMapFaces;

        initView();

        // Must run after initView because its callback uses mMapFaceAdapter, mViewPager and
        // mHorizontalListView.
        setupMapFace();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so FaceUpdateEvent is only handled
        // while the panel is attached.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar_face_layout, this);
        mHorizontalListView = (RecyclerView) findViewById(R.id.face_scroll_list);
        mHorizontalListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mMapFaceAdapter = new MapFaceAdapter();
        mHorizontalListView.setAdapter(mMapFaceAdapter);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        // ViewPager raises limits below 1 to 1, so neighbouring pages stay instantiated.
        mViewPager.setOffscreenPageLimit(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setSizeImpl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Created once with the constructor size; reloads in setupMapFace replace only map pages,
        // so this page and its listener survive them.
        mIconFacePageView = new IconFacePageView(getContext(), mWidth, mHeight);

        mEmojiconAddButton = (ImageView) findViewById(R.id.emojicon_button_add);

        // The add button is only wired when map faces are shown; FaceCenterActivity.launch needs
        // an Activity, so with any other context a click does nothing.
        if (mIsShowMapFace) {
            mEmojiconAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof Activity) {
                        FaceCenterActivity.launch((Activity) getContext());
                    }
                }
            });
            mEmojiconAddButton.setVisibility(View.VISIBLE);
        } else {
            mEmojiconAddButton.setVisibility(View.GONE);
        }

        // mMapFacePageViews is still empty here, so the pager starts with just the icon page.
        mViewPager.setAdapter(new FacePannelAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step when the user swipes or a tab sets the current item.
                onFaceSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupMapFace() {
        if (mIsShowMapFace) {
            final Account account = AccountManager.getInstance().getLoginAccount();
            // Map pages are only created from this callback; until it arrives, only the icon page
            // and first tab exist.
            FaceController.getInstance().getFaceSourceList(account, new Listener<List<FaceSourceBean>>() {
                @Override
                public void onNext(Controller controller, List<FaceSourceBean> result, Object... otherResults) {
                    // New pages are built into a local list first so the live list is only swapped
                    // after the old adapter is detached.
                    List<MapFacePageView> mapFacePageViews = new ArrayList<MapFacePageView>();
                    for (int i = 0; i < result.size(); i++) {
                        FaceSourceBean faceSourceBean = result.get(i);
                        MapFacePageView mapFacePageView = new MapFacePageView(getContext(), faceSourceBean, mWidth, mHeight);
                        mapFacePageView.setOnMapFaceListener(mOnMapFaceListenerAgent);
                        mapFacePageViews.add(mapFacePageView);
                    }
                    mMapFaceAdapter.update(result);
                    // Detaching the adapter and removing child views before clearing the list
                    // keeps old page views out of the container when the new adapter instantiates
                    // from the new list.
                    mViewPager.setAdapter(null);
                    mViewPager.removeAllViewsInLayout();
                    mMapFacePageViews.clear();
                    // The new adapter starts on page 0, so the selection and tab scroll are reset
                    // to match.
                    mSelectPostion = 0;
                    mHorizontalListView.scrollToPosition(0);
                    mMapFacePageViews.addAll(mapFacePageViews);
                    // A new adapter instance makes the pager re-query the count; 3 sources give 4
                    // pages.
                    mViewPager.setAdapter(new FacePannelAdapter());
                }
            });
        }
    }

    /**
     * Rebinding every tab moves the highlight, because onBindViewHolder compares each position to
     * mSelectPostion.
     */
    private void onFaceSelected(int position) {
        mSelectPostion = position;
        mHorizontalListView.smoothScrollToPosition(position);
        mMapFaceAdapter.notifyDataSetChanged();
    }

    /**
     * Pages hold this agent instead of the external listener, so setOnMapFaceItemClickedListener
     * works whether it is called before or after pages exist and after reloads.
     */
    private MapFacePageView.OnMapFaceListener mOnMapFaceListenerAgent = new MapFacePageView.OnMapFaceListener() {

        @Override
        public void onMapFaceClicked(FaceSourceBean faceSourceBean, FaceChildBean iconFaceItem) {
            if (mOnMapFaceListener != null) {
                mOnMapFaceListener.onMapFaceClicked(faceSourceBean, iconFaceItem);
            }
        }
    };

    public void setSize(int width, int height) {
        mWidth = width;
        // Same 45dp reduction and clamp as in the constructor.
        mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45.0F));
        setSizeImpl();
    }

    /**
     * Applies the stored size to the icon page and every current map page; pages added later get
     * the size passed to their constructor.
     */
    private void setSizeImpl() {
        if (mIconFacePageView != null) {
            mIconFacePageView.setSize(mWidth, mHeight);
        }

        for (MapFacePageView mapFacePageView : mMapFacePageViews) {
            if (mapFacePageView != null) {
                mapFacePageView.setSize(mWidth, mHeight);
            }
        }
    }

    public void setOnTextFaceListener(TextFacePageView.OnTextFaceListener listener) {
    }

    public void setOnIconFaceItemClickedListener(IconFacePageView.OnIconFaceListener listener) {
        // Safe to call any time after construction because the icon page is created in initView.
        mIconFacePageView.setOnIconFaceListener(listener);
    }

    public void setOnMapFaceItemClickedListener(MapFacePageView.OnMapFaceListener listener) {
        mOnMapFaceListener = listener;
    }

    /**
     * Invoked through the common event bus on a face update; refetches sources and rebuilds all
     * map pages.
     */
    public void onEventMainThread(FaceUpdateEvent event) {
        setupMapFace();
    }

    // Page 0 is the icon face page, the following pages are the map face pages
    public class FacePannelAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One extra page for the icon page: with 2 sources the pager has pages 0, 1 and 2.
            return mMapFacePageViews.size() + 1;
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position == 0) {
                container.removeView(mIconFacePageView);
            } else {
                // Pages after 0 are shifted by one into mMapFacePageViews: page 3 removes entry 2.
                container.removeView(mMapFacePageViews.get(position - 1));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout view;
            if (position == 0) {
                // Page views are long-lived members, added to and removed from the container as
                // the pager needs them rather than created per call.
                container.addView(mIconFacePageView);
                view = mIconFacePageView;
            } else {
                MapFacePageView mapFacePageView = mMapFacePageViews.get(position - 1);
                container.addView(mapFacePageView);
                view = mapFacePageView;
            }
            return view;
        }
    }

    public static class MapFaceItemHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView faceButton;

        public MapFaceItemHolder(View itemView) {
            super(itemView);
            faceButton = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        }

        public void bindData(FaceSourceBean faceSourceBean) {
            // The icon URI comes from FaceController for the currently logged-in account.
            Uri url = FaceController.getInstance().getIconUrl(AccountManager.getInstance().getLoginAccount(), faceSourceBean);
            faceButton.setImageURI(url);
        }
    }


    public static class MapEmojiItemHolder extends RecyclerView.ViewHolder {

        public MapEmojiItemHolder(View itemView) {
            super(itemView);
            TextView emojiButtom = (TextView) itemView.findViewById(R.id.emojicon_button);
            emojiButtom.setText("[可爱]");
        }
    }

    public class MapFaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Position 0 is always the text tab for the icon page; every later position is a face
         * source tab.
         */
        static final int TYPE_EMOJI = 1;
        static final int TYPE_ITEM = 2;

        public List<FaceSourceBean> faceSourceBeans = new ArrayList<FaceSourceBean>();

        /**
         * Copies the given list so later changes by the caller do not alter the tabs; null leaves
         * only the first tab.
         */
        public void update(List<FaceSourceBean> faceSourceBeans) {
            List<FaceSourceBean> newSourceBeans;
            if (faceSourceBeans != null) {
                newSourceBeans = new ArrayList<>(faceSourceBeans);
            } else {
                newSourceBeans = new ArrayList<>();
            }

            this.faceSourceBeans = newSourceBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_EMOJI;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_EMOJI) {
                MapEmojiItemHolder mapEmojiItemHolder = new MapEmojiItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.face_emoji_button, parent, false));
                return mapEmojiItemHolder;
            } else {
                MapFaceItemHolder mapFaceItemHolder = new MapFaceItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.face_button, parent, false));
                return mapFaceItemHolder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // A tap moves the pager to the page with the same index without animation; the pager's
            // page-change listener then updates the highlight.
            holder.itemView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    mViewPager.setCurrentItem(position, false);
                }
            });
            // The selected tab gets a grey background and every other tab a transparent one, since
            // holders are recycled.
            if (position == mSelectPostion) {
                holder.itemView.setBackgroundColor(0xFFB3B3B3);
            } else {
                holder.itemView.setBackgroundColor(0x00000000);
            }
            if (holder instanceof MapFaceItemHolder) {
                MapFaceItemHolder mapFaceItemHolder = (MapFaceItemHolder) holder;
                // Tab positions after 0 are shifted by one into faceSourceBeans: tab 1 shows
                // source 0.
                mapFaceItemHolder.bindData(faceSourceBeans.get(position - 1));
            }
        }

        @Override
        public int getItemCount() {
            // One extra tab for the icon page, matching FacePannelAdapter.getCount.
            return 1 + faceSourceBeans.size();
        }
    }
}
