/*
 * Gets a one-shot AMap fix and turns it into two results for a single ClientLocationListener: bare
 * coordinates (ClientLatLng), then a province and city resolved against the app's own lists
 * (ClientLocation). Each request first releases the previous client, so a manager runs one request
 * at a time. The AMap callback moves all handling onto AsyncQueueExecutor, where it may upload the
 * position and may reverse-geocode synchronously. Every listener call is then posted to the main
 * thread. Both results are also saved in ClientLocationStore, and the static upload timer is
 * shared by every instance.
 */
package callara.client.android.library.location;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

public class ClientLocationManager {
	private ClientLocationListener mClientLocationListener;
	private Context mContext;
	/**
	 * Shared by every instance in the process. It stays zero until the first report or until it is
	 * seeded from the stored fix time. It is set before the upload call, so a failed upload still
	 * waits the full interval.
	 */
	private static long sLastReportTime;
	private AMapLocationClient mLocationClient;
	/**
	 * The whole result handling runs on AsyncQueueExecutor, which keeps the synchronous geocoding
	 * and name lookups below off the thread that delivers the AMap callback.
	 */
	private AMapLocationListener mLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(final AMapLocation aMapLocation) {
			AsyncQueueExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (aMapLocation != null) {
						if (aMapLocation.getErrorCode() == 0) {
							// The location type only picks a debug log line and does not change
							// any of the handling below.
							int type = aMapLocation.getLocationType();
							if (type == 1) {
								LogUtils.d("demo", "GPS定位结果");
							} else if (type == 7) {
								LogUtils.d("demo", "补偿定位结果");
							} else if (type == 6) {
								LogUtils.d("demo", "CELL定位结果");
							} else if (type == 8) {
								LogUtils.d("demo", "离线定位结果");
							} else if (type == 4) {
								LogUtils.d("demo", "缓存定位结果");
							} else if (type == 5) {
								LogUtils.d("demo", "WIFI定位结果");
							} else if (type == 2) {
								LogUtils.d("demo", "与上次定位结果高度相似");
							} else {
								LogUtils.d("demo", "未知来源的定位结果");
							}
							double lat = aMapLocation.getLatitude();
							double lng = aMapLocation.getLongitude();

							// Report the location to the server at most once every 30 minutes
							ClientLatLng clientLatLngOld = ClientLocationStore.getInstance().getLastClientLatLng();
							// 1800000 ms is 30 minutes. Math.abs also lets a clock set backwards
							// trigger a report. The gap is measured from the last report; before
							// the first report in this process the stored fix time is used.
							if (sLastReportTime == 0 && clientLatLngOld != null) {
								sLastReportTime = clientLatLngOld.time;
							}
							if (sLastReportTime == 0 || Math.abs(System.currentTimeMillis() - sLastReportTime) >= 1800000) {
								sLastReportTime = System.currentTimeMillis();
								Account account = AccountManager.getInstance().getLoginAccount();
								// A visitor account still resets the timer but sends nothing, so a
								// login shortly after waits out the rest of the interval before
								// its first upload.
								if (!account.isVistor()) {
									UserController.getInstance().updateLocation(account, lat, lng, aMapLocation.getAddress(), null);
								}
							}

							// The bare coordinates are saved and delivered before any address
							// work. A fix with a usable address therefore gives the listener two
							// onSuccess calls, and a failed address step gives onSuccess followed
							// by onError.
							ClientLatLng clientLatLng = new ClientLatLng();
							clientLatLng.latitude = lat;
							clientLatLng.longitude = lng;
							clientLatLng.time = System.currentTimeMillis();
							ClientLocationStore.getInstance().saveLastClientLatLng(clientLatLng);
							callOnSuccess(clientLatLng);

							String province = aMapLocation.getProvince();
							String city = aMapLocation.getCity();
							String district = aMapLocation.getDistrict();
							// When the fix lacks a province or city, this falls back to a
							// synchronous reverse geocode with a radius of 1000 around the point.
							// Any exception leaves the values as they were, so the check below
							// reports it as an error.
							if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
								try {
									GeocodeSearch geocoderSearch = new GeocodeSearch(BaseApplication.app);
									RegeocodeQuery regeocodeQuery = new RegeocodeQuery(new LatLonPoint(lat, lng), 1000, "autonavi");
									RegeocodeAddress regeocodeAddress = geocoderSearch.getFromLocation(regeocodeQuery);
									province = regeocodeAddress.getProvince();
									city = regeocodeAddress.getCity();
									district = regeocodeAddress.getDistrict();
								} catch (Exception e) {
								}
							}
							if (TextUtils.isEmpty(province) || TextUtils.isEmpty(city)) {
								callOnError();
								if (TextUtils.isEmpty(province)) {
								}
								if (TextUtils.isEmpty(city)) {
								}
							} else {
								// When the province and city names match, the district name is
								// used as the city instead; e.g. province "A", city "A", district
								// "B" looks up city "B".
								if (province.equals(city)) {
									city = district;
								}
								// Both names must resolve to known beans. If either lookup returns
								// null, the result becomes an error and no ClientLocation is
								// stored.
								ProvinceBean provinceBean = BusinessControllers.getInstance().getProvinceByNameSync(province);
								CityBean cityBean = BusinessControllers.getInstance().getCityByNameSync(city);
								if (provinceBean != null && cityBean != null) {
									ClientLocation clientLocation = new ClientLocation();
									clientLocation.provinceName = provinceBean.provinceName;
									clientLocation.provinceId = provinceBean.provinceID;
									clientLocation.provincePosition = BusinessControllers.getInstance().getProvincePositionByNameSync(clientLocation.provinceName);
									clientLocation.cityName = cityBean.name;
									clientLocation.cityId = cityBean.cityID;
									clientLocation.cityPosition = BusinessControllers.getInstance().getCityPositionByNameSync(clientLocation.cityName);
									clientLocation.district = aMapLocation.getDistrict();
									clientLocation.latitude = lat;
									clientLocation.longitude = lng;
									clientLocation.addr = aMapLocation.getAddress();
									clientLocation.street = aMapLocation.getRoad();
									clientLocation.time = System.currentTimeMillis();
									ClientLocationStore.getInstance().saveLastClientLocation(clientLocation);
									callOnSuccess(clientLocation);
								} else {
									callOnError();
								}
							}
						} else if (aMapLocation.getErrorCode() == 12) {
							LogUtils.d("demo", "定位权限有问题");
							callOnError(new IllegalAccessException("定位权限有问题"));
						} else {
							LogUtils.d("demo", "定位错误:" + aMapLocation.getErrorCode());
							callOnError();
						}
					} else {
						LogUtils.d("demo", "定位错误");
						callOnError();
					}
				}
			});
		}
	};

	/**
	 * Keeps only the application context, so the manager does not hold on to the caller's context.
	 */
	public ClientLocationManager(Context context, ClientLocationListener l) {
		mContext = context.getApplicationContext();
		mClientLocationListener = l;
	}

	/**
	 * Unregisters, stops and destroys the current client, then clears the field. With no client it
	 * does nothing, so a second call has no effect.
	 */
	public void release() {
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
			mLocationClient = null;
		}
	}

	/**
	 * Releasing first drops any pending request, so only the newest one can deliver. One-shot mode
	 * yields a single fix, and quick turns off active WiFi scanning and GPS-first. An address is
	 * requested with the fix.
	 */
	public void requestLocationAndAddress(boolean quick) {
		release();
		mLocationClient = new AMapLocationClient(mContext);
		mLocationClient.setLocationListener(mLocationListener);
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationOption.setNeedAddress(true);
		mLocationOption.setOnceLocation(true);
		mLocationOption.setWifiActiveScan(!quick);
		mLocationOption.setMockEnable(false);
		mLocationOption.setGpsFirst(!quick);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}

	/**
	 * Same as requestLocationAndAddress, except that no address is asked for. The province and
	 * city checks in the listener then fall back to the reverse geocode whenever the fix carries
	 * none.
	 */
	public void requestLocation(boolean quick) {
		release();
		mLocationClient = new AMapLocationClient(mContext);
		mLocationClient.setLocationListener(mLocationListener);
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationOption.setNeedAddress(false);
		mLocationOption.setOnceLocation(true);
		mLocationOption.setWifiActiveScan(!quick);
		mLocationOption.setMockEnable(false);
		mLocationOption.setGpsFirst(!quick);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}

	/**
	 * Both success overloads and the error path post to MainThreadExecutor and read the listener
	 * only when the post runs, so a null listener at that point drops the result.
	 */
	private void callOnSuccess(final ClientLatLng clientLatLng) {
		if (clientLatLng != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (mClientLocationListener != null) {
						mClientLocationListener.onSuccess(ClientLocationManager.this, clientLatLng);
					}
				}
			});
		}
	}

	private void callOnSuccess(final ClientLocation clientLocation) {
		if (clientLocation != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (mClientLocationListener != null) {
						mClientLocationListener.onSuccess(ClientLocationManager.this, clientLocation);
					}
				}
			});
		}
	}

	private void callOnError() {
		callOnError(null);
	}

	/**
	 * A null cause is handed as is to the ClientException constructor.
	 */
	private void callOnError(final Throwable t) {
		MainThreadExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (mClientLocationListener != null) {
					mClientLocationListener.onError(ClientLocationManager.this, new ClientException(t));
				}
			}
		});
	}

	/**
	 * Callbacks arrive on the main thread, and one request can produce more than one of them, as
	 * the listener above shows.
	 */
	public interface ClientLocationListener {
		void onSuccess(ClientLocationManager manager, ClientLatLng clientLatLng);

		void onSuccess(ClientLocationManager manager, ClientLocation clientLocation);

		void onError(ClientLocationManager manager, ClientException e);
	}

}
