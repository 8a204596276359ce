/*
 * Receives WeChat SDK callbacks for a pay request: onCreate and onNewIntent both hand the incoming
 * intent to the IWXAPI, which calls onResp. A successful pay response shows a progress dialog and
 * queries the order using the tokenId and mchId held in MainApplication. Any other error code
 * becomes a message sent through PayHandlerManager, and then the activity finishes. onReq ignores
 * requests.
 */
package com.minevio.pay.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.minevio.pay.MainApplication;
import com.minevio.pay.handle.PayHandlerManager;
import com.minevio.pay.service.OrderService;
import com.minevio.pay.utils.ProgressInfoDialog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信的支付回调类，返回支付结果，或取消支付。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    boolean initialized = true;
    ProgressInfoDialog progressDialog;
    AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, MainApplication.APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent after the activity is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 5: pay response
        if (resp.getType() == 5) {
            Log.i("paytag", "onResp-->" + resp.errCode);
            // On success the activity stays open; OrderQueryCallback receives the query result,
            // and the progress dialog's ok button is routed through CancelPromptHandler.
            if (resp.errCode == 0) {
                String tokenId = MainApplication.tokenId;
                String mchId = MainApplication.mchId;
                progressDialog = new ProgressInfoDialog(this, "请稍候，正在请求微信", new CancelPromptHandler(this));
                OrderService.getInstance().queryOrder(tokenId, mchId, new OrderQueryCallback(this));

            } else {
                String error = "支付错误";
                // Only -1 and -2 get specific texts; every other nonzero code keeps the generic
                // error message.
                if (resp.errCode == -1) {
                    error = "支付错误,可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等";
                } else if (resp.errCode == -2) {
                    error = "用户取消,无需处理。发生场景：用户不支付了，点击取消，返回APP";
                }
                PayHandlerManager.notifyMessage(3, 5, error);
                finish();
            }
        }
    }
}
