package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetEventBean;
import callara.client.android.petstar.R;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Grid of the pet events the owner can record. A tap closes the dialog and hands the event to
 * the listener.
 */
public class EventDialog extends Dialog {

    public interface OnRecordEventChoiceListener {
        void onRecordEventChoice(PetEventBean petEventBean);
    }

    private final List<PetEventBean> mPetEvents = new ArrayList<>();
    private final EventsAdapter mAdapter = new EventsAdapter();
    private OnRecordEventChoiceListener mListener;

    public EventDialog(Activity activity, int theme) {
        super(activity, theme);
        setContentView(R.layout.dialog_pet_event);
        GridView gridView = (GridView) findViewById(R.id.event_grid);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (mListener != null) {
                    mListener.onRecordEventChoice(mAdapter.getItem(position));
                }
            }
        });
    }

    public void setOnRecordEventChoiceListener(OnRecordEventChoiceListener listener) {
        mListener = listener;
    }

    public void setPetEvents(List<PetEventBean> events) {
        mPetEvents.clear();
        if (events != null) {
            mPetEvents.addAll(events);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class EventsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPetEvents.size();
        }

        @Override
        public PetEventBean getItem(int position) {
            return mPetEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pet_breed_choice_two_list_item, parent, false);
                ((SimpleDraweeView) convertView.findViewById(R.id.icon)).setAspectRatio(1f);
            }
            PetEventBean event = getItem(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.icon)).setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(event.icon)));
            ((TextView) convertView.findViewById(R.id.name)).setText(event.content);
            return convertView;
        }
    }
}
