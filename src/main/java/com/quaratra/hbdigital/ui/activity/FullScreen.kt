/*
 * Loads a full-screen video ad through TTAdSdk as soon as the screen opens and shows it once the
 * video is cached. The screen then finishes with RESULT_OK and a "key_result" extra of "1" or "2".
 * A loading dialog is shown in initView and hidden either on a load error or when the ad appears.
 * The iskw flag is set by a 25-second timer task started when the ad is shown, and it decides the
 * result on close, skip and back press, while a completed video always gives "1". The timer is
 * cancelled in onDestroy.
 */
package com.quaratra.hbdigital.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.ui.activity.base.BaseActivity
import com.quaratra.hbdigital.utils.DialogUtils

import java.util.Timer
import java.util.TimerTask

class FullScreen: BaseActivity() {
    override fun getContentViewId(): Int {
        return R.layout.openadvertisement
    }
    private lateinit var framelayout: FrameLayout
    override fun initView(savedInstanceState: Bundle?) {
        // The loading dialog stays up until the ad shows or loading fails.
        DialogUtils.showLoadingDialog(this)
        loadInterstitialFullAd(this)
        framelayout = findViewById(R.id.framelayout)
    }

    override fun onClick(v: View?) {

    }
    /**
     * shouldInterceptBackKey always returns true, so the default back handling is never reached.
     * The screen finishes through setDate instead, with "1" once iskw is set and "2" before then;
     * for example, a back press 10 seconds after the ad was shown gives "2".
     */
    override fun onBackPressed() {

        if (shouldInterceptBackKey()) {
            if (iskw){
                setDate("1")
            }else{
                setDate("2")
            }
        } else {
            super.onBackPressed()
        }
    }
    /**
     * Slot for the full-screen video: orientation 1 requests portrait, and the mediation slot
     * plays the video with sound.
     */
    fun buildInterstitialFullAdslot(): AdSlot{
        val slot = AdSlot.Builder()
            .setCodeId("YOUR_AD_CODE_ID") //全屏视频广告位id
            .setOrientation(1) //期望视频的播放方向：竖屏
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMuted(false)
                    .build()
            )
            .build()
        return slot;
    }

    /**
     * Becomes true on the timer thread 25 seconds after showFullScreenVideoAd is called, and stays
     * false if the ad never showed.
     */
    var iskw = false
    /**
     * One timer per screen; cancelling it in onDestroy stops its thread and any task still
     * pending.
     */
    private val timer = Timer()

    override fun onDestroy() {
        super.onDestroy()
        // Ends the 25-second timer's thread along with this screen.
        timer.cancel()
    }

    /**
     * Requests the ad with the slot built above. Only the cached callback that receives the ad
     * object triggers showing; the load callback and the other cached callback only log.
     */
    fun loadInterstitialFullAd(act: Activity) {
        TTAdSdk.getAdManager().createAdNative(act).loadFullScreenVideoAd(buildInterstitialFullAdslot(), object : TTAdNative.FullScreenVideoAdListener {
            // On failure only the loading dialog is hidden. No timer is started, so a later back
            // press yields "2".
            override fun onError(code: Int, message: String?) {
                println("广告插屏加载失败---->")
                DialogUtils.hideLoadingDialog()
            }
            override fun onFullScreenVideoCached() {
                println("广告插屏缓存成功---->")

            }
            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {

                println("广告插屏加载成功---->")
            }
            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                showInterstitialFullAd(act,ad)
                println("广告插屏缓存成功了---->")
            }
        })
    }


    /**
     * Does nothing when the ad is null or its mediation manager reports it is not ready. In that
     * case the loading dialog is not hidden here.
     */
    fun showInterstitialFullAd(act: Activity, ad: TTFullScreenVideoAd?) {
        ad?.let {
            if (it.mediationManager.isReady) {
                it.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                    // Hides the loading dialog once the ad is on screen, then reads the shown ad's
                    // eCPM details.
                    override fun onAdShow() {
                        DialogUtils.hideLoadingDialog()
                        it.mediationManager?.let { mediationManager ->
                            val showEcpm = mediationManager.showEcpm
                            val ecpm = showEcpm?.ecpm
                            val sdkName = showEcpm?.sdkName
                            val slotId = showEcpm?.slotId
                        }
                    }
                    override fun onAdVideoBarClick() {
                        println("广告插屏点击---->")
                    }
                    override fun onAdClose() {
                        println("广告插屏关闭---->")
                        if (iskw){
                            setDate("1")
                        }else{
                            setDate("2")
                        }
                    }
                    override fun onVideoComplete() {
                        println("广告插屏播放完毕---->")
                        setDate("1")
                    }
                    override fun onSkippedVideo() {
                        println("广告插屏点击跳过---->")
                        if (iskw){
                            setDate("1")
                        }else{
                            setDate("2")
                        }
                    }
                })
                it.showFullScreenVideoAd(act)
                // The 25 seconds count from the show call, not from onAdShow.
                val task1: TimerTask = object : TimerTask() {
                    override fun run() {
                        iskw = true
                    }
                }
                timer.schedule(task1,25000)
            }
        }
    }

    /**
     * Back press, close, skip and completion all finish through here. The result code is always
     * RESULT_OK, and type carries "1" or "2" under "key_result".
     */
    fun setDate(type: String){
        val intent = Intent()
        intent.putExtra("key_result", type)
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun shouldInterceptBackKey(): Boolean {
        // 返回 true 表示拦截返回键事件，false 则不拦截
        return true
    }

    /**
     * Builds and shows an alert whose confirm and cancel buttons pass true or false to the
     * callback.
     */
    private fun showCloseConfirmationDialog(activity: Activity, callback: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("确认关闭")
            .setMessage("确定要关闭广告吗？")
            .setPositiveButton("确定") { _, _ ->
                // 用户点击确定，触发回调，标识应关闭广告
                callback(true)
            }
            .setNegativeButton("取消") { _, _ ->
                // 用户点击取消，触发回调，标识不应关闭广告
                callback(false)
            }
            .show()
    }

    private fun showSkipConfirmationDialog(activity: Activity, callback: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("确认跳过")
            .setMessage("确定要跳过广告吗？")
            .setPositiveButton("确定") { _, _ ->
                // 用户点击确定，触发回调，标识应跳过广告
                callback(true)
            }
            .setNegativeButton("取消") { _, _ ->
                // 用户点击取消，触发回调，标识不应跳过广告
                callback(false)
            }
            .show()
    }
}
