/*
 * Wraps a single WeChat SDK API object behind a lazily created singleton. init must run before
 * istz or gotoWeChatAppLogin, because both use the static api. istz opens customer-service chat
 * when the installed app supports it, and gotoWeChatAppLogin sends an authorization request with
 * the snsapi_userinfo scope. Both methods show a toast when the action is unavailable.
 */
package com.quaratra.hbdigital.utils;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信SDK封装
 */
public class WeChatPayInstance {
    /**
     * Static and shared by all callers. Each init call replaces it.
     */
    private static IWXAPI api;
    //创建单例
    private static volatile WeChatPayInstance INSTANCE;

    /**
     * Double-checked locking. The volatile field ensures that other threads see a fully built
     * instance.
     */
    public static WeChatPayInstance getInstance() {
        if (INSTANCE == null) {
            synchronized (WeChatPayInstance.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WeChatPayInstance();
                }
            }
        }
        return INSTANCE;
    }

    //初始化
    public void init(Context context, String wechatappid) {
        api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(wechatappid);
    }


    //调用微信跳转客服
    public void istz(Context context) {
        // Below this supported-API level the chat request is not sent and only a toast is shown.
        if (api.getWXAppSupportAPI() >= 671090490) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID"; // 企业 ID
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"; // 客服 URL
            api.sendReq(req);

        } else {
            ToastUtils.showToast("当前微信版本不支持跳转客服");
        }
    }


    //打开微信登录授权
    public void gotoWeChatAppLogin(Context context) {
        // When the app is not installed, only a toast is shown and no request is sent.
        if (api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "Moke";
            api.sendReq(req);
        } else {
            ToastUtils.showToast("您需要安装微信客户端");
        }
    }

}
