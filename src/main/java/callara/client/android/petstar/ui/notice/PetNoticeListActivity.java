/*
 * Shows one pet's reminder list. initData merges the pet detail passed in the intent with the
 * breed's configured reminder types, so each configured type appears once: either as the pet's
 * existing reminder, marked open, or as a closed placeholder. RemindListAdapter renders that
 * shared mNoticeList. Item clicks send open reminders to the display screen and closed ones to the
 * web setup page, with types 1 and 4 passed as a pair. The list is filled only in onPostCreate,
 * after onCreate has built the views and adapter, and that same callback registers for
 * PetNoticeChangeEvent until onDestroy unregisters.
 */
package callara.client.android.petstar.ui.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.card.manager.adapter.BaseCardAdapter;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PetNoticeWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.CustomBottomView;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;

public class PetNoticeListActivity extends PetstarActivity {
    /**
     * Intent extra key under which launch stores the GetPetDetailBean and initData reads it back
     * as a Serializable.
     */
    public static final String PET_DETAIL_BEAN = "petDetailBean";

    /**
     * Does nothing when the context is null. Callers should pass a bean with a non-null pet,
     * because click handling and event handling read pet and pet.id from it.
     */
    public static void launch(Context mContext, GetPetDetailBean petDetailBean) {
        if (mContext != null) {
            Intent intent = new Intent(mContext, PetNoticeListActivity.class);
            intent.putExtra(PET_DETAIL_BEAN,petDetailBean);
            mContext.startActivity(intent);
        }
    }
    private TitleBar mTitleBar;
    private ListView mListView;

    /**
     * Both arrays are indexed directly by notice type in getView, so each must have more entries
     * than the largest type in the dog or cat type arrays.
     */
    private String[] mRemindArray = null;
    private String[] mRemindContentArray = null;
    private RemindListAdapter mAdapter;
    private GetPetDetailBean mPetDetailBean;  // intent传递过来的宠物细节信息
    //所有提醒列表
    private List<PetNoticeBean> mNoticeList = new ArrayList<PetNoticeBean>();

    private long mBreedId = 1; //品种，默认是狗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);

        mListView = (ListView) findViewById(R.id.list_view);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        // Both breeds use these same two arrays; only the title bar text changes per breed, in
        // initData.
        mRemindArray = getResources().getStringArray(R.array.remind_list_dog);
        mRemindContentArray = getResources().getStringArray(R.array.remind_intro_list);


        // The adapter is given mNoticeList while it is still empty; initData fills the list later
        // and calls notifyDataSetChanged.
        mAdapter = new RemindListAdapter(mNoticeList,this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Because a header view is added, parent.getAdapter() is the ListView's header
                // wrapper, which shifts positions past the header and returns null for the header
                // row, so the null check ignores header clicks.
                PetNoticeBean bean = (PetNoticeBean)parent.getAdapter().getItem(position);
                if(bean!=null){

                    Map<String, Object> statisticsParamsMap = new HashMap<>();
                    statisticsParamsMap.put("type",bean.type);
                    // Every non-header click reports statistics event 13069 with the notice type
                    // before any navigation, even when no screen is opened afterwards.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13069,statisticsParamsMap));

                    if(bean.isOpen) {
                        //如果是已打开提醒的，则跳转到提醒页
                        DisplayNoticeActivity.launch(getActivity(), bean.type, mPetDetailBean.pet.id, bean.nextTime);
                    } else {
                        // 未打开的提醒：类型1与类型4互相关联，找到关联提醒后一起传入
                        if(bean.type == 1) {
                            // Looks up the type 4 partner in the merged list. Since initData adds
                            // one entry per configured type, the partner is found whenever the
                            // breed's type array contains 4; otherwise the click opens nothing.
                            PetNoticeBean pairedNotice = null;
                            for(PetNoticeBean noticeBean : mNoticeList){
                                if(noticeBean.type == 4){
                                    pairedNotice = noticeBean;
                                    break;
                                }
                            }
                            if (pairedNotice != null) {
                                PetNoticeWebViewActivity.launch(PetNoticeListActivity.this,mPetDetailBean.pet,bean,pairedNotice);
                            }
                        } else if(bean.type == 4) {
                            // Mirror of the type 1 case: the first type 1 entry is passed as the
                            // partner, and no screen opens if the breed has no type 1.
                            PetNoticeBean pairedNotice = null;
                            for(PetNoticeBean noticeBean : mNoticeList){
                                if(noticeBean.type == 1){
                                    pairedNotice = noticeBean;
                                    break;
                                }
                            }
                            if (pairedNotice != null) {
                                PetNoticeWebViewActivity.launch(getActivity(),mPetDetailBean.pet,bean,pairedNotice);
                            }
                        } else {
                            // Every other closed type opens the web page with only its own bean.
                            PetNoticeWebViewActivity.launch(PetNoticeListActivity.this,mPetDetailBean.pet,bean);
                        }
                    }
                }
            }
        });

        // Inflated without a parent and added before setAdapter, so the ListView wraps the adapter
        // with header support.
        View headView = LayoutInflater.from(this).inflate(R.layout.head_remind_list, null);
        mListView.addHeaderView(headView);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();

        initTipView();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onPostCreate, so the bus stops delivering events to this
        // finished activity.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void initData() {
        mPetDetailBean = (GetPetDetailBean) getIntent().getSerializableExtra(PET_DETAIL_BEAN);
        // Falls back to breed id 1 when the bean, its pet or its breed is missing. Only id 1
        // counts as dog below; any other id takes the cat branch.
        if(mPetDetailBean != null && mPetDetailBean.pet != null && mPetDetailBean.pet.breed != null) {
            mBreedId = mPetDetailBean.pet.breed.raceId;
        } else {
            mBreedId = 1;
        }
        List<PetNoticeBean> mGetNoticeList = new ArrayList<PetNoticeBean>();
        // Without notices, the empty list is kept, so every configured type becomes a closed
        // placeholder.
        if (mPetDetailBean != null && mPetDetailBean.notices != null) {
            mGetNoticeList = mPetDetailBean.notices;
        }

        int[] typeArrays = null;
        if(mBreedId == 1) { //狗
            mTitleBar.setTitleView(getText(R.string.dog_remind_items).toString());
            typeArrays = getResources().getIntArray(R.array.dog_notice_type);
        } else { //猫
            mTitleBar.setTitleView(getText(R.string.cat_remind_items).toString());
            typeArrays = getResources().getIntArray(R.array.cat_notice_type);
        }
        //已有的提醒标记为打开，其余类型补充为未打开的提醒
        for(int i=0; i< typeArrays.length; i++) {
            // Order follows the type array, not the pet's own list. Example: types {0, 1, 4} with
            // notices of types 4 and 7 give [closed 0, closed 1, open 4]. Type 7 is dropped
            // because it is not configured, and only the first notice of a repeated type is used.
            int noticeType = typeArrays[i];
            boolean hasNotice = false;
            for (PetNoticeBean bean : mGetNoticeList) {
                if (bean.type == noticeType) {
                    bean.isOpen = true;
                    mNoticeList.add(bean);
                    hasNotice = true;
                    break;
                }
            }

            if(!hasNotice) {
                PetNoticeBean petNoticeBean = new PetNoticeBean();
                petNoticeBean.type = noticeType;
                petNoticeBean.isOpen = false;
                mNoticeList.add(petNoticeBean);
            }
        }
        // Refreshes once after the whole merge. initData appends without clearing, so calling it
        // twice would duplicate the entries.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Named for the EventBus convention of delivery on the main thread, so the adapter can be
     * notified directly. Events for other pets are ignored. For this pet only the first entry of
     * the event's type is touched: mode 1 opens it and mode 2 closes it, each taking the event's
     * nextTime, and any other mode changes nothing.
     */
    public void onEventMainThread(PetNoticeChangeEvent event){
        if (mPetDetailBean.pet.id == event.petId) {
            //是这个宠物被修改了
            for (PetNoticeBean bean : mNoticeList) {
                if (bean.type == event.noticeType) {
                    if(event.mode == 1) {//增加
                        bean.isOpen = true;
                        bean.nextTime = event.nextTime;
                        mAdapter.notifyDataSetChanged();

                    } else if(event.mode == 2) {//删除
                        bean.isOpen = false;
                        bean.nextTime = event.nextTime;
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Renders mNoticeList rows. It reads the activity's string arrays, so it is an inner class
     * rather than a static one.
     */
    private class RemindListAdapter extends BaseCardAdapter {

        public RemindListAdapter(@NonNull List<PetNoticeBean> mObjects, Context mContext) {
            super(mObjects, mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mViewHolder;
            // A new row stores its ViewHolder as the tag, and a recycled row reads it back instead
            // of looking the views up again.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_remind_list,
                        null);

                mViewHolder = new ViewHolder(convertView);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            //数据
            PetNoticeBean bean = (PetNoticeBean) getItem(position);
            int noticeType = bean.type;
            // tv_add is shown only for open reminders and removed from the layout for closed ones.
            int visibility = bean.isOpen ? View.VISIBLE : View.GONE;
            mViewHolder.tvAdd.setVisibility(visibility);

            // The type is used as an array index: type 3 reads element 3 of the title and intro
            // arrays, so a type beyond the arrays' length throws.
            mViewHolder.tvTitle.setText(mRemindArray[noticeType]); //标题
            mViewHolder.tvContent.setText(mRemindContentArray[noticeType]); //内容
            mViewHolder.imgIcon.setImageResource(NoticeUtils.getNoticeResourceId(noticeType));

            return convertView;
        }

        class ViewHolder {
            public TextView tvTitle;
            public TextView tvContent;
            public TextView tvAdd;
            public View viewLine;
            public ImageView imgIcon;

            public ViewHolder(View convertView) {
                tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                tvAdd = (TextView) convertView.findViewById(R.id.tv_add);
                viewLine = convertView.findViewById(R.id.view_line);
                imgIcon = (ImageView) convertView.findViewById(R.id.img_notice_ic);
            }
        }
    }

    /**
     * 初始化提示文字
     */
    private void initTipView() {
        // Shows the dialog at most once, because the flag is cleared just before showing it. When
        // the device needs no notice the flag stays set, so the check repeats on every later
        // visit.
        if (ClientUtils.isFirstOpenApp(getContext(), "open_application_white_list_notice_tip")) {
            if (DeviceUtils.isNeedNotice()) {
                ClientUtils.setFirstOpenApp(getContext(), "open_application_white_list_notice_tip", false);
                showOpenNoticeDialog();
            }
        }
    }

    public void showOpenNoticeDialog() {
        // Calls the base activity's runOnUiThread overload that takes a second argument, here 200,
        // not the one-argument Activity method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The brand text is parsed as HTML before display. A device that matches no brand
                // gets the initial string from getNoticeString unchanged.
                CharSequence charSequence = Html.fromHtml(getNoticeString());
                CustomBottomView.createBuilder(getContext(), getSupportFragmentManager())
                        .setContent(charSequence)
                        .setCancelableOnTouchOutside(false)
                        .show();
            }
        }, 200);
    }

    /**
     * Checks brands in a fixed order and takes the first match, so a device reported as two brands
     * gets the earlier one's text.
     */
    private String getNoticeString() {
        String contentStr = "";
        if (DeviceUtils.isXiaomiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_xiaomi_brand);
        } else if (DeviceUtils.isHuaweiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_huawei_brand);
        }  else if (DeviceUtils.isLenovoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_lenovo_brand);
        }  else if (DeviceUtils.isVivoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_vivo_brand);
        } else if (DeviceUtils.isCoolpad()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_coolpad_brand);
        } else if (DeviceUtils.isSamsungBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_samsung_brand);
        } else if (DeviceUtils.isSmartisanBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_smartisan_brand);
        } else if (DeviceUtils.isMeizuBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_meizu_brand);
        } else if (DeviceUtils.isOppoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_oppo_brand);
        }
        return contentStr;
    }
}
