/*
 * Shows a CSJ splash ad at launch and then moves on to the startActivity screen. initView binds
 * the container and calls loadSplashAd. Its listener waits for the ad to render before handing it
 * to showSplashAd, which attaches an interaction listener and puts the ad view into the container.
 * Every path out, whether a load failure, a render failure or a close of type 1, 2 or 3, starts
 * startActivity and finishes this activity, so the ad screen is not left on the back stack.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.ToastUtils

class OpenAdvertisement : BaseActivity() {
    /**
     * Container the ad is drawn into; it must be assigned before loadSplashAd runs, because
     * onSplashRenderSuccess reads it.
     */
    private lateinit var framelayout: FrameLayout
    override fun getContentViewId(): Int  = R.layout.openadvertisement

    /**
     * Binds framelayout first and only then starts loading, so the render callback never sees an
     * unset container.
     */
    override fun initView(savedInstanceState: Bundle?) {
        framelayout = findViewById(R.id.framelayout)
        loadSplashAd(this@OpenAdvertisement)
    }

    override fun onClick(v: View?) {

    }




    /**
     * 穿山甲开屏
     */
    fun buildSplashAdslot(): AdSlot {

        // Requests the ad for the given code id, accepting images of 1080 by 1920 pixels.
        return AdSlot.Builder()
            //用户需填写平台上申请的广告位id
            .setCodeId("YOUR_SPLASH_CODE_ID")
            .setImageAcceptedSize(1080, 1920)
            .build()
    }


    fun loadSplashAd(act: Activity) {
        // A new ad loader is created for the given activity on each call.
        var mTTAdNative = TTAdSdk.getAdManager().createAdNative(act);

        // The trailing 3000 is the load timeout in milliseconds. A load failure or a render
        // failure goes straight on to startActivity and finishes this screen, and nothing is shown.
        mTTAdNative.loadSplashAd(//超时时间：3000毫秒
            buildSplashAdslot(), object : TTAdNative.CSJSplashAdListener {
                //开屏广告加载发生错误时，会回调该方法。您无需再调用show方法
                override fun onSplashLoadFail(error: CSJAdError?) {
                    println("广告加载失败--->"+error!!.msg)
                    startActivity(Intent(this@OpenAdvertisement, startActivity::class.java))
                    finish()
                }
                // Loading alone shows nothing; the ad is displayed only once onSplashRenderSuccess
                // fires.
                override fun onSplashLoadSuccess(csjSplashAd: CSJSplashAd?) {
                    //开屏广告加载成功的回调，您可不必立即调用show()进行展示
                    println("广告加载成功--->")
                }
                override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd?) {
                    println("广告渲染成功--->")
                    showSplashAd(csjSplashAd, framelayout)
                }
                override fun onSplashRenderFail(csjSplashAd: CSJSplashAd?, error: CSJAdError?) {
                    println("广告渲染失败--->")
                    startActivity(Intent(this@OpenAdvertisement, startActivity::class.java))
                    finish()
                }
            }, 3000
        );
    }
    

    /**
     * 开屏广告
     */
    fun showSplashAd(ad: CSJSplashAd?, container: ViewGroup?) {
        //设置开屏广告交互监听
        ad?.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            // A click only shows a toast here and does not leave the screen.
            override fun onSplashAdClick(adVar: CSJSplashAd?) {
                ToastUtils.showToast("广告点击")
            }

            override fun onSplashAdClose(adVar: CSJSplashAd?, closeType: Int) {
               println("广告关闭了---->")
                // closeType 1 (skip), 2 (countdown end) and 3 (the ad was tapped) all continue to
                // startActivity and finish this screen, and any other value does nothing.
                when (closeType) {
                    2 -> {
                        ToastUtils.showToast("开屏广告点击倒计时结束")
                        startActivity(Intent(this@OpenAdvertisement, startActivity::class.java))
                        finish()
                    }

                    1 -> {
                        ToastUtils.showToast("开屏广告点击跳过")
                        startActivity(Intent(this@OpenAdvertisement, startActivity::class.java))
                        finish()
                    }

                    3 -> {
                        ToastUtils.showToast("广告点击1")
                        startActivity(Intent(this@OpenAdvertisement, startActivity::class.java))
                        finish()
                    }
                }
            }

            override fun onSplashAdShow(adVar: CSJSplashAd?) {
                // ad is the instance passed to showSplashAd, not adVar; it cannot be null here
                // because this listener was only set through ad?. on a non-null ad.
                val mediationManager = ad!!.mediationManager
                if (mediationManager != null) {
                    if (mediationManager.showEcpm != null) {
                        val ecpm = mediationManager.showEcpm.ecpm
                        val sdkName = mediationManager.showEcpm.sdkName
                        val slotId = mediationManager.showEcpm.slotId
                    }
                }
                // The mediation manager is logged even when it is null.
                println("广告开始了---->$mediationManager")
            }
        })
        // With a null container the listener is still set, but showSplashView is never called.
        if (container != null) {
            ad?.showSplashView(container)
        }

    }


}
