/*
 * Shows sticker groups in a grid and reports the user's choice or a close request to a listener.
 * newInstance puts a high-screen flag in the arguments. onViewCreated reads that flag to decide
 * whether a back button is shown, then builds the grid and its adapter. onActivityCreated then
 * asks the business controller for the groups. Both callbacks fill the shared mStickerGroups list,
 * which the adapter reads directly, so the adapter must exist before results arrive; onViewCreated
 * running before onActivityCreated provides that. release empties the list and evicts the group
 * icons from Fresco's memory cache on a background thread.
 */
package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.StickerGroupBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetStickerGroupBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

//贴纸组列表
public class StickerGroupsFragment extends PetstarFragment {
    private LayoutInflater mLayoutInflater;
    private GridView mGridView;
    private StickerGroupsRecyclerAdapter mStickerGroupsRecyclerAdapter;
    /**
     * Backing list for the adapter, which keeps no copy of its own, so every change here must be
     * followed by notifyDataSetChanged for the grid to match.
     */
    private final List<StickerGroupBean> mStickerGroups = new ArrayList<>();
    /**
     * Receives group picks and close requests; it is set to null in onDestroy, and every use
     * checks for null first.
     */
    private StickerGroupsFragmentListener mStickerGroupsFragmentListener;
    /**
     * Read from the arguments in onViewCreated; when false, the back button is shown and wired to
     * onCloseStickers.
     */
    private boolean isHighScreenMode;

    /**
     * The flag goes into the arguments Bundle rather than a field, so it is restored along with
     * the fragment if the system recreates it.
     */
    public static StickerGroupsFragment newInstance(boolean isHighScreenMode) {
        StickerGroupsFragment fragment = new StickerGroupsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHighScreenMode", isHighScreenMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // The view is inflated with a null parent, so the XML root's layout params are not
        // applied. The inflater is kept because the adapter builds its rows with it.
        return inflater.inflate(R.layout.fragment_camera_stickers, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Expects the arguments set by newInstance; a fragment built without them has no Bundle to
        // read here.
        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");

        if (!isHighScreenMode) {
            getUIModule().setViewVisibility(R.id.back, View.VISIBLE);
            // The listener is checked when the click happens, not here, because
            // setStickersFragmentListener may be called after the view is created.
            getUIModule().setViewInertOnClickListener(view, R.id.back, new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mStickerGroupsFragmentListener != null) {
                        mStickerGroupsFragmentListener.onCloseStickers();
                    }
                }
            });
        }

        mGridView = (GridView) view.findViewById(R.id.gridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mStickerGroupsFragmentListener != null) {
                    // The item comes from the adapter, which indexes mStickerGroups, so a position
                    // maps to the group in the order the groups were added.
                    StickerGroupBean stickerGroupBean = (StickerGroupBean) parent.getAdapter().getItem(position);
                    mStickerGroupsFragmentListener.onChoiceStickerGroup(stickerGroupBean);
                }
            }
        });

        mStickerGroupsRecyclerAdapter = new StickerGroupsRecyclerAdapter();
        mGridView.setAdapter(mStickerGroupsRecyclerAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The two callbacks differ: onCacheComplete appends to whatever the list holds, while
        // onNext clears it first and so replaces it.
        BusinessControllers.getInstance().getStickerGroups(getLoginAccount(), new Listener<GetStickerGroupBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetStickerGroupBean stickerGroups, Object... otherResults) {
                // A null activity means the fragment is no longer attached, so the result is
                // dropped without touching the list or adapter.
                if (getActivity() == null) {
                    return;
                }
                // A null response, a null category list or an empty one adds nothing, but the grid
                // is still refreshed below.
                if (stickerGroups != null && stickerGroups.categoryList != null && !stickerGroups.categoryList.isEmpty()) {
                    mStickerGroups.addAll(stickerGroups.categoryList);
                }

                mStickerGroupsRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNext(Controller controller, GetStickerGroupBean stickerGroups, Object... otherResults) {
                if (getActivity() == null) {
                    return;
                }
                // Clearing first means an empty onNext empties the grid: a cached list of 5 groups
                // followed by an onNext with no categories shows 0.
                mStickerGroups.clear();

                if (stickerGroups != null && stickerGroups.categoryList != null && !stickerGroups.categoryList.isEmpty()) {
                    mStickerGroups.addAll(stickerGroups.categoryList);
                }

                mStickerGroupsRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    public void release() {
        // The copy lets the list be cleared and the grid refreshed at once on the calling thread,
        // while the background task walks its own snapshot, so no one list is touched from both
        // threads.
        final List<StickerGroupBean> stickerGroups = new ArrayList<>(mStickerGroups);
        mStickerGroups.clear();
        if (mStickerGroupsRecyclerAdapter != null) {
            mStickerGroupsRecyclerAdapter.notifyDataSetChanged();
        }
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                for (StickerGroupBean stickerGroup : stickerGroups) {
                    // Each group's icon path is wrapped as a file-scheme URI, and the bitmap
                    // cached under that URI is dropped from Fresco's memory cache.
                    Fresco.getImagePipeline().evictFromMemoryCache(new Uri.Builder().scheme("file").path(stickerGroup.icon).build());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without a listener, later back or item clicks do nothing, because each click checks for
        // null.
        mStickerGroupsFragmentListener = null;
    }

    public void setStickersFragmentListener(StickerGroupsFragmentListener l) {
        this.mStickerGroupsFragmentListener = l;
    }

    public interface StickerGroupsFragmentListener {

        void onChoiceStickerGroup(StickerGroupBean stickerGroupBean);

        void onCloseStickers();
    }

    /**
     * Grid adapter that reads mStickerGroups directly and recycles its rows through a holder
     * stored on each row view.
     */
    private class StickerGroupsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mStickerGroups == null ? 0 : mStickerGroups.size();
        }

        @Override
        public StickerGroupBean getItem(int position) {
            return mStickerGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerViewHolder holder;
            // A row is inflated only when the grid has none to recycle; the holder is kept as the
            // view's tag so later binds skip the findViewById lookups.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sticker_group_item_view, parent, false);
                holder = new StickerViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (StickerViewHolder) convertView.getTag();
            }

            StickerGroupBean stickerGroupBean = getItem(position);

            // Both fields are set on every bind, because a recycled row still shows the previous
            // group's icon and name.
            holder.icon.setImageURI(UriUtils.parseUri(stickerGroupBean.icon));
            holder.name.setText(stickerGroupBean.name);

            return convertView;
        }
    }

    private class StickerViewHolder {

        public SimpleDraweeView icon;
        public ImageView newFlag;
        public TextView name;

        public StickerViewHolder(View view) {
            this.icon = (SimpleDraweeView) view.findViewById(com.jiongbull.jlog.R.id.icon);
            this.newFlag = (ImageView) view.findViewById(R.id.new_flag);
            this.name = (TextView) view.findViewById(R.id.name);

            // Forces a square icon, height equal to width, so grid cells keep one shape whatever
            // the image's size.
            icon.setAspectRatio(1f);
        }
    }
}
