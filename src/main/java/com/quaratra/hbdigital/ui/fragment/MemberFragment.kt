/*
 * Shows membership plans from the server, lets the user pick a plan and a payment method, and
 * starts an Alipay or WeChat payment. initView registers on EventBus, binds the views and calls
 * getMyPoints, whose reply is parsed into bean and handed to handler as message 1 to fill the
 * grid. A MemberEventBus post changes packgeid. The relative_zf click, once isxz is set and a
 * token is stored, calls rightDatelist, whose reply becomes playBean and message 3. Message 3
 * routes to aliPay or wxPay by chargetype, and the Alipay result comes back through mHandler.
 */
package com.quaratra.hbdigital.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.adapter.MemberAdapter
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.HuiyuanEventBus
import com.quaratra.hbdigital.eventbus.MemberEventBus
import com.quaratra.hbdigital.eventbus.PhoneLogonEventBus1
import com.quaratra.hbdigital.javabean.MemberFragmentBean
import com.quaratra.hbdigital.javabean.PlayBean
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.WebViewActivity
import com.quaratra.hbdigital.ui.fragment.base.BaseFragment
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.PayResult
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.SpacesItemDecoration
import com.quaratra.hbdigital.utils.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 会员
 * */
class MemberFragment() : BaseFragment(), View.OnClickListener {

    /**
     * Plan id sent with the payment request. It is first set to the first plan's packgeid when
     * plans load, then replaced by each MemberEventBus post.
     */
    private var packgeid: String = ""//用户选择的那个套餐

    /**
     * Sent as chargetype in rightDatelist and read by handler case 3, where "1" goes to aliPay and
     * anything else goes to wxPay. It starts at "3", so wxPay is used until linear_zfb is clicked.
     */
    private var chargetype: String = "3"//支付方式 1：支付宝 3：微信
    private lateinit var list_view: RecyclerView
    private lateinit var linear_gx: LinearLayout
    private lateinit var imagxy: ImageView
    private lateinit var text_sm: TextView
    private lateinit var text_yhxy: TextView
    private lateinit var relative_zf: RelativeLayout
    private lateinit var linear_zfb: LinearLayout
    private lateinit var linear_wx: LinearLayout
    private lateinit var text_wx: TextView
    private lateinit var text_zfb: TextView

    /**
     * Filled by getMyPoints before message 1 is sent, so handler case 1 reads it only after it is
     * set.
     */
    private lateinit var bean: MemberFragmentBean
    private lateinit var adapter: MemberAdapter

    /**
     * Server msg text shown by handler case 2. Either request sets it in its error branch just
     * before sending message 2.
     */
    private lateinit var message: String

    /**
     * Toggled by linear_gx clicks. relative_zf refuses to pay while it is false, and it starts
     * false on each new fragment.
     */
    private var isxz = false

    /**
     * Builds a fresh fragment. A null bundle leaves arguments unset. This is an instance method,
     * so it is called on an existing fragment.
     */
    fun newInstance(bundle: Bundle?): MemberFragment {
        val fragment = MemberFragment()
        if (bundle != null) {
            fragment.arguments = bundle
        }
        return fragment
    }

    override fun getContentViewId(): Int = R.layout.fragment_member
    override fun initView(savedInstanceState: Bundle?) {
        // Registered here and unregistered in onDestroy, so getmessage receives MemberEventBus
        // posts for the fragment's lifetime.
        EventBus.getDefault().register(this)
        list_view = rootView!!.findViewById(R.id.list_view)
        list_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val gridLayoutManager = GridLayoutManager(context, 3)
        list_view.addItemDecoration(SpacesItemDecoration(20))
        // The grid manager replaces the linear one set above, so plans lay out three per row.
        list_view.layoutManager = gridLayoutManager
        linear_gx = rootView!!.findViewById(R.id.linear_gx)
        text_wx = rootView!!.findViewById(R.id.text_wx)
        imagxy = rootView!!.findViewById(R.id.imagxy)
        text_sm = rootView!!.findViewById(R.id.text_sm)
        text_yhxy = rootView!!.findViewById(R.id.text_yhxy)
        text_zfb = rootView!!.findViewById(R.id.text_zfb)
        relative_zf = rootView!!.findViewById(R.id.relative_zf)
        linear_zfb = rootView!!.findViewById(R.id.linear_zfb)
        linear_wx = rootView!!.findViewById(R.id.linear_wx)
        linear_gx.setOnClickListener(this)
        linear_wx.setOnClickListener(this)
        text_yhxy.setOnClickListener(this)
        linear_zfb.setOnClickListener(this)
        relative_zf.setOnClickListener(this)
        // Starts the plan load. The loading dialog opened there is closed by handler case 1, 2 or
        // 88.
        getMyPoints()

    }

    /**
     * Each branch keys on the clicked view id. Ids that are not listed have no effect.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // The two payment options swap the same two drawables and colors. After any click,
            // exactly one looks selected and chargetype matches it.
            R.id.linear_zfb -> {
                chargetype = "1"
                linear_wx.setBackgroundResource(R.drawable.huisek_8dp)
                linear_zfb.setBackgroundResource(R.drawable.lansek_8dp)
                text_wx.setTextColor(Color.parseColor("#232323"))
                text_zfb.setTextColor(Color.parseColor("#4d87ff"))

            }
            R.id.linear_wx -> {
                chargetype = "3"
                linear_wx.setBackgroundResource(R.drawable.lansek_8dp)
                linear_zfb.setBackgroundResource(R.drawable.huisek_8dp)
                text_wx.setTextColor(Color.parseColor("#4d87ff"))
                text_zfb.setTextColor(Color.parseColor("#232323"))
            }
            R.id.linear_gx -> {

                if (isxz) {
                    isxz = false
                    imagxy.setImageResource(R.mipmap.ico_wxz)
                } else {
                    isxz = true
                    imagxy.setImageResource(R.mipmap.ico_yxz)
                }
            }
            R.id.text_yhxy -> {
                requireActivity().startActivity(
                    Intent(
                        activity, WebViewActivity::class.java
                    ).putExtra("title", "会员协议").putExtra("url", NetConst.HYXY)
                )
            }
            // The checks run in order: agreement box first, then login. An empty stored token
            // sends the user to PasswordLogin instead of requesting payment.
            R.id.relative_zf -> {
                if (isxz == false) {
                    ToastUtils.showToast("请勾选会员协议")
                    return
                }

                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    rightDatelist()
                }
            }
        }
    }

    /**
     * PostThread delivers on the posting thread. The event's type replaces packgeid, so the last
     * post before paying decides the plan.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: MemberEventBus) {
        this.packgeid = messageEvent.type
    }

    private fun getMyPoints() {
        DialogUtils.showLoadingDialog(activity)
        val str = NetConst.GETWAINFO + "?test=1"
        println("====>>获取文案信息url:$str")
        Okhttp3Utils.getInstance().postDataAsynToNet(str, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val str = StringEscapeUtils.unescapeJava(response.body!!.string())
                println("===>>获取文案信息返回参数：$str")
                try {
                    val jsonObject = JSONObject(str)
                    // Code "0" stores bean and posts 1, "100" posts 88, and anything else stores
                    // msg and posts 2. A reply that is not JSON or lacks code is only logged, and
                    // no message is sent.
                    if (jsonObject.getString("code") == "0") {

                        bean = JsonUtil.parseJsonToBean(
                            jsonObject.getString("data"), MemberFragmentBean::class.java
                        )
                        val message = Message()
                        message.what = 1
                        getHandler().sendMessage(message)
                    } else if (jsonObject.getString("code") == "100") {
                        val message = Message()
                        message.what = 88
                        getHandler().sendMessage(message)
                    } else {
                        // This assigns the String field. The local Message on the next line
                        // shadows the name, and case 2 toasts the field.
                        message = jsonObject.getString("msg")
                        val message = Message()
                        message.what = 2
                        getHandler().sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Transport failures send no handler message.
            override fun failed(call: Call, e: IOException) {

            }

        })
    }

    /**
     * Posts token, packgeid and chargetype as one JSON body. The reply is handled like
     * getMyPoints, except that success stores playBean and posts 3, and code "10006" posts 88.
     */
    private fun rightDatelist() {

        DialogUtils.showLoadingDialog(activity)
        var url: String = NetConst.GETPAYCS
        println("===>>获取支付参数url：$url")
        val jsonObject = JSONObject()
        try {
            // The click path only reaches here with a non-empty token, because relative_zf sends
            // users without one to login first.
            jsonObject.put("token", SpUtil.get("token", ""))
            jsonObject.put("packgeid", packgeid)
            jsonObject.put("chargetype", chargetype)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        var jsondata: String = jsonObject.toString()
        Okhttp3Utils.getInstance().doPostJson(url, jsondata, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val str = StringEscapeUtils.unescapeJava(response.body!!.string())
                try {
                    println("===>>获取支付参数返回：$str")
                    val jsonObject = JSONObject(str)
                    if (jsonObject.getString("code") == "0") {

                        playBean = JsonUtil.parseJsonToBean(
                            jsonObject.getString("data"), PlayBean::class.java
                        )
                        val message = Message()
                        message.what = 3
                        getHandler().sendMessage(message)
                    } else if (jsonObject.getString("code") == "10006") {
                        val message = Message()
                        message.what = 88
                        getHandler().sendMessage(message)
                    } else {
                        message = jsonObject.getString("msg")
                        val message = Message()
                        message.what = 2
                        getHandler().sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {

            }
        })
    }

    private lateinit var playBean: PlayBean
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Results from the network callbacks reach the views only through it.
     */
    private var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // The first plan is preselected: its packgeid becomes the default and its isxz
                    // flag is set before MemberAdapter gets the list. An empty list leaves
                    // packgeid unchanged.
                    if (bean.membershipplan.size > 0) {
                        packgeid = bean.membershipplan.get(0).packgeid
                        bean.membershipplan.get(0).isxz = true
                    }

                    if (bean.agreement.size > 0) {


                        // Agreement entries are joined with no separator, so ["a", "b"] shows as
                        // "ab".
                        var str: String = ""
                        for (i in 0 until bean.agreement.size) {
                            str = str + bean.agreement[i];
                        }
                        text_sm.setText(str)
                    }

                    adapter = MemberAdapter(bean.membershipplan, context)
                    list_view.adapter = adapter
                    DialogUtils.hideLoadingDialog()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
                // Reached from code "100" on the plan load and from "10006" on the payment
                // request. It closes the dialog and calls MyApplication.init().
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.init()
                }
                // playBean was set before message 3 was sent, so its order info is ready here.
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    if (chargetype == "1") {
                        aliPay(playBean.zfb_orderInfo)
                    } else {
                        wxPay()
                    }
                }
            }
        }
    }

    /**
     * Both request callbacks post through this getter, so a handler passed to setHandler receives
     * messages 1, 2, 3 and 88 instead.
     */
    fun getHandler(): Handler {
        return handler;
    }

    fun setHandler(handler: Handler) {
        this.handler = handler;
    }


    /**
     * Tag for Alipay results on mHandler, which is a separate handler from the one that takes 1,
     * 2, 3 and 88.
     */
    private val SDK_PAY_FLAG: Int = 11

    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    // msg.obj is the map returned by payV2. Only resultStatus "9000" counts as
                    // success. Any other status toasts failure and stores nothing.
                    val payResult: PayResult = PayResult(msg.obj as Map<String, String>)
                    val resultInfo: String = payResult.getResult()
                    val resultStatus: String = payResult.getResultStatus()
                    val status = TextUtils.equals(resultStatus, "9000")
                    if (status) {
                        ToastUtils.showToast("支付成功")
                        // Success records ishy as "1" and posts PhoneLogonEventBus1 and
                        // HuiyuanEventBus, both with "1", for other subscribers.
                        SpUtil.put("ishy", "1")
                        val events = PhoneLogonEventBus1("1")
                        EventBus.getDefault().post(events)

                        val events2 = HuiyuanEventBus("1")
                        EventBus.getDefault().post(events2)
                    } else {

                        ToastUtils.showToast("支付失败")

                    }
                }
                else -> {}
            }
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map returns
     * through mHandler tagged with SDK_PAY_FLAG.
     */
    fun aliPay(orderStr: String) {
        val runnable = Runnable {
            val alipay = PayTask(activity)
            var result: Map<String, String>? = null
            try {
                result = alipay.payV2(orderStr, true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val msg: Message = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        Thread(runnable).start()
    }

    private lateinit var api: IWXAPI
    /**
     * Copies each field of playBean.wx_orderInfo into a PayReq, with packtab going to
     * packageValue, and hands the request to WeChat with sendReq. This method does not receive the
     * payment outcome.
     */
    fun wxPay() {
        try {
            api = WXAPIFactory.createWXAPI(activity, null)
            //在支付之前，如果应用没有注册到微信，应该先调用IWXAPI.registerApp将应用注册到微信
            api.registerApp(playBean.wx_orderInfo.appid)
            val request = PayReq()
            request.appId = playBean.wx_orderInfo.appid
            request.partnerId = playBean.wx_orderInfo.partnerid
            request.prepayId = playBean.wx_orderInfo.prepayid
            request.nonceStr = playBean.wx_orderInfo.noncestr
            request.timeStamp = playBean.wx_orderInfo.timestamp
            request.packageValue = playBean.wx_orderInfo.packtab
            request.sign = playBean.wx_orderInfo.sign
            api.sendReq(request)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Unregisters after super, so the EventBus registration made in initView does not outlive the
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


}
