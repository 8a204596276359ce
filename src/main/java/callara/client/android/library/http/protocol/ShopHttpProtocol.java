/*
 * Declares the /score calls for coin history, tasks, exchange orders, order detail, invite codes
 * and order sharing. Each method POSTs a FYPB.FY_CLIENT envelope with a @Tag string beside it and
 * gets the reply back directly. Because no path or query arguments exist, every identifier the
 * server needs has to travel inside the envelope.
 */
package callara.client.android.library.http.protocol;

import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.http.Body;
import callara.client.android.retrofit.http.POST;
import callara.client.android.retrofit.http.Tag;

/**
 * All eight paths sit under /score, including submitOrder and orderShare, so a server-side change
 * to that prefix affects every method here.
 */
public interface ShopHttpProtocol {

    /**
     * 方法：/score/userCoinHistoryList
     * 获取用户金币历史列表
     */
    @POST("/score/userCoinHistoryList")
    FYPB.FY_CLIENT getUserCoinHistoryList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/taskInfo
     */
    @POST("/score/taskInfo")
    FYPB.FY_CLIENT getTaskInfo(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/exchangeHistoryList
     * 兑换历史列表
     */
    @POST("/score/exchangeHistoryList")
    FYPB.FY_CLIENT getExchangeHistoryList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/orderDetail
     * 兑换详情
     */
    @POST("/score/orderDetail")
    FYPB.FY_CLIENT getOrderDetail(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/submitOrder
     * 提交订单
     */
    @POST("/score/submitOrder")
    FYPB.FY_CLIENT submitOrder(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/userTaskList
     * 用户任务状态列表
     */
    @POST("/score/userTaskList")
    FYPB.FY_CLIENT getUserTaskStatusList(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/useInviteCode
     * 使用邀请码
     */
    @POST("/score/useInviteCode")
    FYPB.FY_CLIENT useInviteCode(@Tag String tag, @Body FYPB.FY_CLIENT request);

    /**
     * 方法：/score/orderShare
     * 晒单
     */
    @POST("/score/orderShare")
    FYPB.FY_CLIENT orderShare(@Tag String tag, @Body FYPB.FY_CLIENT request);
}
