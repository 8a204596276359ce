package callara.client.android.petstar.ui.card.manager.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.petstar.R;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Binds each care reminder (PetNoticeBean) to a row with the pet's icon, the reminder's name and
 * its next time, as the home page's care card shows them.
 */
public class PetHealthAdapter extends BaseCardAdapter {

    public PetHealthAdapter(@NonNull List<PetNoticeBean> objects, Context context) {
        super(objects, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.index_conservation_card_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PetNoticeBean bean = (PetNoticeBean) getItem(position);
        PetBean pet = AccountManager.getInstance().getLoginAccount().getPet(bean.petId);
        String avatar = pet == null ? bean.icon : pet.icon;
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        holder.icon.setImageURI(UriUtils.parseUri(avatar));
        holder.title.setText(bean.getName());
        if (bean.getNextTime() <= 0) {
            holder.time.setText("添加");
        } else {
            holder.time.setText("下次时间是" + TimeUtils.timeFormat5(bean.getNextTime()));
        }
        return convertView;
    }

    private class ViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public TextView time;

        public ViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
