/*
 * Shows a full-screen popup with a two-column picker of provinces and their cities and reports the
 * chosen pair to a listener. show() requests the province list from the business controller and
 * opens the popup; the picker is filled in the controller's onNext, whenever that arrives. The
 * done button maps the picker's two indexes back into the stored province and city beans and
 * passes their IDs, positions and names to the listener. dismiss() clears and nulls the lists, and
 * onNext returns early when they are null, so a result delivered after dismissal is dropped.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.picker.CharacterPickerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ChoiceCityWindow {
    private Context mContext;
    private View mContentView;
    private PopupWindow mPopupWindow;
    private CharacterPickerView mCommonPicker;
    /**
     * These three lists run in parallel: mProvinceItems[i] is the name of mData[i], and
     * mCityItems[i][j] is the name of mData[i].citys[j]. That lets picker positions index straight
     * into the beans.
     */
    private List<ProvinceBean> mData = new ArrayList<ProvinceBean>();
    private List<String> mProvinceItems = new ArrayList<String>();
    private List<List<String>> mCityItems = new ArrayList<List<String>>();
    private OnChoiceCityListener mOnChoiceCityListener;

    public ChoiceCityWindow(Context context) {
        this.mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.choice_city_window, null);
        // MATCH_PARENT in both directions makes the popup cover the screen, so its root layout
        // catches taps around the picker.
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);
        mCommonPicker = (CharacterPickerView) mContentView.findViewById(R.id.picker);
        // A tap on the root layout closes the window without reporting anything, the same as
        // cancel.
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceCityWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ChoiceCityWindow.this.dismiss();
            }
        });
        mContentView.findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                int[] optionsCurrentItems = mCommonPicker.getCurrentItems();
                // Any negative index is clamped to 0, so for example -1 reads the first province
                // or city.
                int province = Math.max(0, optionsCurrentItems[0]);
                int city = Math.max(0, optionsCurrentItems[1]);
                // Before the province list has loaded there is nothing to pick, and the window
                // stays open.
                if (mData.isEmpty()) {
                    return;
                }
                ProvinceBean provinceBean = mData.get(province);
                // The city index is relative to the chosen province's own citys list, not to any
                // global list.
                CityBean cityBean = provinceBean.citys.get(city);
                if (mOnChoiceCityListener != null) {
                    // Both the server IDs and the picker positions are reported; positions are
                    // what show() restores through ClientLocation.
                    mOnChoiceCityListener.onChoice(ChoiceCityWindow.this, provinceBean.provinceID, province, provinceBean.provinceName, cityBean.cityID, city, cityBean.name);
                }
                ChoiceCityWindow.this.dismiss();
            }
        });
    }

    public void setOnChoiceCityListener(OnChoiceCityListener onChoiceCityListener) {
        this.mOnChoiceCityListener = onChoiceCityListener;
    }

    public void show(View parent, ClientLocation currentLocaton) {
        Account account = AccountManager.getInstance().getLoginAccount();
        // The request goes out before the popup is shown, so the picker may be empty when the
        // window first appears.
        BusinessControllers.getInstance().getAllProvinces(account, new Listener<LinkedList<ProvinceBean>>() {
            @Override
            public void onNext(Controller controller, LinkedList<ProvinceBean> provinceBeanList, Object... args) {
                if (mData == null) {
                    return;
                }
                mData.clear();
                mData.addAll(provinceBeanList);
                mProvinceItems.clear();
                mCityItems.clear();
                for (ProvinceBean provinceBean : mData) {
                    mProvinceItems.add(provinceBean.provinceName);
                    List<String> cityNames = new ArrayList<String>();
                    for (CityBean cityBean : provinceBean.citys) {
                        cityNames.add(cityBean.name);
                    }
                    mCityItems.add(cityNames);
                }

                // The data has to be set before selecting options, because the selection indexes
                // refer to these lists.
                mCommonPicker.setPicker(mProvinceItems, mCityItems);
                if (currentLocaton != null) {
                    mCommonPicker.setSelectOptions(currentLocaton.provincePosition, currentLocaton.cityPosition);
                }
            }
        });
        // A failure to show the popup is swallowed; the province request has already been made.
        try {
            mPopupWindow.showAsDropDown(parent);
        } catch (Exception e) {

        }
    }

    public void dismiss() {
        try {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        } catch (Exception e) {

        } finally {
            // This runs even if closing throws. Once the lists are nulled, later dismiss() calls
            // skip this block.
            if (mData != null) {
                mData.clear();
                mProvinceItems.clear();
                mCityItems.clear();
                mData = null;
                mProvinceItems = null;
                mCityItems = null;
            }
        }
    }

    public interface OnChoiceCityListener {

        void onChoice(ChoiceCityWindow choiceCityWindow, int provinceID, int provincePosition, String province, int cityID, int cityPosition, String city);

    }
}
