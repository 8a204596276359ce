/*
 * Builds statistics records. Each record carries an event ID, the uid of the account logged in at
 * creation, the creation time in milliseconds and optional extra data as a string. The int
 * constants are the event IDs passed to the newCommonStatistics factories. The map overload turns
 * its map into JSON text and then empties the caller's map, while the string overload stores its
 * text as given.
 */
package callara.client.android.library.statistics;

import callara.client.android.library.account.AccountManager;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Instances get their four public fields from the static factories below.
 */
public class CommonStatistics extends BaseStatistics{
	
	/**
	 * Event IDs are plain int values with no enum behind them, so nothing checks that an ID passed
	 * to a factory is one of these. Declaration order does not follow value order; for example,
	 * MY_PET_PHOTO_CAMERA (13057) is declared after MY_PET_VIDEO_RECORD (13058).
	 */
	public static final int CHANGE_HOME_HEAD_BG  = 10000;
	public static final int CARD_PET_CAMERA  = 10002;
	public static final int CARD_PET_SPACE  = 10003;
	public static final int CLICK_BANNER  = 10004;
	public static final int CARD_GO_MORE =10006;
	public static final int CARD_GO_DETAIL =10007;
	public static final int INDEX_HELP_RETRY =10008;
	public static final int CLICK_HOME_SIGN =10011;
	public static final int SIGN_TASK_DONE =10012;
	public static final int ADDPET_SUCCESS =13050;
	public static final int MY_PET_INFO_EDIT =13053;
	public static final int MY_PET_VIDEO_RECORD =13058;
	public static final int MY_PET_PHOTO_CAMERA =13057;
	public static final int MY_PET_EVENT_RECORD = 13059 ;
	public static final int MY_PET_TEXT_RECORD = 13056;
	public static final int MY_PET_CARD_SHARE =13052;
	public static final int CARD_MANAGER = 10046;
	public static final int CARD_MANAGER_SORT = 10045;
	public static final int CARD_MANAGER_OPERATION = 10034;
	/**
	 * Unlike the int IDs around it, this is a String key name, not an event ID. It can serve as a
	 * key in the map given to newCommonStatistics(int, Map), which copies each key into the JSON
	 * text.
	 */
	public static final String TYPE = "type";
	public static final int INVITE_CODE_WINDOW_CLOSE = 11026;
	public static final int INVITE_CODE_WINDOW_SUCCESS = 11027;
	public static final int ACCOUNT_BIND_TELEPHONE = 13128;
	public static final int ACCOUNT_BIND_WEIBO = 13129;
	public static final int ACCOUNT_BIND_QQ = 13130;
	public static final int ACCOUNT_BIND_WEICHAT = 13172;
	public static final int PET_NOTICE_TYPE = 10126;
	/**
	 * Also a String key name rather than an event ID, usable as a map key in the same way as TYPE.
	 */
	public static final String NOTICE_ID = "noticeID";
	
	public static final int MY_PET_ADD_NOTICE = 13069;
	
	//添加好友
	public static final int ADD_FRIEND_SEARCH = 13083;
	public static final int ADD_FRIEND_QRCODE = 13084;
	public static final int ADD_FRIEND_NEARBY = 13085;
	
	//查看关注列表
	public static final int INTEREST_FRIEND_ATTENTION = 13087;
	
	//我的留言
	public static final int MY_MESSAGE =13008;
	
	
	//////////////////MainActivity统计//////////////////
	public static final int OPEN_MAIN_ACTIVITY = 11044;
	/**
	 * The IDs from OPEN_MAIN_ACTIVITY (11044) through THIRD_LOGIN_NO_REGISTER (11064) run
	 * consecutively across the following sections. A new ID inside this run would clash unless
	 * taken from outside it.
	 */
	public static final int CLICK_MAIN_ACTIVITY_HOME = 11045;
	public static final int CLICK_MAIN_ACTIVITY_SHARES = 11046;
	public static final int CLICK_MAIN_ACTIVITY_MALL = 11047;
	public static final int CLICK_MAIN_ACTIVITY_SERVICES = 11048;
	public static final int CLICK_MAIN_ACTIVITY_ME = 11049;
	
	//////////////////StartActivity统计//////////////////
	public static final int OPEN_START_ACTIVITY = 11050;
	public static final int CLICK_START_ACTIVITY_REGISTER = 11051;
	
	//////////////////RegisterActivity统计//////////////////
	public static final int CLICK_REGISTER_ACTIVITY_DONE = 11052;
	
	//////////////////VerificationCodeActivity统计//////////////////
	public static final int OPEN_VERIFICATION_CODE_ACTIVITY = 11053;
	public static final int CLICK_VERIFICATION_CODE_ACTIVITY_DONE = 11054;
	
	//////////////////SubmitAccountInfoActivity统计//////////////////
	public static final int OPEN_SUBMIT_ACCOUNT_INFO_ACTIVITY = 11055;
	public static final int CLICK_SUBMIT_ACCOUNT_INFO_ACTIVITY_DONE = 11056;
	
	//////////////////AddPetActivity统计//////////////////
	public static final int OPEN_ADD_PET_ACTIVITY = 11057;
	public static final int CLICK_ADD_PET_ACTIVITY_JUMP = 11058;
	public static final int CLICK_ADD_PET_ACTIVITY_DONE = 11059;
	
	//////////////////AddRecommendUserActivity统计//////////////////
	public static final int OPEN_ADD_RECOMMEND_USER_ACTIVITY = 11060;
	public static final int CLICK_ADD_RECOMMEND_USER_ACTIVITY_JUMP = 11061;
	public static final int CLICK_ADD_RECOMMEND_USER_ACTIVITY_DONE = 11062;
	
	//////////////////第三方登录统计//////////////////
	public static final int CLICK_THIRD_LOGIN = 11063;
	public static final int THIRD_LOGIN_NO_REGISTER = 11064;
	
	///////////////////社交信息  //////////////////////
	public static final int USE_SPACE_MESSAGE = 13171;
	
	//////////////////我宠统计//////////////////
	
	public static final int ME_QRCODE = 13000;
	public static final int ME_ADD_FRINED = 13001;
	public static final int MY_SPACE = 13002;
	public static final int MY_ATTENTION  = 13003;
	public static final int MY_FANS = 13004;
	public static final int MY_LIKE = 13005;
	public static final int MY_PET_LIST = 13006;
	public static final int MY_FRIEND_LIST = 13007;
	public static final int MY_SHARE = 13009;
	public static final int MY_PET_GOLD = 13010;
	public static final int MY_HELP = 13011;
	public static final int MY_FARVORITE = 13012;
	public static final int MY_FAVORITE_EDIT = 13115;
	public static final int MY_HELP_DETAIL = 13113;
	

	//////////////////我的宠币统计//////////////////
	public static final int MY_PET_GOLD_SHOP = 13114;
	
	//////////////////我的空间   //////////////////
	public static final int MY_SPACE_ADDRESS = 13029;
	public static final int MY_SPACE_WANT_BREED = 13039;
	public static final int MY_SPACE_EIDT_INFO = 13016;
	public static final int MY_SPACE_SHARE_DETAIL = 13024;
	public static final int MY_SPACE_SAVE_ADDRESS = 13043;
	
	public static final int MY_SPACE_CHOICE_USER_BACKGROUND = 13014;
	///////////////////别人分享详情 ////////////////////
	public static final int USER_SPACE_SHARE_DETAIL = 13101;
	public static final int USER_QRCODE_SAVE = 13193;
	
	///////////////////头像设置 //////////////////////
	public static final int FACE_CENTER_SETTING = 13218;
	public static final int FACE_CENTER_DOWNLOAD = 13219;
	
	///////////////////用户消息 //////////////////////
	public static final int MESSAGE_ATTENTION = 13227;
	public static final int MESSAGE_REMOVE_ATTENTION = 13228;
	public static final int MESSAGE_FORWARD = 13230;
	
	public static final int MESSAGE_STTING_SPECIAL_ATTENTION = 13215;
	public static final int MESSAGE_STTING_NOTE = 13216;
	public static final int MESSAGE_STTING_BLACK = 13217;
	public static final int MESSAGE_SEND_VOICE = 13210;
	
	///////////////////用户信息 //////////////////////
	public static final int USER_SPACE_NOTE = 13095;
	public static final int USER_SPACE_BLACK = 13096;
	public static final int USER_SPACE_PET_INFO = 13104;
	
	///////////////////分享圈首页推荐 //////////////////////
	public static final int SHARE_RECOMMEND_BANNER = 12017;
	
	///////////////////视频设置 //////////////////////
	public static final int VIDEO_SETTING= 13141;
	public static final int VIDEO_SETTING_AUTO = 13143;
	public static final int VIDEO_SETTING_FORBID = 13144;
	public static final int VIDEO_SETTING_WIFI = 13142;
	
	///////////////////退出登录 //////////////////////
	public static final int SETTING_LOGOUT  = 13150;
	///////////////////////分享二维码///////////////////
	public static final int SETTING_SHARE_QRCODE = 13165;
	
	///////////////////////分享详情///////////////////
	public static final int SHARE_DETAIL_DELETE_SHARE = 12096;
	public static final int SHARE_DETAIL_DELETE_REVIEW = 12097;
	
	///////////////////////活动主页///////////////////
	public static final int PARTY_SUBSCRIBE = 12035;
	public static final int PARTY_SHARE = 12036;
	public static final int PARTY_NEW = 12037;
	public static final int PARTY_HOT = 12038;
	
	///////////////////////社区///////////////////
	public static final int HELP_SEARCH = 10200;
	public static final int HELP_PUBLIC = 10201;
	public static final int HELP_CLASSIFY = 10202;
	/**
	 * Values jump here from the 10200 range to 12203. The last digits continue the sequence, but
	 * the prefix differs, so being in the same section does not mean sharing a range.
	 */
	public static final int HELP_COLLECT = 12203;
	public static final int HELP_SHARE = 12204;
	public static final int HELP_REVIEW = 12205;
	public static final int HELP_USEFUL = 12206;
	public static final int HELP_DELETE_REPLY = 12211;
	
	public static final int SHARE_CHOICE_CAMERA   = 10196;
	public static final int SHARE_CHOICE_PICTURE   = 10197;
	public static final int SHARE_CHOICE_VIDEO   = 10198;
	
	//////////////////////开启首页服务///////////////////
	public static final int OPEN_SERVICES_PET_NEWS = 12218;
	/**
	 * The service IDs here run from 12218 to 12226. The expert-help and tools services declared
	 * further down take 12216 and 12217, just below this run.
	 */
	public static final int OPEN_SERVICES_PET_COIN_MALL = 12219;
	public static final int OPEN_SERVICES_PET_CITY_SHOP = 12220;
	public static final int OPEN_SERVICES_PET_HARDWARE = 12221;
	public static final int OPEN_SERVICES_PET_ADOPT = 12222;
	public static final int OPEN_SERVICES_PET_MATE = 12223;
	public static final int OPEN_SERVICES_PET_GAMES = 12224;
	public static final int OPEN_SERVICES_PET_APPS = 12225;
	public static final int OPEN_SERVICES_PET_COMMONWEAL = 12226;
	
	///////////////////////////新闻///////////////////////
	public static final int COLUMN_NEWS_LIST = 12209;
	public static final int NEWS_BANN_CLICK = 12210;
	public static final int NEWS_COLUMN_ADD = 12207;
	public static final int NEWS_COLUMN_DEL = 12208;
	public static final int NEWS_COLUMN_CLICK = 12215;
	/**
	 * This value and the NEWS_SHARD_ values below sit in the 10000 range, although most news IDs
	 * around them are in the 12200 range.
	 */
	public static final int NEWS_COLLECDED = 10058;
	
	public static final int NEWS_SETTING = 12212;
	public static final int NEWS_SETTING_NOTIFY = 12213;
	public static final int NEWS_SETTING_SOCKET = 12214;
	
	public static final int NEWS_SHARD_IMAGE_TEXT = 10059;
	public static final int NEWS_SHARD_HTML = 10062;
	public static final int NEWS_SHARD_VIDEO = 10063;
	////////////////宠物服务/////////////////////////////
	public static final int OPEN_SERVICES_PET_EXPERT_HELP = 12216;
	public static final int OPEN_SERVICES_PET_TOOLS = 12217;
	public static final int NEWS_LAUNCH = 10127;
	public static final int NEWS_LAUNCH_ADD = 10128;
	public static final int TOOLS_TYPE  = 10090;
	public static final int TALLY_CATEGORY  = 10092;
	
	
	/**
	 * TALLY_CREATE (10091) is declared after TALLY_CATEGORY (10092); the order has no effect.
	 */
	public static final int TALLY_CREATE  = 10091;
	public static final int TALLY_CHART  = 10093;

	/**
	 * Set only by the factories: eventId is the ID passed in, while uid and time are taken when
	 * the factory runs.
	 */
	public int eventId;
	public long uid;
	public long time;
	public String keyValues;
	/**
	 * Delegates to the String overload with empty extra data. The result matches passing a null
	 * map, since both store an empty string.
	 */
	public static  CommonStatistics newCommonStatistics(int eventId){
		return newCommonStatistics(eventId, "");
	}
	
	/**
	 * Puts every map entry into a JSONObject and stores its text; for example, a map with type
	 * mapped to 2 becomes {"type":2}.
	 */
	public static  CommonStatistics newCommonStatistics(int eventId, Map<String, Object> keyValues){
		CommonStatistics commonStatistics = new CommonStatistics();
		commonStatistics.eventId = eventId;
		// Takes the uid from whichever account AccountManager reports as logged in at this moment.
		commonStatistics.uid = AccountManager.getInstance().getLoginAccount().getUid();
		commonStatistics.time = System.currentTimeMillis();
		if(keyValues != null){
			try {
				Set<String> keys = keyValues.keySet();
				JSONObject jsonObject = new JSONObject();
				for (String key : keys)
				{
					// JSONObject.put throws for a null key or a non-finite number such as NaN. The
					// empty catch then leaves keyValues null rather than empty.
					jsonObject.put(key, keyValues.get(key));
				}
				commonStatistics.keyValues = jsonObject.toString();
			}catch (Exception e){
			}finally {
				// The finally clears the caller's map whether or not conversion succeeded, so the
				// map cannot be reused after the call. An unmodifiable map makes clear() throw
				// UnsupportedOperationException out of this method.
				keyValues.clear();
			}
		} else {
			// A null map gives an empty string, so keyValues is not null on this path.
			commonStatistics.keyValues = "";
		}
		return  commonStatistics;
	}
	public static  CommonStatistics newCommonStatistics(int eventId, String keyValues){
		CommonStatistics commonStatistics = new CommonStatistics();
		commonStatistics.eventId = eventId;
		commonStatistics.uid = AccountManager.getInstance().getLoginAccount().getUid();
		commonStatistics.time = System.currentTimeMillis();
		// Stored with no JSON check. A null argument leaves keyValues null, unlike the map
		// overload's empty string for a null map.
		commonStatistics.keyValues = keyValues;
		return  commonStatistics;
	}
}
