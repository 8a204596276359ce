/*
 * Records analytics events: CommonStatistics events also go straight to MobclickAgent, while every
 * event is queued on a single background executor, where it is turned into a StatisticsBean, added
 * to the list kept by LocalSystemStore, and uploaded through HttpStatisticsStore. LoginStatistics
 * and CrashStatistics events force an upload of everything cached, and first run login() to get a
 * YCID or refresh it. Common events only trigger an upload once the cache reaches
 * MAX_BUFFER_STATISTICS_COUNT. The list of disabled event ids filled by login() decides which
 * cached beans are sent, and the cache is cleared only after a successful post.
 */
package callara.client.android.library.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.LoginStatisticsResultBean;
import callara.client.android.library.bean.StatisticsBean;
import callara.client.android.library.bean.StatisticsListBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.BaseStatistics;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.CrashStatistics;
import callara.client.android.library.statistics.LoginStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.library.store.remote.HttpStatisticsStore;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithHttp;

import java.util.ArrayList;
import java.util.List;

public class StatisticsController extends BaseControllers{
	/**
	 * Cache size that triggers an upload for common events: with 4 beans already stored, the 5th
	 * common event makes the size 5, and 5 >= 5 uploads all of them.
	 */
	public static final int MAX_BUFFER_STATISTICS_COUNT = 5;

	/**
	 * Event ids left out of uploads. The list is replaced on each successful login and stays empty
	 * until then, so nothing is filtered before the first login.
	 */
	private List<Integer> mDisabledStatistics = new ArrayList<>();

	private HttpStatisticsStore mHttpStatisticsStore;

	public static StatisticsController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance() call, so the single instance and its
     * HttpStatisticsStore are created lazily, once.
     */
    private static class SingletonHolder {
        public static final StatisticsController INSTANCE = new StatisticsController();
    }

    private StatisticsController() {
    	mHttpStatisticsStore = new HttpStatisticsStore();
    }


    /**
     * Returns at once. The MobclickAgent call runs on the caller's thread and the rest is queued,
     * so the caller never waits on disk or network. A null event is ignored.
     */
    public void onStatisticsEvent(final BaseStatistics event) {
		if (event != null) {
			if(event instanceof CommonStatistics) {
				Activity activity = ActivitiesHelper.getInstance().getTopActivity();
				// With no top activity, the MobclickAgent event is skipped, but the event is still
				// cached and uploaded below.
				if (activity != null) {
					CommonStatistics commonStatistics = (CommonStatistics)event;
					//发送友盟事件
					if(TextUtils.isEmpty(commonStatistics.keyValues)){
						MobclickAgent.onEvent(activity, String.valueOf(commonStatistics.eventId));
					}else{
						MobclickAgent.onEvent(activity, String.valueOf(commonStatistics.eventId), commonStatistics.keyValues);
					}
				}
			}
			// Handled on the shared queue executor. The read-append-save on the local cache and
			// the login calls therefore run off the caller's thread.
			AsyncQueueExecutorWithHttp.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					LogUtils.d("statistics","收到事件");
					try {
						// True for login and crash events: the whole cache is uploaded whatever
						// its size.
						boolean isAllUpload = false;//是否全部上传
						if(event instanceof LoginStatistics) {
							isAllUpload = true;
							LogUtils.d("statistics","启动事件");
							// A STATISTICS_ID of 0 means no YCID yet. The id returned by login()
							// is saved to LocalSystemStore and to BaseApplication, so later events
							// carry it.
							if(BaseApplication.STATISTICS_ID == 0) {
								LogUtils.d("statistics","没有YCID,调用激活接口:"+BaseApplication.STATISTICS_ID);
								LoginStatisticsResultBean resultBean = login();
								if(resultBean != null) {
									long ycid = resultBean.ycid;
									mDisabledStatistics.clear();
									mDisabledStatistics.addAll(resultBean.disabled);
									LocalSystemStore.getInstance().saveStatisticsId(BaseApplication.app,ycid);
									BaseApplication.STATISTICS_ID = ycid;
									LogUtils.d("statistics","激活成功:"+BaseApplication.STATISTICS_ID);
								}else{
									// A failed login ends the task with no upload, and cached
									// beans wait for a later event.
									return;
								}
							}else{
								//启动
								LogUtils.d("statistics","有YCID,调用启动接口:"+BaseApplication.STATISTICS_ID);
								LoginStatisticsResultBean resultBean = login();
								if(resultBean != null) {
									mDisabledStatistics.clear();
									mDisabledStatistics.addAll(resultBean.disabled);
									LogUtils.d("statistics","启动成功: "+BaseApplication.STATISTICS_ID);
								}else{
									return;
								}
							}
						}else if(event instanceof CrashStatistics) {
							isAllUpload = true;
							LogUtils.d("statistics","错误事件");
							CrashStatistics crashStatistics =  (CrashStatistics)event;
							StatisticsBean statisticsBean = new StatisticsBean();
							statisticsBean.ycid = BaseApplication.STATISTICS_ID;
							statisticsBean.uid = crashStatistics.uid;
							statisticsBean.plat = 1;
							statisticsBean.packetId = BaseApplication.PACKET_ID;
							statisticsBean.appVersion =220;
							statisticsBean.time = crashStatistics.time;
							statisticsBean.openUuid = BaseApplication.app.getInstallationId();
							statisticsBean.describ = crashStatistics.describ;
							statisticsBean.trace = crashStatistics.trace;
							statisticsBean.title = crashStatistics.title;

							// Read-modify-write of the stored list: a missing list or missing
							// datas is created, then the new bean is appended and the whole list
							// written back.
							StatisticsListBean statisticsList = LocalSystemStore.getInstance().getStatistics(BaseApplication.app);
							if(statisticsList == null) {
								statisticsList = new StatisticsListBean();
							}
							if(statisticsList.datas == null) {
								statisticsList.datas = new ArrayList<>(1);
							}
							LogUtils.d("statistics","保存错误事件到文件");
							statisticsList.datas.add(statisticsBean);
							LocalSystemStore.getInstance().saveStatistics(BaseApplication.app, statisticsList);
							// Logs in only when no YCID exists yet. The bean above was built while
							// STATISTICS_ID was still 0, so it keeps ycid 0.
							if(BaseApplication.STATISTICS_ID == 0) {
								LogUtils.d("statistics","没有YCID,调用激活接口:"+BaseApplication.STATISTICS_ID);
								LoginStatisticsResultBean resultBean = login();
								if(resultBean != null) {
									long ycid = resultBean.ycid;
									mDisabledStatistics.clear();
									mDisabledStatistics.addAll(resultBean.disabled);
									LocalSystemStore.getInstance().saveStatisticsId(BaseApplication.app,ycid);
									BaseApplication.STATISTICS_ID = ycid;
								}else{
									return;
								}
							}
						}else if(event instanceof CommonStatistics) {
							CommonStatistics commonStatistics = (CommonStatistics)event;
							StatisticsBean statisticsBean = new StatisticsBean();
							statisticsBean.ycid = BaseApplication.STATISTICS_ID;
							statisticsBean.uid = commonStatistics.uid;
							statisticsBean.plat = 1;
							statisticsBean.packetId = BaseApplication.PACKET_ID;
							statisticsBean.appVersion =220;
							statisticsBean.time = commonStatistics.time;
							statisticsBean.openUuid = BaseApplication.app.getInstallationId();
							statisticsBean.eventId = commonStatistics.eventId;

							StatisticsListBean statisticsList = LocalSystemStore.getInstance().getStatistics(BaseApplication.app);
							if(statisticsList == null) {
								statisticsList = new StatisticsListBean();
							}
							if(statisticsList.datas == null) {
								statisticsList.datas = new ArrayList<>(1);
							}
							statisticsList.datas.add(statisticsBean);
							LocalSystemStore.getInstance().saveStatistics(BaseApplication.app, statisticsList);
						}
						// Read again so the crash or event just appended is included.
						StatisticsListBean statisticsList = LocalSystemStore.getInstance().getStatistics(BaseApplication.app);
						if (statisticsList != null && statisticsList.datas != null) {
							// For login or crash events an empty datas list also gets here. It
							// then takes the multi-event branch, filters to nothing and uploads
							// nothing.
							if(isAllUpload || statisticsList.datas.size() >= MAX_BUFFER_STATISTICS_COUNT) {
								LogUtils.d("statistics","上传缓存文件中的所有事件");
								// Exactly one cached bean is sent with postSingle. Any other count
								// goes through postMultil.
								if(statisticsList.datas.size() == 1) {
									//单个事件上传
									StatisticsBean statisticsBean = statisticsList.datas.get(0);
									//如果事件ID在屏蔽数组中，就过滤
									if(!mDisabledStatistics.contains(statisticsBean.eventId)) {
										LogUtils.d("statistics","经过过滤后,只有一个事件上传");
										if (mHttpStatisticsStore.postSingle(statisticsBean)) {
											LogUtils.d("statistics","事件上传完成");
											// The cache is cleared only when the post reports
											// success. On failure every bean stays for the next
											// upload attempt.
											LocalSystemStore.getInstance().clearStatistics(BaseApplication.app);
										}else{
											LogUtils.d("statistics","事件上传失败");
										}
									}else{
										LogUtils.d("statistics","经过过滤后,缓存文件中没有事件");
									}
								}else{
									//多个事件上传
									List<StatisticsBean> datas = new ArrayList<>(10);
									for(StatisticsBean bean : statisticsList.datas)  {
										//如果事件ID在屏蔽数组中，就过滤
										if(!mDisabledStatistics.contains(bean.eventId)) {
											datas.add(bean);
										}
									}
									if(!datas.isEmpty()) {
										StatisticsListBean list = new StatisticsListBean();
										list.datas = datas;
										LogUtils.d("statistics","经过过滤后,有"+datas.size() + "个事件上传");
										if (mHttpStatisticsStore.postMultil(list)) {
											LogUtils.d("statistics","事件上传完成");
											LocalSystemStore.getInstance().clearStatistics(BaseApplication.app);
										}else{
											LogUtils.d("statistics","事件上传失败");
										}
									}else{
										LogUtils.d("statistics","经过过滤后,缓存文件中没有事件");
									}
								}
							}else{
								LogUtils.d("statistics","缓存文件中没有事件");
							}
						}else{
							LogUtils.d("statistics","缓存文件中没有事件");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Sends device, network, account and location details to HttpStatisticsStore.login. It returns
	 * the result only when its status is 200. Any exception or other status gives null, which
	 * callers treat as a failed login.
	 */
	private LoginStatisticsResultBean login(){
		try {
			long ycid = BaseApplication.STATISTICS_ID;
			String mac = DeviceUtils.getMac(BaseApplication.app);
			int plat = 1;
			String osVersion = AndroidUtils.getPlatformVersion();
			String language = DeviceUtils.getLanguage(BaseApplication.app);
			String deviceName = DeviceUtils.getDeviceModel();
			String dpi = ScreenUtils.getScreenSize(BaseApplication.app);
			String net = String.valueOf(NetworkUtils.getNetworkType(BaseApplication.app));
			int packetId = BaseApplication.PACKET_ID;
			int appVersion = 220;
			String openUuid = BaseApplication.app.getInstallationId();
			String imsi = DeviceUtils.getIMSI(BaseApplication.app);
			String carrier =NetworkUtils.getSimOperatorInfo(BaseApplication.app);
			long uid = AccountManager.getInstance().getLoginAccount().getUid();
			ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
			// cityId stays 0 when no last client location is known.
			long cityId = 0;
			if(clientLocation != null){
				cityId = ClientLocationStore.getInstance().getLastClientLocation().cityId;
			}
			LoginStatisticsResultBean resultBean = mHttpStatisticsStore.login(ycid,mac,plat,osVersion,language,
					deviceName,dpi,net,packetId,appVersion,openUuid,imsi,carrier,uid ,cityId);
			if(resultBean != null && resultBean.status == 200) {
				return resultBean;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
