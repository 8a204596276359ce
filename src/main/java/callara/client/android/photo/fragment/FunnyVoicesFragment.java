/*
 * Hosts a horizontal strip of selectable voice effects whose first cell always means "no voice",
 * followed by the sounds that BusinessControllers loads for the logged-in account.
 * onActivityCreated fills mSounds, and FunnyVoiceRecyclerAdapter draws the list from mSounds and
 * mLastChoice. A tap stores the chosen position, redraws the strip so the new cell is highlighted,
 * and reports the sound's thumb and file to the registered FunnyVoicesFragmentListener. release()
 * empties the list and evicts the icons from Fresco's memory cache on a background thread.
 * onDestroy detaches the adapter and the listener.
 */
package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Sound;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class FunnyVoicesFragment extends PetstarFragment {
    private LayoutInflater mLayoutInflater;

    private HListView mRecyclerView;

    private FunnyVoiceRecyclerAdapter mFunnyVoiceRecyclerAdapter;
    private FunnyVoicesFragmentListener mFunnyVoicesFragmentListener;

    /**
     * Shared by the adapter, the click handler and release(); list index i is shown at adapter
     * position i + 1.
     */
    private final List<Sound> mSounds = new ArrayList<>();

    /**
     * Adapter position of the highlighted cell; it starts at 0, so the "no voice" cell is
     * highlighted until the user taps another.
     */
    private int mLastChoice = 0;

    public static FunnyVoicesFragment newInstance() {
        FunnyVoicesFragment instance = new FunnyVoicesFragment();
        return instance;
    }

    public FunnyVoicesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate item views later; onCreateView runs before onViewCreated
        // creates the adapter, so it is set by then.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_camera_funny_voice, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (HListView) view.findViewById(R.id.funny_voice_recycler_view);

        mFunnyVoiceRecyclerAdapter = new FunnyVoiceRecyclerAdapter();
        mRecyclerView.setAdapter(mFunnyVoiceRecyclerAdapter);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is recorded before notifying the adapter so that getView paints the
                // border on the newly tapped cell.
                mLastChoice = position;
                mFunnyVoiceRecyclerAdapter.notifyDataSetChanged();
                if (mFunnyVoicesFragmentListener != null) {
                    // Position 0 is the "no voice" cell and sends nulls; any other position p maps
                    // to mSounds.get(p - 1). For example, with three sounds, tapping position 2
                    // reports the thumb and file of mSounds.get(1).
                    if (position == 0) {
                        mFunnyVoicesFragmentListener.onChoiceVoice(null, null);
                    } else {
                        mFunnyVoicesFragmentListener.onChoiceVoice(mSounds.get(position - 1).thumb, new File(mSounds.get(position - 1).fileName));
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BusinessControllers.getInstance().getAllFunnyVoices(getLoginAccount(), new Listener<List<Sound>>() {
            @Override
            public void onNext(Controller controller, List<Sound> funnyVoices, Object... otherResults) {
                // Results that arrive after the fragment has left its activity are dropped,
                // because getView needs getResources().
                if (getActivity() != null) {
                    // The list is filled only while it is empty, so a repeated onNext does not
                    // append duplicates; after release() has cleared it, a later delivery can fill
                    // it again.
                    if (mSounds.isEmpty() && (funnyVoices != null && !funnyVoices.isEmpty())) {
                        mSounds.addAll(funnyVoices);
                    }
                    mFunnyVoiceRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onComplete(Controller controller) {
                if (getActivity() == null) {
                }
            }

            @Override
            public void onError(Controller controller, ClientException exception) {
                if (getActivity() == null) {
                }
            }
        });
    }

    /**
     * Empties the list and drops every voice icon from Fresco's memory cache.
     */
    public void release() {
        // The snapshot lets the background loop iterate safely while mSounds is cleared and
        // possibly refilled on the UI thread.
        final List<Sound> sounds = new ArrayList<>(mSounds);
        mSounds.clear();
        // The adapter exists only after onViewCreated, so release() may be called before the view
        // is built.
        if (mFunnyVoiceRecyclerAdapter != null) {
            mFunnyVoiceRecyclerAdapter.notifyDataSetChanged();
        }
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                for (Sound s : sounds) {
                    // The URI is built exactly as in getView, so it matches the key under which
                    // Fresco cached the icon.
                    Fresco.getImagePipeline().evictFromMemoryCache(new Uri.Builder().scheme("file").path(s.icon).build());
                }
            }
        });
    }

    /**
     * Caches the two child views of an item so recycled rows skip findViewById; it is stored as
     * the row's tag.
     */
    private class FunnyVoiceViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public FunnyVoiceViewHolder(View itemView) {
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private class FunnyVoiceRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for the leading "no voice" entry, so an empty sound list still shows
            // one item.
            return mSounds.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FunnyVoiceViewHolder funnyVoiceViewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sound_item_view, null);
                funnyVoiceViewHolder = new FunnyVoiceViewHolder(convertView);
                convertView.setTag(funnyVoiceViewHolder);
            } else {
                funnyVoiceViewHolder = (FunnyVoiceViewHolder) convertView.getTag();
            }

            // Both branches reset the border and text colour because a recycled convertView still
            // carries the styling of whichever row it showed last.
            if (mLastChoice == position) {
                RoundingParams roundingParams = funnyVoiceViewHolder.icon.getHierarchy().getRoundingParams();
                roundingParams.setBorder(getResources().getColor(R.color.vi), getResources().getDimensionPixelSize(R.dimen.margin_2));
                funnyVoiceViewHolder.icon.getHierarchy().setRoundingParams(roundingParams);
                funnyVoiceViewHolder.name.setTextColor(getResources().getColor(R.color.vi));
            } else {
                RoundingParams roundingParams = funnyVoiceViewHolder.icon.getHierarchy().getRoundingParams();
                // A zero width and colour removes the highlight border while keeping the rest of
                // the rounding settings.
                roundingParams.setBorder(0, 0);
                funnyVoiceViewHolder.icon.getHierarchy().setRoundingParams(roundingParams);
                funnyVoiceViewHolder.name.setTextColor(getResources().getColor(R.color.white));
            }

            if (position == 0) {
                funnyVoiceViewHolder.icon.setImageURI(UriUtils.newWithResourceId(R.drawable.icon_sound_off));
                funnyVoiceViewHolder.name.setText("无");
            } else {
                Sound sound = mSounds.get(position - 1);
                funnyVoiceViewHolder.icon.setImageURI(new Uri.Builder().scheme("file").path(sound.icon).build());
                funnyVoiceViewHolder.name.setText(sound.name);
            }
            return convertView;
        }
    }


    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter stops the list from calling back into this fragment after it is
        // destroyed.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        mFunnyVoicesFragmentListener = null;
    }

    public void setFunnyVoicesFragmentListener(FunnyVoicesFragmentListener funnyVoicesFragmentListener) {
        mFunnyVoicesFragmentListener = funnyVoicesFragmentListener;
    }

    public interface FunnyVoicesFragmentListener {
        public void onChoiceVoice(String icon, File path);
    }
}
