/*
 * Turns a server COMMON_RESULT into an HttpException. The error code is looked up in a static
 * table that the static block fills once. A known code returns that table's preset instance with
 * its fixed user-facing text. An unknown code gets a new instance that carries the server's own
 * code and message. Code 100 also posts a TokenExpireEvent on the common event bus when the result
 * belongs to the logged-in account. Callers reach filter through the lazily created singleton,
 * while the table itself is static and shared by every caller.
 */
package callara.client.android.library.exception;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.events.TokenExpireEvent;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yourpet.client.android.corelibrary.EventBusUtil;

public class HttpExceptionFilter {

    /**
     * General codes: only 100 triggers extra work in filter, and 300 has no table entry, so filter
     * passes the server's own message through for it.
     */
    public static final int NO_PERMISSION = 100; //无权限访问
    public static final int PARAMS_EXCEPTION = 300; //参数错误
    public static final int SERVER_EXCEPTION = 500; //服务器错误

    //账号
    public static final int ACCOUNT_REGISTERED = 4100; //帐号已经注册

    public static final int ACCOUNT_NO_REGISTER = 4101; //帐号未注册
    public static final int ACCOUNT_PASSWORD_ERROR = 4102; //密码错误
    public static final int ACCOUNT_UNENABLE = 4103; //您的账号已被禁止登录
    public static final int MOBILE_REGISTERED = 4104;  //手机号码已被注册
    public static final int MOBEILE_NO_REGISTER = 4105; //该手机号码尚未注册
    public static final int SMS_VERIFY_ERROR = 4106; //验证码错误
    public static final int ACCOUNT_BINDED = 4107;  //该账号已绑定其它有宠账号
    public static final int ACCOUNT_NO_BIND = 4108; //没有绑定这个帐号
    public static final int ACCOUNT_MUST_NOT_UNBIND = 4109; //主帐号不能取消绑定
    public static final int ACCOUNT_BINDED_LIKE = 4110; //主帐号已经绑定相同类型的帐号
    public static final int USER_INVITE_CODE_NOT_EXISTS = 4111; // 输入的邀请码错误
    public static final int USER_HAS_USED_INVITE_CODE = 4112; // 您已经使用过邀请码了
    public static final int SMS_CODE_USE_TOO_MANY = 4113; // 您的验证码发送次数已经超过限制
    public static final int MOBILE_PHONE_IS_ERROR = 4114; // 手机号码不可用
    /**
     * Not in the table, so filter builds a fresh HttpException from the server's code and message;
     * for example, 4117 comes back with whatever errMsg the result carries.
     */
    public static final int ACCOUNT_RELOGIN = 4117; // 请重新登录


    // 关系
    public static final int ATTENTION_USER_IS_MAX = 5101;   //您关注的用户数已超过上限
    /**
     * Both relation codes have table entries; 5102 is added last in the static block, but order
     * there has no effect since each code is a distinct key.
     */
    public static final int BLACK_CANNOT_ATTENTION = 5102;  //您无法关注对方

    //宠物
    public static final int USER_HAS_NOT_PET = 6101; //用户没有该宠物
    public static final int NO_DELETE_SHARE_PERMISSION = 6102; //您无权删除该分享
    public static final int NOT_FIND_SHARE = 6103; //您查看的内容已被删除了
    public static final int NO_DELETE_COMMENT_PERMISSION = 6104; //您无权删除该评论
    public static final int BLACK_CANNOT_REVIEW = 6105; //对方已在您的黑名单中,评论失败


    public static final int PET_NOT_EXIST = 6200; //该宠物不存在
    public static final int PET_INFO_UPDATE_ERROR = 6201; //修改资料失败
    public static final int NO_UPDATE_PET_INFO_PERMISSION = 6202; //无权修改该宠物的资料
    public static final int PET_FOOD_NO_EXIST = 6203; //没有相关主粮
    public static final int PET_EXCEED_LIMITS = 6204; //您添加的宠物数已超过限制
    /**
     * Not in the table, so 6205 reaches callers with the server's own message.
     */
    public static final int PET_DELETED = 6205; //该宠物已删除
    /**
     * 6302 lies in the user range below but is listed with the pet codes; the table maps by value,
     * so its placement here changes nothing.
     */
    public static final int NO_GET_PET_INFO_PERMISSION = 6302; //无权获取该宠物的资料


    public static final int USER_NOT_EXIST = 6300; //用户不存在
    public static final int USER_INFO_UPDATE_ERROR = 6301; //修改资料失败


    /**
     * Not in the table, so filter returns the server's own message for 6303.
     */
    public static final int USER_AUTH_IS_PENDING = 6303; //用户认证操作中,请稍后再试

    //帮助
    public static final int HELP_NOT_EXISTS = 6400; //帖子不存在
    public static final int HELP_REVIEW_NOT_EXISTS = 6401; //楼层不存在
    public static final int HELP_HAS_NO_RIGHT_DELETE = 6402; // 您没有权限删除该求助
    public static final int HELP_HAS_NO_RIGHT_DELETE_REVIEW = 6403; // 您没有权限删除该回复
    public static final int HELP_DELETE_FAILED = 6404; //删除失败
    public static final int HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY = 6405; //您没有权限删除该回复
    public static final int HELP_REVIEW_REPLY_NOT_EXISTS = 6406; //楼中楼不存在
    public static final int HELP_REVIEW_DELETE_FAILED = 6407; //删除楼层回复失败
    public static final int HELP_REPLY_DELETE_FAILED = 6408;//删除回复失败
    public static final int HELP_ALREADY_REVIEW_BY_OTHER_EXPERT = 6409; //对方已在别的专家团回复


    //商店相关错误码
    public static final int STORE_GOODS_NOT_EXISTS = 6500;//商品不存在
    public static final int STORE_GOODS_COUNT_NOT_ENOUGH = 6501;//商品库存不足
    public static final int STORE_USER_COIN_COUNT_NOT_ENOUGH = 6502;//您的宠币不足
    public static final int STORE_SERVER_IS_BUSY = 6503;//服务器繁忙
    public static final int STORE_EXCHANGE_FAILED = 6504;//兑换失败
    public static final int STORE_EXCHANGE_COUNT_EXCEED_LIMIT = 6505;//您兑换的商品超限制
    /**
     * Shares its user-facing text with 6505 in the table, so callers can only tell the two apart
     * by code.
     */
    public static final int STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT = 6506;//您兑换的商品超限制


    //宠物的体重标准
    public static final int NO_PET_WEIGHT_STANDARD = 6600;//没有该宠物的体重标准
    public static final int NO_PET_AGE_CONVERT_DATA = 6601;//没有该宠物的年龄转换数据

    /**
     * Private, so the only instance is the one the holder creates.
     */
    private HttpExceptionFilter() {

    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, on the first
     * getInstance call, which is thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        public static final HttpExceptionFilter INSTANCE = new HttpExceptionFilter();
    }

    public static HttpExceptionFilter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Shared by all callers; it is filled once in the static block below and only read afterwards,
     * so each mapped code always yields the very same HttpException object on every call.
     */
    private static Map<Integer, HttpException> sMaps = new ConcurrentHashMap<>();

    static {
        // Each entry is keyed by its own code, so an entry's code always equals its key; adding a
        // code here replaces the server's message for that code with the text given.
        sMaps.put(NO_PERMISSION, new HttpException(NO_PERMISSION, ""));
        sMaps.put(SERVER_EXCEPTION, new HttpException(SERVER_EXCEPTION, ""));
        sMaps.put(ACCOUNT_REGISTERED, new HttpException(ACCOUNT_REGISTERED, "帐号已经注册"));
        sMaps.put(ACCOUNT_NO_REGISTER, new HttpException(ACCOUNT_NO_REGISTER, "帐号未注册"));
        sMaps.put(ACCOUNT_PASSWORD_ERROR, new HttpException(ACCOUNT_PASSWORD_ERROR, "密码错误"));
        sMaps.put(ACCOUNT_UNENABLE, new HttpException(ACCOUNT_UNENABLE, "您的账号已被禁止登录"));
        sMaps.put(MOBILE_REGISTERED, new HttpException(MOBILE_REGISTERED, "手机号码已被注册"));
        sMaps.put(MOBEILE_NO_REGISTER, new HttpException(MOBEILE_NO_REGISTER, "该手机号码尚未注册"));
        sMaps.put(SMS_VERIFY_ERROR, new HttpException(SMS_VERIFY_ERROR, "验证码错误"));
        sMaps.put(ACCOUNT_BINDED, new HttpException(ACCOUNT_BINDED, "该账号已绑定其它有宠账号"));
        sMaps.put(ACCOUNT_NO_BIND, new HttpException(ACCOUNT_NO_BIND, "没有绑定这个帐号"));
        sMaps.put(ACCOUNT_MUST_NOT_UNBIND, new HttpException(ACCOUNT_MUST_NOT_UNBIND, "主帐号不能取消绑定"));
        sMaps.put(ACCOUNT_BINDED_LIKE, new HttpException(ACCOUNT_BINDED_LIKE, "主帐号已经绑定相同类型的帐号"));
        sMaps.put(USER_INVITE_CODE_NOT_EXISTS, new HttpException(USER_INVITE_CODE_NOT_EXISTS, "您输入的邀请码错误"));
        sMaps.put(USER_HAS_USED_INVITE_CODE, new HttpException(USER_HAS_USED_INVITE_CODE, "您已经使用过邀请码了"));
        sMaps.put(SMS_CODE_USE_TOO_MANY, new HttpException(SMS_CODE_USE_TOO_MANY, "您的验证码发送次数已经超过限制"));
        sMaps.put(MOBILE_PHONE_IS_ERROR, new HttpException(MOBILE_PHONE_IS_ERROR, "手机号码不可用"));
        sMaps.put(ATTENTION_USER_IS_MAX, new HttpException(ATTENTION_USER_IS_MAX, "您关注的用户数已超过限制"));
        sMaps.put(USER_HAS_NOT_PET, new HttpException(USER_HAS_NOT_PET, "用户没有该宠物"));
        sMaps.put(NO_DELETE_SHARE_PERMISSION, new HttpException(NO_DELETE_SHARE_PERMISSION, "您无权删除该分享"));
        sMaps.put(NOT_FIND_SHARE, new HttpException(NOT_FIND_SHARE, "您查看的内容已被删除了"));
        sMaps.put(NO_DELETE_COMMENT_PERMISSION, new HttpException(NO_DELETE_COMMENT_PERMISSION, "您无权删除该评论"));
        sMaps.put(PET_NOT_EXIST, new HttpException(PET_NOT_EXIST, "该宠物不存在"));
        sMaps.put(PET_INFO_UPDATE_ERROR, new HttpException(PET_INFO_UPDATE_ERROR, "修改资料失败"));
        sMaps.put(NO_UPDATE_PET_INFO_PERMISSION, new HttpException(NO_UPDATE_PET_INFO_PERMISSION, ""));
        sMaps.put(PET_FOOD_NO_EXIST, new HttpException(PET_FOOD_NO_EXIST, "没有相关主粮"));
        sMaps.put(PET_EXCEED_LIMITS, new HttpException(PET_EXCEED_LIMITS, "您添加的宠物数已超过限制"));
        sMaps.put(USER_NOT_EXIST, new HttpException(USER_NOT_EXIST, "该用户不存在"));
        sMaps.put(USER_INFO_UPDATE_ERROR, new HttpException(USER_INFO_UPDATE_ERROR, "修改资料失败"));
        sMaps.put(NO_GET_PET_INFO_PERMISSION, new HttpException(NO_GET_PET_INFO_PERMISSION, ""));
        sMaps.put(HELP_NOT_EXISTS, new HttpException(HELP_NOT_EXISTS, "您查看的内容已被删除了"));
        sMaps.put(HELP_REVIEW_NOT_EXISTS, new HttpException(HELP_REVIEW_NOT_EXISTS, "您查看的楼层已被删除了"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE, new HttpException(HELP_HAS_NO_RIGHT_DELETE, "您无权删除该求助"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE_REVIEW, new HttpException(HELP_HAS_NO_RIGHT_DELETE_REVIEW, "您无权删除该回复"));
        sMaps.put(HELP_DELETE_FAILED, new HttpException(HELP_DELETE_FAILED, "删除失败"));
        sMaps.put(HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY, new HttpException(HELP_HAS_NO_RIGHT_DELETE_REVIEW_REPLY, "您无权删除该回复"));
        sMaps.put(HELP_REVIEW_REPLY_NOT_EXISTS, new HttpException(HELP_REVIEW_REPLY_NOT_EXISTS, "您查看的内容已被删除了"));
        sMaps.put(HELP_REVIEW_DELETE_FAILED, new HttpException(HELP_REVIEW_DELETE_FAILED, "删除失败"));
        sMaps.put(HELP_REPLY_DELETE_FAILED, new HttpException(HELP_REPLY_DELETE_FAILED, "删除失败"));
        sMaps.put(HELP_ALREADY_REVIEW_BY_OTHER_EXPERT, new HttpException(HELP_ALREADY_REVIEW_BY_OTHER_EXPERT, ""));
        sMaps.put(STORE_GOODS_NOT_EXISTS, new HttpException(STORE_GOODS_NOT_EXISTS, "您查看的商品已下架"));
        sMaps.put(STORE_GOODS_COUNT_NOT_ENOUGH, new HttpException(STORE_GOODS_COUNT_NOT_ENOUGH, "该商品库存不足"));
        sMaps.put(STORE_USER_COIN_COUNT_NOT_ENOUGH, new HttpException(STORE_USER_COIN_COUNT_NOT_ENOUGH, "您的宠币不足，快去完成任务吧"));
        sMaps.put(STORE_SERVER_IS_BUSY, new HttpException(STORE_SERVER_IS_BUSY, "服务器忙，请稍候再试"));
        sMaps.put(STORE_EXCHANGE_FAILED, new HttpException(STORE_EXCHANGE_FAILED, "商品兑换失败"));
        sMaps.put(STORE_EXCHANGE_COUNT_EXCEED_LIMIT, new HttpException(STORE_EXCHANGE_COUNT_EXCEED_LIMIT, "您兑换的商品数量超过限制"));
        sMaps.put(STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT, new HttpException(STORE_HISTORY_EXCHANGE_COUNT_EXCEED_LIMIT, "您兑换的商品数量超过限制"));
        sMaps.put(NO_PET_WEIGHT_STANDARD, new HttpException(NO_PET_WEIGHT_STANDARD, "没有该宠物的体重标准"));
        sMaps.put(NO_PET_AGE_CONVERT_DATA, new HttpException(NO_PET_AGE_CONVERT_DATA, "没有该宠物的年龄转换数据"));
        sMaps.put(BLACK_CANNOT_ATTENTION, new HttpException(BLACK_CANNOT_ATTENTION, "您无法关注对方"));
        sMaps.put(BLACK_CANNOT_REVIEW, new HttpException(BLACK_CANNOT_REVIEW, "对方已在您的黑名单中,评论失败"));
    }

    /**
     * Expects non-null account and commonResult; returns the shared table instance for known codes
     * or a new instance otherwise, and never returns null.
     */
    public HttpException filter(Account account, FYPB.COMMON_RESULT commonResult) {
        int statusCode = commonResult.getErrCode();
        // Every code is logged at debug level before any lookup, including codes that later fall
        // through to a new instance.
        LogUtils.d("HttpException", "http exception :" + statusCode);
        String reason = commonResult.getErrMsg();
        // The lookup result does not depend on the token check below; for example, code 6501
        // returns the stock-shortage instance and the server's errMsg is dropped.
        HttpException httpException = sMaps.get(statusCode);
        // 100 is also in the table, so after posting the event filter still returns the preset
        // instance for it.
        if (statusCode == NO_PERMISSION) {
            // 通知token过期
            Account currentAccount = AccountManager.getInstance().getLoginAccount();
            // Only a result for the account currently logged in posts TokenExpireEvent; results
            // for any other account post nothing.
            if (currentAccount.getUid() == account.getUid()) {
                EventBusUtil.getInstance().getCommonEventBus().post(new TokenExpireEvent(account));
            }
        }
        // Unknown code: keep the server's code and reason; for example, 300 becomes
        // HttpException(300, errMsg). This instance is new on each call and is never cached.
        if (httpException == null) {
            httpException = new HttpException(statusCode, reason);
        }
        return httpException;
    }

    /**
     * Fallback with code 0, which no constant above uses; it is built fresh on each call and is
     * not taken from the table.
     */
    public HttpException getDefaultHttpException() {
        return new HttpException(0, "您的网络不给力,请检查网络");
    }
}
