/*
 * Shows the pets from a PetListBean passed in the launching intent as a list, each row with the
 * pet's icon, name and a circular battery gauge. launch packs the bean under the "petListBean"
 * extra, onCreate reads it back into mPetListBean, and the inner adapter reads that same field for
 * every row. Rows whose pet has no device info or an onlineStatus of 3 are clickable and start the
 * scanner to bind that pet; the other rows are not clickable. When a started activity returns
 * RESULT_OK with data, that intent is passed up unchanged and this screen closes.
 */
package callara.client.android.petstar.ui.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.GradientCircleView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class HardWareChoosePetListActivity extends PetstarActivity {

	/**
	 * Created with the activity but attached to the list only in onCreate; every adapter method
	 * reads mPetListBean, so the adapter must not be queried before that field is set.
	 */
	private final PetListAdapter mAdapter = new PetListAdapter();

	private LayoutInflater mLayoutInflater;

	private PetListBean mPetListBean;

	private ListView mRecyclerView;

	private TitleBar mTitleBar;

	/**
	 * A null activity makes this do nothing. The caller gets its result in its own
	 * onActivityResult under the given requestCode, carrying whatever intent a child screen
	 * returned here.
	 */
	public static void launch(Activity activity, PetListBean petListBean, int requestCode) {
		if (activity != null) {
			Intent intent = new Intent(activity, HardWareChoosePetListActivity.class);
			intent.putExtra("petListBean", petListBean);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hardware_choose_pet_list);

		mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");
		// Without a pet list there is nothing to show, so the screen closes at once and the
		// adapter is never attached to a list.
		if (mPetListBean == null) {
			finish();
		} else {
			// Kept so getView can inflate rows without looking the inflater up each time.
			mLayoutInflater = LayoutInflater.from(this);
			initTitleBar();
			mRecyclerView = (ListView) findViewById(R.id.recycler_view);
			mRecyclerView.setAdapter(mAdapter);
		}
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setTitleView("选择宠物");
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewIsBack();
		// Back only closes the screen, so the result stays as already set, RESULT_CANCELED by
		// default.
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
			@Override
			public void onClickNotFast(View v) {
				finish();
			}
		});
	}

	/**
	 * Holds a row's subviews so a recycled row skips findViewById; stored as the row view's tag.
	 */
	private class ViewHolder {
		View offlineView;
		TextView more;
		SimpleDraweeView petIcon;
		TextView petName;
		GradientCircleView circleView;
		View line;

		public ViewHolder(View view) {
			offlineView = view.findViewById(R.id.offline_view);
			more = (TextView) view.findViewById(R.id.more);
			petIcon = (SimpleDraweeView) view.findViewById(R.id.pet_icon);
			petName = (TextView) view.findViewById(R.id.name);
			circleView = (GradientCircleView) view.findViewById(R.id.circle_view);
			line = view.findViewById(R.id.line);
		}
	}

	private class PetListAdapter extends BaseAdapter {
		public int getCount() {
			// A null pets list counts as empty, so no rows are shown and getItem is never called.
			return mPetListBean.pets == null ? 0 : mPetListBean.pets.size();
		};

		public PetBean getItem(int position) {
			return mPetListBean.pets.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// ListView passes a recycled row when it has one; only a fresh row is inflated and
			// given a new holder.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.hardware_choose_pet_list_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final PetBean petBean = getItem(position);

			holder.petIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petBean.icon)));
			holder.petName.setText(petBean.name);
			// Missing device info and onlineStatus 3 take the same path: the bind prompt text, the
			// unbound overlay and an empty gauge, with a row click starting the scanner for this
			// pet's id.
			if (petBean.deviceInfo == null || petBean.deviceInfo.onlineStatus == 3) {
				holder.more.setText("立即绑定");
				holder.offlineView.setBackgroundResource(R.drawable.hardware_unbound_icon);
				holder.offlineView.setVisibility(View.VISIBLE);
				holder.circleView.setPercent(0);
				holder.circleView.invalidate();
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClickNotFast(View v) {
						CaptureActivity.launchForHardWareBind(HardWareChoosePetListActivity.this, petBean.id);
					}
				});
			} else {
				// Status 1 hides the overlay and fills the gauge from deviceInfo.electricity; any
				// other status shows the offline overlay over an empty gauge. Both clear the click
				// listeners, because a recycled row may still hold the bind listener set for an
				// earlier pet.
				if (petBean.deviceInfo.onlineStatus == 1) {
					holder.more.setText("");
					view.setOnClickListener(null);
					holder.more.setOnClickListener(null);

					holder.offlineView.setVisibility(View.GONE);
					holder.circleView.setPercent(petBean.deviceInfo.electricity);
					holder.circleView.invalidate();
				} else {
					holder.more.setText("");
					holder.more.setOnClickListener(null);
					view.setOnClickListener(null);
					holder.circleView.setPercent(0);
					holder.circleView.invalidate();
					holder.offlineView.setBackgroundResource(R.drawable.hardware_offline_icon);
					holder.offlineView.setVisibility(View.VISIBLE);
				}

			}

			// The divider is hidden only on the last row and set visible again elsewhere, since a
			// row once used at the last position can be reused higher up.
			if (position == getCount() - 1) {
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * Only a successful result with data is forwarded; a cancel, or a result without data, leaves
	 * this list open so another pet can be picked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}

	}
}
