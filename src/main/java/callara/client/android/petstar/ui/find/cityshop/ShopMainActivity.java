/*
 * Shows a pull-to-refresh grid of service categories for one city, with a title-bar button to pick
 * another city and a search entry. The city id, city and province names and coordinates are shared
 * fields that every category load reads. They are filled, in order of preference, from the
 * account's last saved choice, the account's own city, a device location fix, or the result of
 * EditLocationActivity. onCheckData starts the first load; later location callbacks either fill in
 * missing coordinates silently or ask before switching city. Each load cancels the request before
 * it, so only the newest result reaches the list.
 */
package callara.client.android.petstar.ui.find.cityshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.controller.CityServiceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CityCategoryBean;
import callara.client.android.library.http.bean.CityCategoryListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.adapteritem.ShopCategoryItem;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

public class ShopMainActivity extends PetstarActivity {
	/**
	 * Matched in onActivityResult to pick up the location returned by EditLocationActivity.
	 */
	private final static int REQUEST_CODE_CHOICE_CITY = 0x3002;

	private TitleBar mTitleBar;
	private PullToRefreshView mPullToRefreshView;
	private LoadingView mLoadingView;
	private GridView mGridView;

	/**
	 * Coordinates stay 0 until a location is applied; the location callbacks treat lat and lng
	 * both 0 as having no coordinates yet and fill them in without asking.
	 */
	private long mLat = 0;
    private long mLng = 0;
	private String mCityName = "";
	private String mProvinceName = "";
	private int mCityId;

	/**
	 * isInitLastChoiceAddress is set when a saved choice was applied; it then blocks the
	 * account-city defaults and the location-error fallback.
	 */
	private boolean mIsInitData = false;
	private boolean isInitLastChoiceAddress = false;
	/**
	 * Backs the adapter and is refilled by every load result. Whether it is empty decides if
	 * onCheckData loads at all and whether an error shows a full-page fail view or only a toast.
	 */
	private final List<CityCategoryBean> mTypeList = new ArrayList<>();
	private TypeAdapter mTypeAdapter;

	private ClientLocation mChoiceClientLocation;

	/**
	 * The one in-flight category request, kept so it can be cancelled before a newer load or on
	 * release.
	 */
	private Controller mLastGetTypesController;

	
	public static void launch(Activity activity) {
		if (null != activity) {
			Intent intent = new Intent(activity, ShopMainActivity.class);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        registerModule(LocationModule.class);
		setContentView(R.layout.activity_service_type);
		initTitleBar();
		getUIModule().setViewInertOnClickListener(R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                SearchShopActivity.launch(getActivity(), mCityId, mLat, mLng);
                ServicesStatistics.addStatisticEvent(10088);
            }
        });
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(false);
			}
		});
		
		mLoadingView = (LoadingView) findViewById(R.id.loadingView);
		
		mGridView = (GridView) findViewById(R.id.gridview);
		
		// Starts with no data; the load callbacks fill it through setData.
		mTypeAdapter = new TypeAdapter(null);
		mGridView.setAdapter(mTypeAdapter);
	}
	
	@Override
	protected void onCheckData() {
		super.onCheckData();
		// Loads only while nothing is shown. The first call resolves the city in initData; later
		// calls, such as a retry from the fail view, just reload with cache.
		if (mTypeList.isEmpty()) {
			if(mIsInitData) {
				loadData(true);
			} else {
				initData();
			}
		}
	}

	private void initData() {
        mIsInitData = true;
        // A saved last choice takes precedence over the account's city.
        ClientLocation mClientLocation = getLoginAccount().getLocalCityServiceStore().getLastChoiceAddress();
        if(mClientLocation != null) {
            setClientLocation(mClientLocation);
            isInitLastChoiceAddress = true;
            // Loads at once for the saved city, then asks for a fresh fix; if the fix reports
            // another city, onGetClientLocation offers to switch.
            loadData(true);
            //定位当前城市
            getLocationModule().getClientLocation(false, true, false, true);
        } else {
            // No saved choice, so the account's city fields are used before the first load.
            initClientLocation();
            loadData(true);
            getLocationModule().getClientLocation(false, true, false, true);
        }
    }

	private void initClientLocation() {
        if(!isInitLastChoiceAddress) {
            // With a city id above 0 and account city name "Guangdong Shenzhen", this gives
            // mCityName "Shenzhen" and mProvinceName "Guangdong". With id 0, the id stays 0 and
            // the name becomes the fixed label.
            mCityId = getLoginAccount().getCityId() > 0 ? getLoginAccount().getCityId() : 0;
            mCityName = getLoginAccount().getCityId() > 0 ? getCityName(getLoginAccount().getCityName(), 1) : "不限";
            mProvinceName = getCityName(getLoginAccount().getCityName(), 0);
        }
    }

    /**
     * Keeps the whole object too, so the city picker opens on the current choice.
     */
    private void setClientLocation(ClientLocation clientLocation) {
        mCityId = clientLocation.cityId;
        mCityName = clientLocation.cityName;
        mProvinceName = clientLocation.provinceName;
        mLat = clientLocation.getLat();
        mLng = clientLocation.getLng();
        mChoiceClientLocation = clientLocation;
    }

    private void showChangeAddressDialog(final ClientLocation clientLocation) {
        // Confirming applies the location and reloads without cache; the cancel callback is null,
        // so cancelling keeps the current city.
        getDialogModule().showTwoButtonDialog(null, "系统定位到您在" + clientLocation.provinceName + " "
                + clientLocation.cityName + "，需切换到" + clientLocation.provinceName + " " + clientLocation.cityName + "吗？"
                ,"确定", "取消", false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                setClientLocation(clientLocation);
                loadData(false);
            }
        }, null);
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        if (clientLocation != null) {
            // A different city asks first. The same city with no coordinates yet is adopted
            // silently. The same city with coordinates changes nothing.
            if(mCityId != clientLocation.cityId) {
                showChangeAddressDialog(clientLocation);
            } else if(mLat == 0 && mLng == 0) {
                setClientLocation(clientLocation);
                loadData(false);
            }
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // Runs only when no saved choice was applied. It falls back to the last location held by
        // ClientLocationStore under the same rules as onGetClientLocation. The dialog answer comes
        // later, so the check below sees the city id from before any switch.
        if(!isInitLastChoiceAddress) {
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            if (clientLocation != null) {
                if(mCityId != clientLocation.cityId) {
                    showChangeAddressDialog(clientLocation);
                } else if(mLat == 0 && mLng == 0) {
                    setClientLocation(clientLocation);
                    loadData(false);
                }
            }
            if(mCityId == 0)
                ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    public void onGPSChangeEnable() {
        // Asks for a new fix once GPS is switched on.
        getLocationModule().getClientLocation(false, true, false, true);
    }

    @Override
	protected void onRelease() {
		super.onRelease();
		// Cancels any pending category request so no callback reaches this screen after release.
		if (null != mLastGetTypesController) {
			mLastGetTypesController.cancelController();
			mLastGetTypesController = null;
		}
	}

    private void loadData(boolean needCache) {
        // The title's right view shows the city being loaded and also opens the city picker.
        mTitleBar.setRightView(mCityName);
        if (null != mLastGetTypesController) {
            mLastGetTypesController.cancelController();
            mLastGetTypesController = null;
        }
        mLastGetTypesController = CityServiceController.getInstance().getCategoryList(getLoginAccount(), mCityId, mCityName, mProvinceName, mLat, mLng, needCache, new Listener<CityCategoryListBean>() {
            @Override
            public void onCacheComplete(Controller controller, CityCategoryListBean result, Object... otherResults) {
                mTypeList.clear();
                mTypeList.addAll(result.categoryList);
                mTypeAdapter.setData(mTypeList);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // No cache, so the loading indicator shows until onNext or onError.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onNext(Controller controller, CityCategoryListBean result, Object... otherResults) {
                mTypeList.clear();
                mTypeList.addAll(result.categoryList);
                mTypeAdapter.setData(mTypeList);
                mPullToRefreshView.setRefreshComplete();
                // Loading finished: an empty list shows the no-data view, otherwise the loading
                // view is hidden.
                if (mTypeList.isEmpty()) {
                    mLoadingView.setNoDataVisible("没有数据哦");
                } else {
                    mLoadingView.setLoading(false);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mPullToRefreshView.setRefreshComplete();
                // Nothing is on screen, so a full-page fail view appears; tapping it reruns
                // onCheckData, which reloads with cache because mIsInitData is already true.
                // Otherwise the old list stays and only a toast is shown.
                if (mTypeList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            onCheckData();
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(ShopMainActivity.this.getContext(), error.getDetail());
                }
            }
        });
    }
	
	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("同城服务");
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

			@Override
			public void onClickNotFast(View v) {
				ShopMainActivity.this.finish();
			}
		});
		mTitleBar.setRightViewOnClickListener(new OnClickListener() {

			@Override
			public void onClickNotFast(View v) {
			    EditLocationActivity.launch(ShopMainActivity.this.getActivity(), mChoiceClientLocation, REQUEST_CODE_CHOICE_CITY);
			}
		});

	}

    /**
     * Type 0 takes the first space-separated part and type 1 the second. For example, "Hunan
     * Changsha" gives "Hunan" for 0 and "Changsha" for 1.
     */
    private String getCityName(String mCityName, int type) {
        String mFinalCityName;
        // Null or empty input returns "".
        if(mCityName == null || (mCityName != null && mCityName.isEmpty())) {
            mFinalCityName = "";
        } else {
            mFinalCityName = mCityName.trim();
            String[] content = mFinalCityName.split(" ");
            // A name without a space returns the whole trimmed name for either type, so "Beijing"
            // is both city and province.
            if (content.length > 1 && content[type] != null) {
                mFinalCityName = content[type];
            }
        }
        return mFinalCityName;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the city picker changes anything.
		if(requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK) {
		    ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
		    // The returned coordinates are used only if both are positive; otherwise the last
		    // stored device location is used. If that is also absent, the previous coordinates
		    // remain. The city fields always come from the returned location.
		    if(clientLocation != null && clientLocation.getLat() > 0 && clientLocation.getLng() > 0) {
                mLat = clientLocation.getLat();
                mLng = clientLocation.getLng();
            } else {
                ClientLocation mClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                if(mClientLocation != null) {
                    mLat = mClientLocation.getLat();
                    mLng = mClientLocation.getLng();
                }
            }
            mChoiceClientLocation = clientLocation;
            mCityId = clientLocation.cityId;
		    mCityName = clientLocation.cityName;
            mProvinceName = clientLocation.provinceName;
		    loadData(false);
		}
	}
	
	private class TypeAdapter extends CommonAdapter<CityCategoryBean> {

		protected TypeAdapter(List<CityCategoryBean> data) {
			super(data);
		}

		@Override
		public AdapterItem<CityCategoryBean> onCreateItem(int itemViewType) {
			// Each row handles its own click through this anonymous subclass.
			return new ShopCategoryItem(ShopMainActivity.this.getContext()) {
				@Override
				public void onClickItem(CityCategoryBean model, int position) {
					// Opens the shop list for the tapped category with the current city id and
					// coordinates, read at click time.
					ShopListActivity.launch(ShopMainActivity.this.getActivity(), model.id, model.name, mCityId, mLat, mLng);
				}
			};
		}
	}
}
