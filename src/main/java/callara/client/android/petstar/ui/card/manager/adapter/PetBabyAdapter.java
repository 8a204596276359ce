/*
 * Binds card entries to a row showing a pet's icon and name, a device status label with an
 * optional badge, and a charge ring. getView reuses a recycled row through the ViewHolder kept in
 * its tag, then overwrites every bound view from the bean so no value from a previous entry
 * survives.
 */
package callara.client.android.petstar.ui.card.manager.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.CardDataBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.GradientCircleView;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetBabyAdapter extends BaseCardAdapter {

	public PetBabyAdapter(@NonNull List<CardDataBean> objects, Context context) {
		super(objects, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardDataBean bean = (CardDataBean)getItem(position);

		if (bean != null) {
			ViewHolder holder;
			// Only a fresh row is inflated and given a holder; a recycled row already carries one
			// in its tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_card_sample_you_baby, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PetBean petBean = bean.pet;
			// The pet and the device info are each optional, and a null part clears the views it
			// would fill.
			if (petBean != null) {
				holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petBean.icon)));
				holder.tvPetName.setText(petBean.name);
			} else {
				holder.icon.setImageURI((Uri) null);
				holder.tvPetName.setText("");
			}
			// Label and badge are cleared first, so a missing device or a status other than 1, 2
			// or 3 leaves both empty on a recycled row.
			holder.tvBindStatus.setText("");
			holder.mOffLineImg.setVisibility(View.GONE);
			if (bean.deviceInfo != null) {
				if(bean.deviceInfo.onlineStatus == 1){
					holder.tvBindStatus.setText("已开启");
					holder.mOffLineImg.setVisibility(View.GONE);
				}else if(bean.deviceInfo.onlineStatus == 2){
					holder.tvBindStatus.setText("未连接");
					holder.mOffLineImg.setBackgroundResource(R.drawable.hardware_offline_icon);
					holder.mOffLineImg.setVisibility(View.VISIBLE);
				}else if(bean.deviceInfo.onlineStatus == 3){
					holder.tvBindStatus.setText("未绑定");
					holder.mOffLineImg.setBackgroundResource(R.drawable.hardware_unbound_icon);
					holder.mOffLineImg.setVisibility(View.VISIBLE);
				}
			}
			// With no device the ring is reset to 0 instead of keeping the previous entry's value.
			if(bean.deviceInfo != null){
				holder.circle.setPercent(bean.deviceInfo.electricity);
			} else {
				holder.circle.setPercent(0);
			}
		}
		return convertView;
	}

	/**
	 * Caches the five child views found once per inflated row.
	 */
	private class ViewHolder {
		public SimpleDraweeView icon;
		public TextView tvPetName;
		public TextView tvBindStatus;
		public GradientCircleView circle;
		public ImageView mOffLineImg;
		public ViewHolder(View view) {
			icon = (SimpleDraweeView) view.findViewById(R.id.icon);
			tvPetName = (TextView) view.findViewById(R.id.tv_pet_name);
			tvBindStatus = (TextView) view.findViewById(R.id.tv_bind_status);
			circle = (GradientCircleView)view.findViewById(R.id.circle_view);
			mOffLineImg = (ImageView) view.findViewById(R.id.offline_view);
		}
	}
}
