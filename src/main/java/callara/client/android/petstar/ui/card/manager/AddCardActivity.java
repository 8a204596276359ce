/*
 * Shows the logged-in account's card types in two lists, used and not used, and opens a detail
 * screen when one is tapped. loadCardsData asks CardController for a GetCardList, optionally
 * serving a cached copy first. updateView filters the result into mUsedList and mUnUsedList, the
 * lists the two adapters were built on, and then notifies those adapters. Only one request is kept
 * in mLastController, and each new load or onRelease cancels it. The activity joins the common
 * event bus in onCreate and leaves it in onRelease, and any CardChangeEvent in between triggers a
 * reload that skips the cache.
 */
package callara.client.android.petstar.ui.card.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.CardController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.ControllerCacheParams;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.CardChangeEvent;
import callara.client.android.library.http.bean.GetCardList;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.card.manager.adapter.BaseCardAdapter;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class AddCardActivity extends PetstarActivity {

    /**
     * Section headers; updateView hides each one when its list comes back null or empty.
     */
    private TextView mTvUnusedCard;
    private TextView mTvUsedCard;
    private SimpleListView mUsedCardListView;
    private SimpleListView mUnUsedCardListView;
    private CardAdapter mUsedAdapter;
    private CardAdapter mUnUsedAdapter;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    /**
     * updateView refills these lists in place with clear and add, then notifies the adapters
     * created on them in initView.
     */
    private List<Integer> mUsedList = new ArrayList<>();
    private List<Integer> mUnUsedList = new ArrayList<>();
    /**
     * The request in flight, kept so a newer load or onRelease can cancel it.
     */
    private Controller mLastController;

    /**
     * A null activity makes this a no-op.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent i = new Intent(activity, AddCardActivity.class);
            activity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        // Needed for onEventMainThread to receive CardChangeEvent; it is balanced by the
        // unregister in onRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initTitleBar();
        initView();
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Only the used list is checked, so an account with no used cards loads again with cache
        // each time onCheckData runs.
        if (mUsedList.isEmpty()) {
            loadCardsData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Stops the pending request before the activity is released.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void initView() {
        mTvUnusedCard = (TextView) findViewById(R.id.tv_unused_card);
        mTvUsedCard = (TextView) findViewById(R.id.tv_used_card);
        mUsedCardListView = (SimpleListView) findViewById(R.id.used_card_list_view);
        mUnUsedCardListView = (SimpleListView) findViewById(R.id.unused_card_list_view);
        mUsedAdapter = new CardAdapter(mUsedList, this);
        mUnUsedAdapter = new CardAdapter(mUnUsedList, this);
        mUsedCardListView.setAdapter(mUsedAdapter);
        mUnUsedCardListView.setAdapter(mUnUsedAdapter);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // A pull refresh passes false, so it skips the cache and asks for fresh data.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCardsData(false);
            }
        });

        // Items are the Integer card types held in mUsedList; the true flag tells the detail
        // screen the card is in use.
        mUsedCardListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View selectedView, int selectedPos) {
                if (null != item) {
                    final Integer cardType = (Integer) item;
                    launchCardDeatil(cardType, true);
                }
            }
        });

        mUnUsedCardListView.setOnItemClickListener(new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object item, View selectedView, final int selectedPos) {
                if (null != item) {
                    final Integer cardType = (Integer) item;
                    launchCardDeatil(cardType, false);
                }
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("添加卡片");

        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    // Card types are indices into CardConstant.CARD_DESC; some of them require the user to own a pet
    private void launchCardDeatil(int cardType, boolean used) {
        // Types 5 and 6 need a pet and open CardOnOffWithDetailActivity, and 8 needs a pet but
        // opens the common screen. For example, type 5 with no pets shows the add-pet dialog and
        // stops there. Type 0, and any value not listed, does nothing.
        switch (cardType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
                CommCardOnOffActivity.launch(this, cardType, used);
                break;
            case 5:
            case 6:
                if (!hasPets()) {
                    showAddPetDialog();
                    break;
                }
                CardOnOffWithDetailActivity.launch(this, cardType, used);
                break;
            case 8:
                if (!hasPets()) {
                    showAddPetDialog();
                    break;
                }
                CommCardOnOffActivity.launch(this, cardType, used);
                break;
            default:
                break;
        }
    }

    private void showAddPetDialog() {
        // Only the positive button acts, by opening AddPetActivity; the cancel callback is empty,
        // so the dialog just closes.
        getDialogModule().showTwoButtonDialog(null, getString(R.string.need_add_pet_to_use_card), getString(R.string.add), getString(R.string.cancel),
                true, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AddPetActivity.launch(AddCardActivity.this);
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                });
    }

    private boolean hasPets() {
        // A null pet list counts the same as an empty one: no pets.
        List<PetBean> pets = getLoginAccount().getPets();
        return null != pets && !pets.isEmpty();
    }

    private void loadCardsData(boolean needCache) {
        // Cancelling the previous request keeps an older response from overwriting the lists after
        // a newer load starts.
        if (null != mLastController) {
            mLastController.cancelController();
            mLastController = null;
        }
        // onCheckData passes true so a cached list can appear at once; refresh, retry and
        // CardChangeEvent pass false.
        ControllerCacheParams controllerCacheParams = new ControllerCacheParams.Builder().callCache(needCache).build();
        mLastController = CardController.getInstance().getCardTypeList(getLoginAccount(), controllerCacheParams, new Listener<GetCardList>() {

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // Show the spinner only when nothing is on screen yet, so a reload does not blank
                // the lists.
                if (mUsedList.isEmpty()) {
                    mLoadingView.setLoading(true);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetCardList result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // A cached result fills the lists, but the loading and refresh indicators stay
                // until onNext or onError.
                updateView(result);
            }

            @Override
            public void onNext(Controller controller, GetCardList result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mLoadingView.setLoading(false);
                mPullToRefreshView.setRefreshComplete();

                updateView(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                mPullToRefreshView.setRefreshComplete();
                // With nothing shown, the full failure view appears, and tapping it retries
                // without cache. Otherwise the current lists stay and the error goes to a toast.
                if (mUsedList.isEmpty() && mUnUsedList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadCardsData(false);
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }

            private void updateView(GetCardList result) {
                // A null result leaves both lists and headers as they were.
                if (null != result) {
                    if (null != result.usedList && !result.usedList.isEmpty()) {
                        mTvUsedCard.setVisibility(View.VISIBLE);
                        mUsedList.clear();
                        for (Integer used : result.usedList) {
                            // Drops nulls and types at or above CARD_DESC.length (13) so getView
                            // can index the arrays; for example, [1, 13, null, 5] becomes [1, 5].
                            if (null != used && used < CardConstant.CARD_DESC.length) {
                                mUsedList.add(used);
                            }
                        }
                        mUsedAdapter.notifyDataSetChanged();
                    } else {
                        // An empty or missing list hides the header and clears the rows, so stale
                        // cards do not remain.
                        mTvUsedCard.setVisibility(View.GONE);
                        mUsedList.clear();
                        mUsedAdapter.notifyDataSetChanged();
                    }
                    if (null != result.notUsedList && !result.notUsedList.isEmpty()) {
                        mTvUnusedCard.setVisibility(View.VISIBLE);
                        mUnUsedList.clear();
                        for (Integer notUsed : result.notUsedList) {
                            if (null != notUsed && notUsed < CardConstant.CARD_DESC.length) {
                                mUnUsedList.add(notUsed);
                            }
                        }
                        mUnUsedAdapter.notifyDataSetChanged();
                    } else {
                        mTvUnusedCard.setVisibility(View.GONE);
                        mUnUsedList.clear();
                        mUnUsedAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CardChangeEvent event) {
        loadCardsData(false);
    }

    private class CardAdapter extends BaseCardAdapter {

        /**
         * The list passed in is the activity's own mUsedList or mUnUsedList.
         */
        public CardAdapter(@NonNull List<Integer> mObjects, Context mContext) {
            super(mObjects, mContext);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CardViewHolder holder;
            View view = convertView;
            // A new row view gets a holder stored in its tag; a recycled view reuses that holder
            // and skips the lookups.
            if (null == view) {
                view = mLayoutInflater.inflate(R.layout.item_add_card, parent, false);
                holder = new CardViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (CardViewHolder) view.getTag();
            }
            // The card type indexes both CardConstant arrays; updateView's filter keeps it below
            // their length.
            int cardType = (Integer) getItem(position);
            holder.mTitleTv.setText(CardConstant.CARD_DESC[cardType]);
            holder.mCardIcon.setImageResource(CardConstant.CARD_RESOURCE_IDS[cardType]);
            // The last row hides its divider. Visibility is set in both branches because a
            // recycled view keeps whatever the previous row left.
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.INVISIBLE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Caches the three child views of one item_add_card row.
     */
    private class CardViewHolder {
        public TextView mTitleTv;
        public ImageView mCardIcon;
        public View line;

        public CardViewHolder(View convertView) {
            mTitleTv = (TextView) convertView.findViewById(R.id.tv_title);
            mCardIcon = (ImageView) convertView.findViewById(R.id.img_card_ic);
            line = convertView.findViewById(R.id.view_line);
        }
    }

}
