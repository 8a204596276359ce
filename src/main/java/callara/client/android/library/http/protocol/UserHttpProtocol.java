/*
 * Gathers account and social calls: login, registration and passwords; profile, note and location
 * updates; follows, fans and favourites; blacklists; uploads of phone and Weibo contacts;
 * third-party account binding; verification; wallet; delivery address; and profile backgrounds.
 * Paths span /login, /user, /friend, /search and /system, and every method POSTs a FYPB.FY_CLIENT
 * envelope whose reply is returned directly. Only some methods carry a @Tag string: login, user
 * info, the follow and fan lists, comments, verification and delivery address. Adding or dropping
 * it changes the argument list of every caller of that method.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * Favourites have two removal paths that cross their method names. cancelCollect posts to
 * /user/cancelCollectByTarget, while cancelCollects posts to /user/cancelCollect, so the method
 * whose name echoes a path is not the one that calls it.
 */
public interface UserHttpProtocol {

    /**
     * 方法：/login/login
     */
    @POST("/login/login")
    FYPB.FY_CLIENT login(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/update
     */
    @POST("/user/update")
    FYPB.FY_CLIENT update(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/search/getUserByKeyword
     * 查找用户
     */
    @POST("/search/getUserByKeyword")
    FYPB.FY_CLIENT getUserByKeyword(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/login/logout
     */
    @POST("/login/logout")
    FYPB.FY_CLIENT logout(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/info
     */
    @POST("/user/info")
    FYPB.FY_CLIENT getUserInfo(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/login/reg
     */
    @POST("/login/reg")
    FYPB.FY_CLIENT register(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/login/resetPassword
     */
    @POST("/login/resetPassword")
    FYPB.FY_CLIENT resetPassword(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/updatePassword
     */
    @POST("/user/updatePassword")
    FYPB.FY_CLIENT updatePassword(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/add
     */
    @POST("/friend/add")
    FYPB.FY_CLIENT addFriend(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/del
     */
    @POST("/friend/del")
    FYPB.FY_CLIENT delFriend(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/collect
     * 收藏
     */
    @POST("/user/collect")
    FYPB.FY_CLIENT collect(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/cancelCollectByTarget
     * 取消收藏
     */
    @POST("/user/cancelCollectByTarget")
    FYPB.FY_CLIENT cancelCollect(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/cancelCollect
     * 取消收藏列表
     */
    @POST("/user/cancelCollect")
    FYPB.FY_CLIENT cancelCollects(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/getMyCollectList
     * 收藏列表
     */
    @POST("/user/getMyCollectList")
    FYPB.FY_CLIENT getMyCollectList(@Body FYPB.FY_CLIENT request);

    /**
     * Three follow-related lists sit side by side: /friend/attentionList here, /friend/list for
     * getFriendUsers, and /friend/addList for attentionUsers. Despite its name, attentionUsers
     * does not call this path.
     */
    @POST("/friend/attentionList")
    FYPB.FY_CLIENT getUserAttentions(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/list
     * 获取关注用户列表
     */
    @POST("/friend/list")
    FYPB.FY_CLIENT getFriendUsers(@Tag String tag, @Body FYPB.FY_CLIENT request);

    @POST("/friend/fansList")
    FYPB.FY_CLIENT getUserFanses(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/commonAttention
     * 获取个人共同关注好友
     */
    @POST("/friend/commonAttention")
    FYPB.FY_CLIENT getCommonAttentions(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/getMyPosts
     * 获取我的发布列表
     */
    @POST("/user/getMyPosts")
    FYPB.FY_CLIENT getMyPosts(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/sysUserInfo
     */
    @POST("/user/sysUserInfo")
    FYPB.FY_CLIENT getSysUserInfo(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/updateLocation
     * 更新最新地理位置
     */
    @POST("/user/updateLocation")
    FYPB.FY_CLIENT updateLocation(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/getMyReviewList
     */
    @POST("/user/getMyReviewList")
    FYPB.FY_CLIENT getUserComments(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/updateNote
     * 更新备注
     */
    @POST("/user/updateNote")
    FYPB.FY_CLIENT updateUserNote(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/addBlack
     * 添加用户至黑名单
     */
    @POST("/user/addBlack")
    FYPB.FY_CLIENT setBlack(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/blackList
     * 黑名单列表
     */
    @POST("/user/blackList")
    FYPB.FY_CLIENT getBlackList(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/cancelBlack
     * 取消黑名单
     */
    @POST("/user/cancelBlack")
    FYPB.FY_CLIENT cancelBlack(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/specialAdd
     * 推荐用户关注列表添加
     */
    @POST("/friend/specialAdd")
    FYPB.FY_CLIENT specialAdd(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/specialDel
     * 推荐用户关注列表删除
     */
    @POST("/friend/specialDel")
    FYPB.FY_CLIENT specialDel(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/weiboContactsUserUpload
     * 微博通讯录用户上传
     */
    @POST("/user/weiboContactsUserUpload")
    FYPB.FY_CLIENT weiboContactsUserUpload(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/getUploadWeiboContactsUser
     * 拉取经过上传的微博通讯录用户
     */
    @POST("/user/getUploadWeiboContactsUser")
    FYPB.FY_CLIENT getUploadWeiboContactsUser(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/addList
     * 关注列表
     */
    @POST("/friend/addList")
    FYPB.FY_CLIENT attentionUsers(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/friend/recommend
     * 推荐关注列表
     */
    @POST("/friend/recommend")
    FYPB.FY_CLIENT getRecommendUsers(@Body FYPB.FY_CLIENT request);

    /**
     * 拉取通讯录列表
     * 方法：/user/getUploadContactsUser
     */
    @POST("/user/getUploadContactsUser")
    FYPB.FY_CLIENT getUploadContactsUser(@Body FYPB.FY_CLIENT request);

    /**
     * 通讯录用户上传
     * 方法：/user/contactsUserUpload
     */
    @POST("/user/contactsUserUpload")
    FYPB.FY_CLIENT contactsUserUpload(@Body FYPB.FY_CLIENT request);

    /**
     * 账号绑定
     * 方法：/user/accountBind
     * 第三方账号登录后，绑定通用账号
     */
    @POST("/user/accountBind")
    FYPB.FY_CLIENT accountBind(@Body FYPB.FY_CLIENT request);

    /**
     * 已绑定账号列表
     * 方法：/user/bindAccountList
     */
    @POST("/user/bindAccountList")
    FYPB.FY_CLIENT bindAccountList(@Body FYPB.FY_CLIENT request);

    /**
     * 取消关联第三方账号
     * 方法：/user/cancelAccountBind
     */
    @POST("/user/cancelAccountBind")
    FYPB.FY_CLIENT cancelAccountBind(@Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/getAuthInfo
     * 获取认证信息
     */
    @POST("/user/getAuthInfo")
    FYPB.FY_CLIENT getAuthInfo(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/updateAuthInfo
     * 更新认证信息
     */
    @POST("/user/updateAuthInfo")
    FYPB.FY_CLIENT updateAuthInfo(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/system/occupationList
     * 申请认证  职业列表
     */
    @POST("/system/occupationList")
    FYPB.FY_CLIENT getOccupationList(@Body FYPB.FY_CLIENT request);

    /**
     * 方法： /user/getUserWealth
     * 我的钱包
     */
    @POST("/user/getUserWealth")
    FYPB.FY_CLIENT getUserWealth(@Body FYPB.FY_CLIENT request);
    /**
     * 方法：/user/getDeliveryAddress
     * 获取收货地址
     */
    @POST("/user/getDeliveryAddress")
    FYPB.FY_CLIENT getDeliveryAddress(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/updateDeliveryAddress
     * 修改收货地址
     */
    @POST("/user/updateDeliveryAddress")
    FYPB.FY_CLIENT updateDeliveryAddress(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/user/auth/getCondition
     * 获取认证条件
     */
    @POST("/user/auth/getCondition")
    FYPB.FY_CLIENT getCondition(@Tag String tag, @Body FYPB.FY_CLIENT request);

    @POST("/user/background/list")
    FYPB.FY_CLIENT userBackgroundlist(@Body FYPB.FY_CLIENT request);
    /**
     * The path has no parameter, so the chosen background can only be named inside the request
     * envelope.
     */
    @POST("/user/background/update")
    FYPB.FY_CLIENT userBackgroundUpdate(@Body FYPB.FY_CLIENT request);
}
