/*
 * Backs the account screen: it binds the profile views and menu rows, sends each tap to a login
 * prompt, another activity or an EventBus event, and fills the profile from the server when a
 * token is stored. Control runs from initView, or from a PhoneLogonEventBus1 event, into
 * getMyPoints, which posts the request. Its callback parses the reply into bean or message and
 * then sends the handler a Message whose what code picks the UI update. Each code is sent only
 * after the field it relies on has been written. The EventBus registration made in initView is
 * released in onDestroy.
 */
package com.quaratra.hbdigital.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.quaratra.hbdigital.R
import com.quaratra.hbdigital.app.MyApplication
import com.quaratra.hbdigital.eventbus.HuiyuanEventBus
import com.quaratra.hbdigital.eventbus.MyEventBus
import com.quaratra.hbdigital.eventbus.PhoneLogonEventBus1
import com.quaratra.hbdigital.javabean.MyUserInfo
import com.quaratra.hbdigital.net.NetConst
import com.quaratra.hbdigital.net.Okhttp3Utils
import com.quaratra.hbdigital.ui.activity.AboutUs
import com.quaratra.hbdigital.ui.activity.CreationRecord
import com.quaratra.hbdigital.ui.activity.MistakesCollection
import com.quaratra.hbdigital.ui.activity.MyPPTList
import com.quaratra.hbdigital.ui.activity.PasswordLogin
import com.quaratra.hbdigital.ui.activity.ReportSuggestions
import com.quaratra.hbdigital.ui.activity.SetFocus
import com.quaratra.hbdigital.ui.activity.WebViewActivity
import com.quaratra.hbdigital.ui.fragment.base.BaseFragment
import com.quaratra.hbdigital.utils.DialogUtils
import com.quaratra.hbdigital.utils.JsonUtil
import com.quaratra.hbdigital.utils.SpUtil
import com.quaratra.hbdigital.utils.ToastUtils
import com.quaratra.hbdigital.utils.WeChatPayInstance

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
 * Implements View.OnClickListener so that one onClick method, branching on view id, serves every
 * clickable row bound in initView.
 */
class MyFragment : BaseFragment(), View.OnClickListener {
    private lateinit var linear_logon: LinearLayout
    private lateinit var relative_ysxy: RelativeLayout
    private lateinit var relative_jbjy: RelativeLayout
    private lateinit var relative_yhxy: RelativeLayout
    private lateinit var relative_gywm: RelativeLayout
    private lateinit var relative_lxkf: RelativeLayout
    private lateinit var relative_glmy: RelativeLayout
    private lateinit var relative_sz: RelativeLayout
    private lateinit var linear_myppt: LinearLayout
    private lateinit var linear_ctb: LinearLayout
    private lateinit var linear_sslist: LinearLayout
    private lateinit var linear_jbzx: LinearLayout
    private lateinit var relative_back: RelativeLayout
    private lateinit var text_niname: TextView
    private lateinit var text_id: TextView
    private lateinit var text_mfcs: TextView
    private lateinit var imag_jshy: ImageView
    private lateinit var imag_back: ImageView
    private lateinit var imag_lgoo: ImageView
    /**
     * Assigned only when the reply code is "0", right before what=1 is sent, so handler case 1
     * always reads a filled bean.
     */
    private lateinit var bean: MyUserInfo
    /**
     * Written just before each what=2 message is sent, so handler case 2 shows the text for that
     * failure.
     */
    private lateinit var message: String

    override fun getContentViewId(): Int = R.layout.fragment_my

    /**
     * Builds and returns a new fragment instead of configuring this one. A null bundle leaves the
     * new fragment's arguments unset.
     */
    fun newInstance(bundle: Bundle?): MyFragment {
        val fragment: MyFragment = MyFragment()
        bundle?.let {
            fragment.arguments = it
        }
        return fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registering first lets a later PhoneLogonEventBus1 event reload the profile. The
        // matching unregister happens in onDestroy.
        EventBus.getDefault().register(this)
        imag_lgoo = rootView!!.findViewById(R.id.imag_lgoo)
        linear_logon = rootView!!.findViewById(R.id.linear_logon)
        text_niname = rootView!!.findViewById(R.id.text_niname)
        text_id = rootView!!.findViewById(R.id.text_id)
        linear_jbzx = rootView!!.findViewById(R.id.linear_jbzx)
        linear_sslist = rootView!!.findViewById(R.id.linear_sslist)
        linear_ctb = rootView!!.findViewById(R.id.linear_ctb)
        linear_myppt = rootView!!.findViewById(R.id.linear_myppt)
        imag_jshy = rootView!!.findViewById(R.id.imag_jshy)
        relative_glmy = rootView!!.findViewById(R.id.relative_glmy)
        relative_lxkf = rootView!!.findViewById(R.id.relative_lxkf)
        text_mfcs = rootView!!.findViewById(R.id.text_mfcs)
        relative_back = rootView!!.findViewById(R.id.relative_back)
        relative_jbjy = rootView!!.findViewById(R.id.relative_jbjy)
        relative_ysxy = rootView!!.findViewById(R.id.relative_ysxy)
        imag_back = rootView!!.findViewById(R.id.imag_back)
        relative_yhxy = rootView!!.findViewById(R.id.relative_yhxy)
        relative_gywm = rootView!!.findViewById(R.id.relative_gywm)
        relative_sz = rootView!!.findViewById(R.id.relative_sz)
        linear_logon.setOnClickListener(this)
        relative_sz.setOnClickListener(this)
        relative_gywm.setOnClickListener(this)
        relative_yhxy.setOnClickListener(this)
        relative_ysxy.setOnClickListener(this)
        relative_jbjy.setOnClickListener(this)
        linear_myppt.setOnClickListener(this)
        linear_ctb.setOnClickListener(this)
        linear_jbzx.setOnClickListener(this)
        linear_sslist.setOnClickListener(this)
        relative_glmy.setOnClickListener(this)
        relative_lxkf.setOnClickListener(this)
        relative_back.setOnClickListener(this)
        // The profile loads only when the stored token is not null, not the text "null" and not
        // empty. For example, a token of "" skips the request, so the views keep their layout
        // defaults.
        if (SpUtil.get("token", "") != null && SpUtil.get("token", "") != "null" && SpUtil.get("token", "") != "") {
            getMyPoints()
        }
    }


    /**
     * PostThread delivers the event on the thread that posted it, so getMyPoints, and its loading
     * dialog, start on that thread.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: PhoneLogonEventBus1) {
        getMyPoints()
    }

    /**
     * The id is null when v is null, which matches no branch. Most branches count only an empty
     * token as logged out, so they open the login screen and return before starting the target
     * activity.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.relative_back) {
            // This row and linear_jbzx post the same MyEventBus("1") event and leave the reaction
            // to its subscribers.
            EventBus.getDefault().post(MyEventBus("1"))
        } else if (id == R.id.linear_logon) {
            // With a token already stored, tapping the login row does nothing.
            if (SpUtil.get("token", "") == "") {
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
            }
        } else if (id == R.id.linear_jbzx) {
            EventBus.getDefault().post(MyEventBus("1"))
        } else if (id == R.id.linear_sslist) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), MistakesCollection::class.java))
        } else if (id == R.id.linear_ctb) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), CreationRecord::class.java))
        } else if (id == R.id.linear_myppt) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), MyPPTList::class.java))
        } else if (id == R.id.relative_glmy) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
        } else if (id == R.id.relative_lxkf) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            // Delegates to the WeChatPayInstance singleton, passing the host activity.
            WeChatPayInstance.getInstance().istz(getActivity())
        } else if (id == R.id.relative_jbjy) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), ReportSuggestions::class.java))
        } else if (id == R.id.relative_ysxy) {
            // The two agreement pages open without a login check. WebViewActivity receives its
            // page through the "title" and "url" extras.
            requireActivity().startActivity(
                Intent(getActivity(), WebViewActivity::class.java).putExtra("title", "隐私协议").putExtra(
                    "url", NetConst.YSXY
                )
            )
        } else if (id == R.id.relative_yhxy) {
            requireActivity().startActivity(
                Intent(getActivity(), WebViewActivity::class.java).putExtra("title", "用户协议").putExtra(
                    "url", NetConst.YHXY
                )
            )
        } else if (id == R.id.relative_gywm) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), AboutUs::class.java))
        } else if (id == R.id.relative_sz) {
            if (SpUtil.get("token", "") == "") {
                ToastUtils.showToast("请先登录")
                requireActivity().startActivity(Intent(getActivity(), PasswordLogin::class.java))
                return
            }
            requireActivity().startActivity(Intent(getActivity(), SetFocus::class.java))
        }
    }

    /**
     * 获取个人信息接口
     */
    private fun getMyPoints() {
        // Every handler branch that can be reached from this request hides this dialog again. That
        // includes success, error and an expired token.
        DialogUtils.showLoadingDialog(getActivity())
        // The token is added to the URL as a query parameter even though the call posts. Only the
        // base URL is logged on the next line, not the token.
        val url: String = NetConst.GETUSERINFO + "?token=" + SpUtil.get("token", "").toString()
        println("====>>获取个人信息url:" + NetConst.GETUSERINFO)
        val instance = Okhttp3Utils.getInstance()
        instance.postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call?, response: Response) {
                val data = StringEscapeUtils.unescapeJava(response.body!!.string())
                println("===>>获取个人信息返回参数：$data")
                try {
                    val jsonObject = JSONObject(data)
                    // getString turns a numeric code into text, so a reply of "code":0 and one of
                    // "code":"0" both match here.
                    if (jsonObject.getString("code") == "0") {
                        // data is read with getString and parsed again. This works whether the
                        // server sends data as a nested object, which getString returns as its
                        // JSON text, or as a JSON string.
                        val js = JSONObject(jsonObject.getString("data"))
                        bean = JsonUtil.parseJsonToBean(js.getString("userinfo"), MyUserInfo::class.java)
                        val msg = Message()
                        msg.what = 1
                        handler.sendMessage(msg)
                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        // If the reply has no msg field, getString throws. The catch below then
                        // replaces the message with its parse-failure text.
                        message = jsonObject.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    message = "数据解析失败"
                    val msg = Message()
                    msg.what = 2
                    handler.sendMessage(msg)
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // A failed connection uses the same what=2 path as a server error, with its own
                // fixed text.
                message = "网络连接失败"
                val msg = Message()
                msg.what = 2
                handler.sendMessage(msg)
            }
        })
    }

    /**
     * The no-argument Handler runs handleMessage on the looper of the thread that created the
     * fragment. View updates therefore happen there, not in the network callback.
     */
    var handler: Handler = @SuppressLint("HandlerLeak") object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                Glide.with(requireActivity())
                    .load(bean.cover)
                    .error(R.mipmap.ico_grtxmr)
                    .into(imag_lgoo!!)
                text_niname.text = bean.nickname
                text_id.text = "ID:" + bean.bid
                // Only the exact value "common" stores ishy "2" and shows the non-member images.
                // Any other viptype stores "1" and shows the member images and expiry.
                if (bean.viptype == "common") {
                    SpUtil.put("ishy", "2")
                    imag_back.setImageResource(R.mipmap.mysybback)
                    imag_jshy!!.setImageResource(R.mipmap.jiesuohy)
                    text_mfcs.text = ""
                } else {
                    SpUtil.put("ishy", "1")
                    imag_back.setImageResource(R.mipmap.ico_hyback)
                    imag_jshy.setImageResource(R.mipmap.ico_ljxf)
                    // An empty vipovertime leaves the expiry line blank. Otherwise the date text
                    // is shown followed by " 到期".
                    if (bean.vipovertime == "") {
                        text_mfcs.text = ""
                    } else {
                        text_mfcs.text = bean.vipovertime + " 到期"
                    }
                }
                DialogUtils.hideLoadingDialog()
                // This event is posted after ishy is saved, so its subscribers read the updated
                // value from SpUtil.
                val mb: HuiyuanEventBus = HuiyuanEventBus("1")
                EventBus.getDefault().post(mb)
            } else if (msg.what == 2) {
                DialogUtils.hideLoadingDialog()
                ToastUtils.showToast(message)
            } else if (msg.what == 3) {
                // Code 3 only hides the dialog and changes nothing else.
                DialogUtils.hideLoadingDialog()
            } else if (msg.what == 88) {
                DialogUtils.hideLoadingDialog()
                // This runs after the token was cleared in the callback, so MyApplication.init
                // sees the logged-out state.
                MyApplication.init()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the registration here, paired with the one in initView, stops the default
        // EventBus from keeping this fragment and delivering further events to it.
        EventBus.getDefault().unregister(this)
    }
}
